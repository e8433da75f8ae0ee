/*
 * Follows speaker 3 from SpeakerCenterActivity through the screens that open a room. A room can
 * start now from the camera or from a video file, or be scheduled and later started from its
 * detail. The helpers move one screen to the next by hand: they launch whatever intent was
 * started, run the name and password screens for result, deliver picker results by reflection, and
 * tap items in bottom sheets found by tag. Each test ends by checking the fields the server
 * stored, or the RTC state while the room is live.
 */
package com.brinonor.android.live

import android.app.Activity
import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.awaitStarted
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.global.OssManager
import com.brinonor.android.rows
import com.brinonor.android.view.ChooseProductActivity
import com.brinonor.android.view.InputLiveNameActivity
import com.brinonor.android.view.InputLivePwdActivity
import com.brinonor.android.view.LiveActivity
import com.brinonor.android.view.PrepareLiveDetailActivity
import com.brinonor.android.view.PrepareStartLiveActivity
import com.brinonor.android.view.SpeakerCenterActivity
import com.brinonor.android.view.StartLiveActivity
import com.brinonor.android.view.adapter.AddProductAdapter
import com.brinonor.android.view.adapter.ChooseProductAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.waitUntil
import com.luck.picture.lib.config.PictureConfig
import io.agora.RtcChannelPublishHelper
import io.agora.rtc.Constants
import io.agora.sdk.manager.RtcManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** A speaker opens a room: now (camera or video file) or scheduled, then started from its detail. */
@RunWith(RobolectricTestRunner::class)
class OpenRoomTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantLivePermissions()
        TestBackend.login("13900000003")
    }

    /**
     * Clicks the button, then builds and sets up whatever activity the center started, with that
     * same intent.
     */
    private fun fromSpeakerCenter(button: Int): Activity {
        val center = Robolectric.buildActivity(SpeakerCenterActivity::class.java).setup().get()
        center.findViewById<View>(button).performClick()
        val intent = shadowOf(center).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()
    }

    /** Picks a cover; returns its OSS key once uploaded to the stand-in. */
    private fun pickCover(screen: Activity): String {
        // The cover is a three-byte file, so the upload can later be read back and compared byte
        // for byte.
        val file = File(screen.cacheDir, "cover.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        deliverPick(screen, PictureConfig.CHOOSE_REQUEST, file)
        // getLiveCoverString is called by reflection, since both screens expose it; it stays null
        // or empty until the upload finishes, so the test polls.
        val cover = { screen.javaClass.getMethod("getLiveCoverString").invoke(screen) as String? }
        waitUntil { !cover().isNullOrEmpty() }
        val key = cover()!!
        // The key appended to OssManager.prefixImg must return the same three bytes that were
        // written.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(OssManager.prefixImg + key).readBytes())
        return key
    }

    /** Picks a cover file that is gone, so its upload fails, and waits for the failure toast. */
    private fun pickGoneCover(screen: Activity) {
        // The file is never written, so it does not exist and its upload fails.
        deliverPick(screen, PictureConfig.CHOOSE_REQUEST, File(screen.cacheDir, "gone.jpg"))
        waitUntil { ShadowToast.showedToast("图片上传失败") }
    }

    /** Opens the name (or password) screen from [layout], types [text] and returns it to [screen]. */
    private fun enter(screen: Activity, layout: Int, text: String) {
        screen.findViewById<View>(layout).performClick()
        // The request intent is taken, then the queue is cleared, so later checks see only
        // activities started after this point.
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).clearNextStartedActivities()
        val input = Robolectric.buildActivity(Class.forName(request.intent.component!!.className)
            .asSubclass(Activity::class.java), request.intent).setup().get()
        // One path serves both screens: the screen type picks the field id and the toast expected
        // for empty input.
        val field = input.findViewById<EditText>(if (input is InputLiveNameActivity) R.id.liveNameEV else R.id.livePwdEV)
        field.setText("")
        assertEquals(if (input is InputLiveNameActivity) "请输入直播主题" else "请输入房间密码", toastAfter(input.findViewById(R.id.confirmTV)))
        field.setText(text)
        input.findViewById<View>(R.id.confirmTV).performClick()
        // Hands the input screen's result code and intent back to the opening screen, as its
        // onActivityResult would receive them.
        shadowOf(screen).receiveResult(request.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
    }

    private fun pickInSheet(screen: Activity, tag: String, item: Int) {
        // Bottom sheets are DialogFragments, found by tag in the screen's support fragment
        // manager.
        val sheet = (screen as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        sheet.requireView().findViewById<View>(item).performClick()
    }

    @Test
    fun startNowOpensTheRoomOnTheServerAndEntersIt() {
        val start = fromSpeakerCenter(R.id.startLiveTV) as StartLiveActivity
        val submit = start.findViewById<View>(R.id.submitTV)
        assertEquals("请设置直播封面", toastAfter(submit))
        // A failed upload leaves the cover unset, so submit still asks for it.
        pickGoneCover(start)
        assertEquals("请设置直播封面", toastAfter(submit))
        val cover = pickCover(start)
        assertEquals("请设置直播主题", toastAfter(submit))
        enter(start, R.id.liveNameLayout, "今晚水果")
        start.findViewById<Switch>(R.id.switchPwd).isChecked = true
        assertEquals("请设置直播间密码", toastAfter(submit))
        enter(start, R.id.livePwdLayout, "6666")
        start.findViewById<Switch>(R.id.switchSell).isChecked = true
        // The first row of chooseProductRV is the add button, which opens ChooseProductActivity
        // for a result.
        rows(start.findViewById(R.id.chooseProductRV))[0].performClick()
        val choose = shadowOf(start).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ChooseProductActivity::class.java, choose.intent).setup().get()
        val products = picker.findViewById<RecyclerView>(R.id.productRV)
        waitUntil { rows(products).size > 1 }
        rows(products)[1].performClick()
        picker.findViewById<View>(R.id.confirmTV).performClick()
        shadowOf(start).receiveResult(choose.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picked id is read from the second row of the picker's adapter, the row that was
        // tapped.
        val picked = (products.adapter as ChooseProductAdapter).data!![1].product_id
        // a row first bound as the add button, then as the product, no longer opens the picker
        val chosen = start.findViewById<RecyclerView>(R.id.chooseProductRV)
        val added = chosen.adapter as AddProductAdapter
        added.createViewHolder(chosen, 0).also { added.bindViewHolder(it, 1); added.bindViewHolder(it, 0) }.itemView.performClick()
        assertNull(shadowOf(start).nextStartedActivityForResult)
        start.findViewById<Switch>(R.id.switchRecord).isChecked = true
        // The orientation sheet's horizontal item changes the label to landscape.
        start.findViewById<View>(R.id.orientationLayout).performClick()
        pickInSheet(start, "ChangeOrientation", R.id.horizontalLayout)
        assertEquals("横屏", start.findViewById<TextView>(R.id.orientationNameTV).text.toString())

        submit.performClick()
        val toRoom = awaitStarted(start)
        assertEquals(LiveActivity::class.java.name, toRoom.component?.className)
        assertEquals(null, toRoom.getStringExtra("VideoPath"))
        val room = toRoom.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")!!
        val onServer = detail(3, room.room_id!!)
        // The server stores theme, password, status 1 for live, play_type 2 for landscape,
        // recording 1 and source_type 1 for the camera source.
        assertEquals(listOf("今晚水果", "6666", 1, 2, 1, 1), listOf(onServer.theme, onServer.password, onServer.status,
            onServer.play_type, onServer.has_record, onServer.source_type))
        // The stored image URL ends with the key the cover was uploaded under.
        assertTrue(onServer.image_url!!.endsWith(cover))
        assertEquals(listOf(picked), onServer.products!!.map { it.product_id })
    }

    @Test
    fun aVideoFileRoomPublishesTheFileIntoTheChannel() {
        val start = fromSpeakerCenter(R.id.startLiveTV) as StartLiveActivity
        pickCover(start)
        enter(start, R.id.liveNameLayout, "电影之夜")
        start.findViewById<View>(R.id.sourceLayout).performClick()
        pickInSheet(start, "ChangeLiveSource", R.id.fileLayout)
        assertEquals(View.VISIBLE, start.findViewById<View>(R.id.sourceCoverLayout).visibility)
        assertEquals("请设置直播视频文件", toastAfter(start.findViewById(R.id.submitTV)))
        val video = File(start.cacheDir, "movie.mp4").apply { writeBytes(byteArrayOf(0)) }
        // CHOOSE_VIDEO is the screen's own request code for a video pick.
        deliverPick(start, start.CHOOSE_VIDEO, video)
        start.findViewById<View>(R.id.submitTV).performClick()
        val toRoom = awaitStarted(start)
        assertEquals(video.path, toRoom.getStringExtra("VideoPath"))

        val room = Robolectric.buildActivity(LiveActivity::class.java, toRoom).setup()
        val engine = RtcManager.instance().sdk
        val helper = RtcChannelPublishHelper.getInstance()
        // Publishing starts asynchronously after setup, so the test waits for the helper's video
        // flag.
        waitUntil { helper.videoPublished }
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole)
        assertEquals(toRoom.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")!!.channel_id, engine.channel)
        // The helper must use the same engine as RtcManager and publish both video and audio
        // through its player.
        assertTrue(helper.rtcEngine === engine && helper.player != null && helper.videoPublished && helper.audioPublished)
        room.destroy()
        // Destroying the room releases the player, stops publishing and leaves the RTC channel.
        assertTrue(helper.player == null && !helper.videoPublished && engine.channel == null)
        // Advances the clock 1500 ms so the delayed work after leaving the room runs before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
    }

    @Test
    fun aScheduledRoomIsSharedAndStartedFromItsDetail() {
        val prepare = fromSpeakerCenter(R.id.prepareLiveTV) as PrepareStartLiveActivity
        pickGoneCover(prepare)
        assertEquals("请设置直播封面", toastAfter(prepare.findViewById(R.id.submitTV)))
        pickCover(prepare)
        enter(prepare, R.id.liveNameLayout, "下周预告")
        // gone.mp4 is never written, so the video upload fails; submit still opens the detail
        // after a failure toast.
        deliverPick(prepare, prepare.CHOOSE_VIDEO, File(prepare.cacheDir, "gone.mp4"))
        prepare.findViewById<View>(R.id.submitTV).performClick()
        val toDetail = awaitStarted(prepare)
        assertTrue(ShadowToast.showedToast("视频上传失败"))
        assertEquals(PrepareLiveDetailActivity::class.java.name, toDetail.component?.className)
        val roomId = toDetail.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")!!.room_id!!
        // A scheduled room reads status 2, and the failed upload leaves video_url empty.
        assertEquals(listOf(2, ""), detail(3, roomId).let { listOf(it.status, it.video_url) })

        val detail = Robolectric.buildActivity(PrepareLiveDetailActivity::class.java, toDetail).setup().get()
        assertEquals("下周预告", detail.findViewById<TextView>(R.id.liveNameTV).text.toString())
        waitUntil { detail.findViewById<View>(R.id.shareIV).hasOnClickListeners() }
        detail.findViewById<View>(R.id.shareIV).performClick()
        // Sharing first shows a ProgressDialog; the wait ends once the latest alert dialog is the
        // share dialog titled with the theme.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
        assertEquals("下周预告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Calling onError directly stands for a failed share callback, answered by a toast once
        // the looper runs.
        detail.onError(null, RuntimeException("微信未安装"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())

        detail.findViewById<View>(R.id.openLiveLayout).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is ConfirmDialog }
        // confirm taps the right button, which opens the room now and starts LiveActivity, after
        // which the server reads status 1.
        assertEquals("您确定要现在开播么？", confirm())
        val toRoom = awaitStarted(detail)
        assertEquals(LiveActivity::class.java.name, toRoom.component?.className)
        assertEquals(1, detail(3, roomId).status)
    }
}
