/*
 * Groups a resource id, an sid and a nested StopRecordServerResponse, all required and non-null.
 */
package com.brinonor.android.bean

data class StopRecordReturnInfo(
    val resourceId: String,
    val serverResponse: StopRecordServerResponse,
    val sid: String
)
