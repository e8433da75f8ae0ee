/*
 * Carries cname and uid, with clientRequest optional and defaulting to null.
 */
package com.brinonor.android.bean

data class AcquireReq(
    val clientRequest: ClientRequest? = null,
    val cname: String,
    val uid: String
)
