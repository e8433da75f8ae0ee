/*
 * Only has_new_version is required; the three version strings stay mutable and default to null.
 */
package com.brinonor.android.bean

data class CheckNewVersionReturnInfo(
    val has_new_version: Int,
    var version: String? = null,
    var version_desc: String? = null,
    var version_url: String? = null
)
