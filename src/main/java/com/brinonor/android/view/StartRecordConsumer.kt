/*
 * Stores the recording's resource id and sid in the listener's preferences, under keys built from
 * the room's speaker_id and room_id.
 */
package com.brinonor.android.view

import com.brinonor.android.bean.StartRecordReturnInfo
import io.reactivex.functions.Consumer

/**
 *desc : 开始录播Consumer
 */
class StartRecordConsumer(private val listener: StartLiveAcquireConsumer) : Consumer<StartRecordReturnInfo> {
    override fun accept(t: StartRecordReturnInfo) {
        val editor = listener.preferences.edit()
        // For speaker_id 7 and room_id 12, the keys are 7_12_resource_id and 7_12_realSid; commit
        // writes them synchronously.
        editor.putString(listener.roomInfo.speaker_id.toString() + "_" + listener.roomInfo.room_id + "_resource_id", t.resourceId)
        editor.putString(listener.roomInfo.speaker_id.toString() + "_" + listener.roomInfo.room_id + "_realSid", t.sid)
        editor.commit()
    }
}
