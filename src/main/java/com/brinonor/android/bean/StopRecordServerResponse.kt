/*
 * Holds three non-null strings: a file list, its list mode and an uploading status.
 */
package com.brinonor.android.bean

data class StopRecordServerResponse(
    val fileList: String,
    val fileListMode: String,
    val uploadingStatus: String
)
