/*
 * Pairs an UpdateClientRequest with cname and uid; all three are nullable and default to null.
 */
package com.brinonor.android.bean

data class UpdateLayoutReq(
    var clientRequest: UpdateClientRequest?= null,
    var cname: String?= null,
    var uid: String?= null
)
