/*
 * Runs after a recording resource has been acquired. It builds a storage config for
 * OssManager.pictureBucket and a transcoding config sized from the room's play_type, then wraps
 * both into a StartRecordReq for the room's channel_id. It then calls AgoraService startRecord in
 * "mix" mode with the acquired resourceId. A successful reply goes to a StartRecordConsumer that
 * is given this consumer, and errors go to StartLiveErrorConsumer.
 */
package com.brinonor.android.view

import android.content.SharedPreferences
import com.brinonor.android.bean.AcquireReturnInfo
import com.brinonor.android.bean.AgoraClientRequest
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.RecordingConfig
import com.brinonor.android.bean.StartRecordReq
import com.brinonor.android.bean.StorageConfig
import com.brinonor.android.bean.TranscodingConfig
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.network.AgoraService
import io.reactivex.functions.Consumer

class StartLiveAcquireConsumer(
    private val activity: LiveActivity,
    val roomInfo: GetLiveRoomDetailReturnInfo,
    val preferences: SharedPreferences
) : Consumer<AcquireReturnInfo> {
    override fun accept(acquireReturn: AcquireReturnInfo) {
        val storageConfig = StorageConfig(
            "YOUR_OSS_ACCESS_KEY_ID",
            OssManager.pictureBucket,
            arrayListOf("video"),
            0,
            "YOUR_OSS_ACCESS_KEY_SECRET",
            2
        )

        val transCodingConfig = TranscodingConfig()
        // Rooms with play_type 1 are recorded in portrait orientation.
        if (roomInfo.play_type == 1) {
            transCodingConfig.width = 720
            transCodingConfig.height = 960
        } else {
            // Any other play_type, including 0, gets the landscape size of 960 by 720.
            transCodingConfig.width = 960
            transCodingConfig.height = 720
        }
        // Frame rate, bitrate and the black background are the same for every room, and only the
        // dimensions depend on the room.
        transCodingConfig.fps = 30
        transCodingConfig.bitrate = 2760
        transCodingConfig.backgroundColor = "#000000"
        transCodingConfig.mixedVideoLayout = 1
        val recordingConfig = RecordingConfig(1, 2)
        recordingConfig.transcodingConfig = transCodingConfig
        // The recording config, which now carries the transcoding settings, and the storage config
        // are nested into a single client request.
        val clientRequest = AgoraClientRequest(recordingConfig, storageConfig)
        val startRecordReq = StartRecordReq(clientRequest, roomInfo.channel_id, "11111111")
        // The start call is tied to the activity's thread and lifecycle; success passes this
        // consumer on to StartRecordConsumer.
        bindThreadAndLifeCycle(
            AgoraService.get.startRecord(
                "YOUR_AGORA_APP_ID",
                acquireReturn.resourceId,
                "mix",
                startRecordReq
            ), activity
        ).subscribe(
            StartRecordConsumer(
                this
            ), StartLiveErrorConsumer
        )
    }
}
