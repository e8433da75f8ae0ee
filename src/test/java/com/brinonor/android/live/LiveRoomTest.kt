/*
 * Drives LiveActivity under Robolectric against TestBackend. Each test opens a room with openRoom,
 * launches it with enterRoom, and plays the other side through Peer objects that join the same RTM
 * and RTC channel. Assertions read the shared engine from RtcManager, the default
 * SharedPreferences, views, toasts, dialogs and the server's room detail. setUp resets the backend
 * and grants permissions before each test, and tearDown makes every registered peer leave its
 * channels. Most steps idle the main looper or poll with waitUntil, because RTM messages, RTC
 * events and network replies arrive asynchronously.
 */
package com.brinonor.android.live

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.StopRecordClientRequest
import com.brinonor.android.bean.StopRecordReq
import com.brinonor.android.network.AgoraService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.LiveActivity
import com.brinonor.android.view.adapter.LiveMsgAdapter
import com.brinonor.android.view.adapter.LiveProductAdapter
import com.brinonor.android.waitUntil
import cn.jzvd.Jzvd
import io.agora.rtc.Constants
import io.agora.sdk.manager.RtcManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The live room, as the speaker and as a viewer, with the other side as a [Peer] in the same channel. */
@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    /**
     * Every Peer made through peer() is kept here so tearDown can make each one leave after the
     * test.
     */
    private val peers = mutableListOf<Peer>()
    /**
     * Read anew on each access from the RtcManager singleton that the activity configures; the
     * tests inspect its role, encoder size, publish URLs and transcoding users.
     */
    private val engine get() = RtcManager.instance().sdk
    /**
     * The recording ids are kept in these preferences under keys of the form
     * "<user>_<room>_resource_id" and "<user>_<room>_realSid"; for example, user 3 in room 7 reads
     * "3_7_realSid".
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // The backend is reset before any login, so each test starts from the same server data.
        TestBackend.reset()
        grantLivePermissions()
    }

    @After
    fun tearDown() = peers.forEach { it.leave() }

    /**
     * Registers the peer for tearDown; broadcaster decides whether the peer joins RTC as a
     * broadcaster or as the audience.
     */
    private fun peer(uid: Int, channel: String, broadcaster: Boolean) = Peer(uid, channel, broadcaster).also { peers += it }

    /**
     * Runs every task queued on the paused main looper, so UI updates posted from RTM and RTC
     * callbacks are applied before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /**
     * Uids in the engine's live transcoding layout, in order; for example, listOf(3, 1) means the
     * speaker first, then co-host 1.
     */
    private fun mixedUids() = engine.liveTranscoding.users.map { it.uid }

    @Test
    fun speakerGoesLiveRecordsChatsAndEndsTheRoom() {
        TestBackend.login("13900000003")
        val info = openRoom(3, record = 1)
        val room = enterRoom(info).get()
        // The realSid preference is written only once recording has started, which happens
        // asynchronously after setup, so the test polls for it.
        waitUntil { prefs.getString("3_${info.room_id}_realSid", null) != null }
        // A room opened with the default playType "1" gives the broadcaster role and 720x960
        // encoding; the playType "2" room in the co-host test encodes 960x720.
        assertEquals(listOf(Constants.CLIENT_ROLE_BROADCASTER, 720, 960), listOf(engine.clientRole,
            engine.videoEncoderConfiguration?.width, engine.videoEncoderConfiguration?.height))
        // The publish URL ends in "roomid_" followed by the room id, so each room publishes to its
        // own path.
        assertEquals(setOf("rtmp://publish.streaming.example/yshlive/roomid_${info.room_id}"), engine.publishStreamUrls)
        // Before anyone co-hosts, the mix holds only the speaker.
        assertEquals(listOf(3), mixedUids())

        val viewer = peer(1, info.channel_id, false)
        // A null type marks a plain chat message, which the room lists as nickname plus content.
        viewer.send(null, "你好", "代理王")
        idle()
        // With one viewer peer in the channel, the theme line shows a watcher count of 2.
        assertEquals("2人观看", room.findViewById<TextView>(R.id.liveThemeTV).text.toString())
        room.findViewById<EditText>(R.id.chatEV).setText("欢迎")
        room.findViewById<View>(R.id.sendBtn).performClick()
        // The peer's message comes first and the speaker's own message second, each joined as
        // nickname, a full-width colon and the content.
        val shown = (room.findViewById<RecyclerView>(R.id.msgRV).adapter as LiveMsgAdapter).data!!
        assertEquals(listOf("代理王：你好", "讲师张：欢迎"), shown.map { it.nickName + "：" + it.content })
        // single() fails unless the viewer got exactly one message, which is the speaker's chat.
        assertEquals("欢迎", viewer.received.single().content)

        room.findViewById<View>(R.id.finishLiveTV).performClick()
        // Finishing waits on the server call, so the activity closes only after the room has ended
        // there.
        waitUntil { room.isFinishing }
        val ended = detail(3, info.room_id!!)
        assertEquals(3, ended.status)
        // An ended room reads status 3, and its sid holds a path of the form
        // "video/…_<channel>.m3u8"; the sid is also the failure message.
        assertTrue(ended.sid!!, ended.sid!!.startsWith("video/") && ended.sid!!.endsWith("_${info.channel_id}.m3u8"))
    }

    @Test
    fun reEnteringKeepsTheRecordingAndAFailedStopKeepsTheRoomOpen() {
        TestBackend.login("13900000003")
        val info = openRoom(3, record = 1)
        // The first entry starts recording, then destroy leaves without ending the room, so the
        // ids stay in the preferences.
        enterRoom(info).also { waitUntil { prefs.getString("3_${info.room_id}_realSid", null) != null } }.destroy()
        val resourceId = prefs.getString("3_${info.room_id}_resource_id", null)!!
        val sid = prefs.getString("3_${info.room_id}_realSid", null)!!
        // Advances the main looper clock by 1500 ms so the delayed work that follows leaving a
        // room has run before the second entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        val room = enterRoom(info).get()
        // The sleep and idle give the second entry's background work time to post back; an
        // unchanged realSid shows that no new recording replaced the stored one.
        Thread.sleep(500)
        idle()
        assertEquals(sid, prefs.getString("3_${info.room_id}_realSid", null))
        // the recording was stopped elsewhere, so stopping it now is refused
        AgoraService.get.stopRecord(resourceid = resourceId, sid = sid, mode = "mix",
            stopRecordReq = StopRecordReq(info.channel_id, "11111111", StopRecordClientRequest())).blockingFirst()
        // With the stop refused, the room stays open and the server still reads status 1.
        room.findViewById<View>(R.id.finishLiveTV).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("HTTP 404") == true }
        assertFalse(room.isFinishing)
        assertEquals(1, detail(3, info.room_id!!).status)
        // with no recording ids stored, the room ends without stopping a recording
        prefs.edit().clear().commit()
        room.findViewById<View>(R.id.finishLiveTV).performClick()
        waitUntil { room.isFinishing }
        assertEquals(3, detail(3, info.room_id!!).status)
    }

    @Test
    fun viewerWatchesTheSpeakerFollowsAndBuysFromTheRoom() {
        TestBackend.login("13900000001")
        val info = openRoom(1)
        // The speaker peer joins before the viewer enters, so it is already broadcasting in the
        // channel.
        peer(3, info.channel_id, true)
        val room = enterRoom(info).get()
        idle()
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.liveShareIV).visibility)
        // The viewer plays from the live-rtmp host on the same roomid_<id> path that the speaker
        // publishes to.
        assertEquals("rtmp://live-rtmp.streaming.example/yshlive/roomid_${info.room_id}",
            room.findViewById<Jzvd>(R.id.livePlayer).jzDataSource.currentUrl.toString())

        room.findViewById<View>(R.id.followTV).performClick()
        // The follow button turns invisible once following succeeds; the server's is_follow for
        // viewer 1 then reads 1.
        waitUntil { room.findViewById<View>(R.id.followTV).visibility == View.INVISIBLE }
        assertEquals(1, detail(1, info.room_id!!).is_follow)

        room.findViewById<View>(R.id.mallIcon).performClick()
        idle()
        val sheet = room.supportFragmentManager.findFragmentByTag("LiveProduct") as DialogFragment
        val products = sheet.requireView().findViewById<RecyclerView>(R.id.productRV)
        val adapter = products.adapter as LiveProductAdapter
        // openRoom attaches products 1 and 2, so the row bound at position 1 is product 2, which
        // the cart check expects.
        val row = adapter.createViewHolder(products, 0).also { adapter.bindViewHolder(it, 1) }
        row.itemView.findViewById<View>(R.id.addCartIV).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "添加购物车成功" }
        assertEquals(listOf(2), UserService.get.getCustomerCartList(1).blockingFirst().data.map { it.product_id })

        room.findViewById<View>(R.id.liveCloseIV).performClick()
        // Closing as a viewer finishes the activity at once, with no server round trip to wait
        // for.
        assertTrue(room.isFinishing)
    }

    @Test
    fun viewerCoHostsWhenAllowedAndIsToldWhenRejectedOrBusy() {
        TestBackend.login("13900000001")
        val info = openRoom(1, playType = "2")
        val speaker = peer(3, info.channel_id, true)
        val room = enterRoom(info).get()
        idle()
        val together = room.findViewById<TextView>(R.id.liveTogether)

        together.performClick()
        // confirm returns the dialog text and taps its right button, which sends the apply message
        // carrying the viewer's uid 1.
        assertEquals("确认要向主播申请连麦么？", confirm())
        assertEquals(listOf("申请连麦", 1), speaker.received.last().let { listOf(it.type, it.userId) })
        // The speaker's reply names its target uid in the content field as "1".
        speaker.send("拒绝连麦", "1")
        idle()
        assertEquals("主播拒绝了你的连麦", confirm())

        together.performClick()
        confirm()
        speaker.send("允许连麦", "1")
        idle()
        // After approval the viewer becomes a broadcaster, so the speaker peer's onUserJoined
        // records uid 1.
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole)
        assertEquals(listOf(1), speaker.seen)
        assertEquals("取消连麦", together.text.toString())

        together.performClick()
        // Ending asks first; confirming sends the end message and restores the audience role, and
        // onUserOffline removes uid 1 from seen.
        assertEquals("确认要结束连麦么？", confirm())
        assertEquals("结束连麦", speaker.received.last().type)
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole)
        assertEquals(listOf<Int>(), speaker.seen)

        // A second broadcaster, uid 2, in the channel makes the next tap show a busy toast.
        peer(2, info.channel_id, true)
        idle()
        assertEquals("连麦忙线中，请稍后再试", toastAfter(together))
    }

    @Test
    fun speakerTakesACoHostOnlyWhenOpenAndMixesTheirStreamWhileTheyStay() {
        TestBackend.login("13900000003")
        val info = openRoom(3, playType = "2")
        val room = enterRoom(info).get()
        idle()
        // playType "2" gives 960x720 encoding, the reverse of the default room.
        assertEquals(listOf(960, 720), listOf(engine.videoEncoderConfiguration?.width, engine.videoEncoderConfiguration?.height))
        val viewer = peer(1, info.channel_id, false)
        viewer.send("申请连麦", null, "代理王")
        idle()
        // Before openConnectTV is tapped, a request is answered with a rejection whose content
        // names uid "1".
        assertEquals(listOf("拒绝连麦", "1"), viewer.received.last().let { listOf(it.type, it.content) })

        room.findViewById<View>(R.id.openConnectTV).performClick()
        viewer.send("申请连麦", null, "代理王")
        idle()
        assertEquals("代理王申请连麦，是否同意？", confirm())
        assertEquals(listOf("允许连麦", "1"), viewer.received.last().let { listOf(it.type, it.content) })
        // The viewer joins the mix only after switching itself to broadcaster, and it is placed
        // after the speaker.
        viewer.rtc.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        idle()
        assertEquals(listOf(3, 1), mixedUids())

        // Leaving the channel drops uid 1 from the mix, and toggling full screen afterwards does
        // not bring it back.
        viewer.rtc.leaveChannel()
        idle()
        assertEquals(listOf(3), mixedUids())
        room.findViewById<View>(R.id.fullScreenIV).performClick()
        assertEquals(listOf(3), mixedUids())
    }

    @Test
    fun speakerSharesTheRoom() {
        TestBackend.login("13900000003")
        val info = openRoom(3)
        val room = enterRoom(info).get()
        // The share button gets its listener only after asynchronous loading, so the test waits
        // before clicking.
        waitUntil { room.findViewById<View>(R.id.speakerShareIV).hasOnClickListeners() }
        room.findViewById<View>(R.id.speakerShareIV).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("测试直播", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Calling the activity's onError directly stands for a failed share callback; the toast
        // appears after the looper runs.
        room.onError(null, RuntimeException("微信未安装"))
        idle()
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
    }
}
