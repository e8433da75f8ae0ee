/*
 * Bundles the recording and storage configurations with an optional token that defaults to null
 * when omitted.
 */
package com.brinonor.android.bean

data class AgoraClientRequest(
    val recordingConfig: RecordingConfig,
    val storageConfig: StorageConfig,
    val token: String? = null
)
