/*
 * Mutable holder whose fields all default to null, so any subset may be set.
 */
package com.brinonor.android.bean

data class LayoutConfig(
    var alpha: Int? = null,
    var height: Double? = null,
    var render_mode: Int? = null,
    var uid: Int? = null,
    var width: Double? = null,
    var x_axis: Double? = null,
    var y_axis: Double? = null
)
