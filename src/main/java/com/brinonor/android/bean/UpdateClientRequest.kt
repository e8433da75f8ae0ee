/*
 * Holds layout update settings; layoutConfig defaults to an empty list, and the other fields
 * default to null.
 */
package com.brinonor.android.bean

data class UpdateClientRequest(
    var backgroundColor: String?= null,
    var layoutConfig: List<LayoutConfig>?= arrayListOf(),
    var mixedVideoLayout: Int?= null
)
