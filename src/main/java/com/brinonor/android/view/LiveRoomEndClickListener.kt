/*
 * Ends a live room when clicked. If the room is marked as recorded and a stored resource id and
 * sid exist, it first stops the cloud recording. It then ends the room with the returned file
 * list. Otherwise it ends the room directly. Both paths finish the activity on a successful
 * response and show the server's error message otherwise. Request failures go to separate error
 * handlers. The click needs room info, a stored user id and a room id, and it does nothing if any
 * of these is missing.
 */
package com.brinonor.android.view

import android.preference.PreferenceManager
import android.view.View
import com.brinonor.android.bean.EndRoomReq
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.StopRecordClientRequest
import com.brinonor.android.bean.StopRecordReq
import com.brinonor.android.bean.StopRecordReturnInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.AgoraService
import com.brinonor.android.network.LiveService
import com.brinonor.android.network.Resp
import io.reactivex.functions.Consumer

class LiveRoomEndClickListener(
        private val activity: LiveActivity,
        private val roomInfo: GetLiveRoomDetailReturnInfo?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // With no room info the click is ignored and nothing is sent.
        if (roomInfo == null) {
            return
        }
        val userInfo = PreferenceUtil.getUserInfo()
        val userId = userInfo?.user_id
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val roomId = roomInfo.room_id
        // Keys combine speaker and room id; missing entries are null.
        val resourceId = prefs.getString("${roomInfo.speaker_id}_${roomInfo.room_id}_resource_id", null)
        val realSid = prefs.getString("${roomInfo.speaker_id}_${roomInfo.room_id}_realSid", null)
        // Each let-block skips quietly on null, so a missing user id or room id sends no request.
        userId?.let { _userId ->
            roomId?.let { _roomId ->
                if (roomInfo.has_record == 1 && resourceId != null && realSid != null) {
                    val request = StopRecordReq(roomInfo.channel_id, "11111111", StopRecordClientRequest())
                    AgoraService.get.stopRecord("YOUR_AGORA_APP_ID", resourceId, realSid, "mix", request)
                            .bindThreadAndLifeCycle(activity)
                            .subscribe(Consumer<StopRecordReturnInfo> {
                                // endRoom runs only inside the stop-record success callback. If
                                // stopping fails, StopRecordErrorHandler runs, the room is not
                                // ended and the activity stays open. A null serverResponse or
                                // fileList is sent as an empty string.
                                LiveService.get.endRoom(EndRoomReq(_userId, _roomId, it.serverResponse?.fileList ?: "")).bindThreadAndLifeCycle(activity)
                                        .subscribe(Consumer<Resp<NoThingReturnInfo>> {
                                            if (it.isSuccess) {
                                                activity.finish()
                                            } else {
                                                toast(it.errMsg)
                                            }
                                        }, EndRoomAfterRecordErrorHandler)
                            }, StopRecordErrorHandler)
                } else {
                    // Uses the two-argument request, which carries no file list.
                    LiveService.get.endRoom(EndRoomReq(_userId, _roomId)).bindThreadAndLifeCycle(activity)
                            .subscribe(Consumer<Resp<NoThingReturnInfo>> {
                                if (it.isSuccess) {
                                    activity.finish()
                                } else {
                                    toast(it.errMsg)
                                }
                            }, EndRoomErrorHandler)
                }
            }
        }
    }
}
