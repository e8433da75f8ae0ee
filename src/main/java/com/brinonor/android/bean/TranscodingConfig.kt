/*
 * Holds optional video output settings; every field is mutable and defaults to null.
 */
package com.brinonor.android.bean

data class TranscodingConfig(
    var backgroundColor: String?= null,
    var bitrate: Int?= null,
    var fps: Int?= null,
    var height: Int?= null,
    var mixedVideoLayout: Int?= null,
    var width: Int?= null
)
