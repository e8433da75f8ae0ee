/*
 * Helpers the live tests share. They grant the permissions the live screens check, create rooms
 * through LiveService and read their detail, launch LiveActivity with its intent extras, feed
 * picker results back, and answer ConfirmDialogs. Peer plays another user: it logs into its own
 * RTM client, joins the room's RTM and RTC channel, records the messages it receives and the uids
 * it sees, and is released with leave().
 */
package com.brinonor.android.live

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.OpenRoomReq
import com.brinonor.android.network.LiveService
import com.brinonor.android.toastText
import com.brinonor.android.view.LiveActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmMessage
import io.agora.sdk.bean.msg.ChannelMsg
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The permissions are granted on the shadow application, so live screens find them already held.
 */
fun grantLivePermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Taps [click] and returns the toast it shows. */
fun toastAfter(click: View): String? {
    click.performClick()
    return toastText()
}

/** Speaker 3 opens a room on the server (status 1 live, 2 scheduled) and returns its detail as [viewer] gets it. */
fun openRoom(viewer: Int, playType: String = "1", record: Int = 0, password: String = "", status: Int = 1): GetLiveRoomDetailReturnInfo {
    // Every room belongs to speaker 3 and carries products 1 and 2; the password is set only when
    // a non-empty one is given.
    val req = OpenRoomReq().apply {
        user_id = 3; this.status = status; image = "seed/room1.png"; theme = "测试直播"; play_type = playType; has_record = record
        has_product = 1; products = arrayListOf(1, 2)
        if (password.isNotEmpty()) { has_password = 1; this.password = password }
    }
    // The room id comes from the open response, and the detail is then fetched as the given
    // viewer, so per-user fields such as is_follow match that user.
    return detail(viewer, LiveService.get.openRoom(req).blockingFirst().data.room_id)
}

fun detail(user: Int, roomId: Int): GetLiveRoomDetailReturnInfo =
    LiveService.get.getLiveRoomDetail(user, roomId).blockingFirst().data

/**
 * setup() takes the activity through create, start and resume; VideoPath is added only when
 * non-null, so otherwise the intent has no such extra.
 */
fun enterRoom(info: GetLiveRoomDetailReturnInfo, videoPath: String? = null) =
    Robolectric.buildActivity(LiveActivity::class.java,
        Intent().putExtra("RoomInfo", info).apply { videoPath?.let { putExtra("VideoPath", it) } }).setup()

/** Delivers what PictureSelector returns for a pick of [file] to [activity] under [requestCode]. */
fun deliverPick(activity: Activity, requestCode: Int, file: File) {
    val media = LocalMedia().apply { path = file.path; compressPath = file.path; androidQToPath = file.path }
    // onActivityResult is protected on Activity, so it is looked up by reflection and made
    // accessible. The result Intent is built by PictureSelector.putIntentResult from the single
    // LocalMedia, whose three paths all point at the file.
    val onResult = Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
    onResult.isAccessible = true
    onResult.invoke(activity, requestCode, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
}

/** Clicks a ConfirmDialog's right button (同意 / 确认), or its left one. */
fun confirm(right: Boolean = true): String {
    // Uses the latest dialog, so the one to answer must be the most recently shown; its message is
    // read before the click and returned.
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    val text = dialog.findViewById<TextView>(R.id.confirmContent).text.toString()
    dialog.findViewById<TextView>(if (right) R.id.submitTV else R.id.cancelTV).performClick()
    return text
}

/** Another user in the room on their own RTM client and RTC engine (the SDK stand-ins). */
class Peer(val uid: Int, channel: String, broadcaster: Boolean) : RtmChannelListener {
    /**
     * received collects every channel message from others, parsed from JSON in arrival order; seen
     * holds the RTC uids currently present, added on join and removed when they go offline.
     */
    val received = mutableListOf<ChannelMsg>()
    val seen = mutableListOf<Int>()
    /**
     * The RTM login uses the uid as a decimal string.
     */
    private val rtm = RtmClient.createInstance(RuntimeEnvironment.getApplication(), "id").apply { login(null, "$uid", null) }
    private val rtmChannel = rtm.createChannel(channel, this).apply { join(null) }
    val rtc: RtcEngine = RtcEngine.create(RuntimeEnvironment.getApplication(), "id", object : IRtcEngineEventHandler() {
        override fun onUserJoined(uid: Int, elapsed: Int) { seen += uid }
        override fun onUserOffline(uid: Int, reason: Int) { seen -= uid }
    })

    /**
     * The role is set before joinChannel, so the peer enters already as a broadcaster or as the
     * audience.
     */
    init {
        rtc.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        rtc.setClientRole(if (broadcaster) Constants.CLIENT_ROLE_BROADCASTER else Constants.CLIENT_ROLE_AUDIENCE)
        rtc.joinChannel(null, channel, null, uid)
    }

    /**
     * The message is serialized to JSON with this peer's uid and nickname; a null type is a chat
     * line, a non-null type a control message such as a co-host request.
     */
    fun send(type: String?, content: String?, nick: String = "店长李") = rtmChannel.sendMessage(rtm.createMessage(
        ChannelMsg().also { it.userId = uid; it.nickName = nick; it.content = content; it.type = type }.toJsonString()), null)

    /**
     * Leaves both the RTM channel and the RTC channel.
     */
    fun leave() { rtmChannel.leave(null); rtc.leaveChannel() }

    override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) { received += ChannelMsg.fromJsonString(message.text) }
    override fun onMemberJoined(member: RtmChannelMember) {}
    override fun onMemberLeft(member: RtmChannelMember) {}
}
