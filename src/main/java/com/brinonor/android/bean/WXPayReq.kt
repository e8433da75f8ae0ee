/*
 * Holds eight immutable string fields, none checked or validated.
 */
package com.brinonor.android.bean

data class WXPayReq(
    val appid: String,
    val noncestr: String,
    val `package`: String,
    val partnerid: String,
    val paySign: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String
)
