/*
 * Holds one required, immutable file name.
 */
package com.brinonor.android.bean

data class UploadFileReturnInfo(
    val file_name: String
)
