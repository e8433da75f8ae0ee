/*
 * Immutable holder of a user id plus a type string and a value string, all required.
 */
package com.brinonor.android.bean

data class UpdateUserInfoReq(
    val user_id: Int,
    val type: String,
    val value: String)
