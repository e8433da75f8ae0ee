/*
 * Immutable pair of login name and password, compared by value.
 */
package com.brinonor.android.bean

data class LoginReq(val loginname:String,val password:String) {
}
