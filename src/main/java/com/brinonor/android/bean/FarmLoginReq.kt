/*
 * Request body carrying only the user id for this login call.
 */
package com.brinonor.android.bean

data class FarmLoginReq(var user_id: Int)
