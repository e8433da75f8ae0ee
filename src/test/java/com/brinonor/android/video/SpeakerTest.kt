/*
 * Tests speaker screens against the reset backend: a viewer on another speaker's home, the
 * speaker's own centre with paging, and a recording's playback and deletion. openRoom creates
 * rooms for user 3 directly through LiveService and returns each room's id, so tests set up their
 * data before logging in and opening screens. following reads the follow flag from the backend,
 * which confirms that each tap changed stored state and not only the label. Started screens are
 * read with nextStarted or awaitStarted and then built from those intents.
 */
package com.brinonor.android.video

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.JzvdStd
import com.brinonor.android.R
import com.brinonor.android.awaitStarted
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.EndRoomReq
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.OpenRoomReq
import com.brinonor.android.global.OssManager
import com.brinonor.android.network.LiveService
import com.brinonor.android.pullUp
import com.brinonor.android.row
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.PrepareLiveDetailActivity
import com.brinonor.android.view.RecordActivity
import com.brinonor.android.view.SpeakerCenterActivity
import com.brinonor.android.view.SpeakerDetailActivity
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.InputPwdDialog
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Speakers: another speaker's home with follow and locked rooms; one's own centre; a recorded live. */
@RunWith(RobolectricTestRunner::class)
class SpeakerTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    /**
     * An empty password means no lock; any other value sets has_password to 1. Every room is
     * created with recording on and product 1 attached.
     */
    private fun openRoom(theme: String, status: Int, password: String = ""): Int = LiveService.get.openRoom(OpenRoomReq().apply {
        user_id = 3; this.theme = theme; this.status = status; image = "seed/room1.png"; has_record = 1
        has_password = if (password.isEmpty()) 0 else 1; this.password = password; products = arrayListOf(1); has_product = 1
    }).blockingFirst().data.room_id

    /**
     * Returns the is_follow value of getSpeakerHome(1, 3, 0), which the follow taps below move
     * from 0 to 1 and back.
     */
    private fun following() = LiveService.get.getSpeakerHome(1, 3, 0).blockingFirst().data.is_follow

    @Test
    fun viewerFollowsASpeakerAndEntersHisLockedRoom() {
        // The locked room's id is kept, so it can be matched against the intent that the right
        // password starts.
        val locked = openRoom("会员专场", 2, "666")
        TestBackend.login("13900000001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.findViewById<ViewGroup>(R.id.bottomLL)).getChildAt(2).performClick()
        // The live list holds two rooms here: the seeded one and the locked one just created.
        waitUntil { (main.findViewById<RecyclerView>(R.id.liveRV)?.adapter?.itemCount ?: 0) == 2 }
        // Tapping the first row's name group opens that speaker's home.
        row(main.findViewById(R.id.liveRV), 0).findViewById<View>(R.id.nameGroup).performClick()
        val home = Robolectric.buildActivity(SpeakerDetailActivity::class.java, nextStarted(main)).setup().get()
        waitUntil { home.text(R.id.speakerNameTV) == "讲师张" }
        assertEquals("粉丝 0", home.text(R.id.fansNum))
        assertEquals("未关注", home.text(R.id.followStatusTV))

        // Each tap toggles the follow; the fan count moves with it, and following confirms the
        // stored flag.
        home.findViewById<View>(R.id.followStatusTV).performClick()
        waitUntil { home.text(R.id.followStatusTV) == "已关注" }
        assertEquals("粉丝 1", home.text(R.id.fansNum))
        assertEquals(1, following())
        home.findViewById<View>(R.id.followStatusTV).performClick()
        waitUntil { home.text(R.id.followStatusTV) == "未关注" }
        assertEquals("粉丝 0", home.text(R.id.fansNum))
        assertEquals(0, following())

        val rv = home.findViewById<RecyclerView>(R.id.liveRV)
        // Of the home's two rooms, row 0 is the locked one.
        assertEquals(2, rv.adapter!!.itemCount)
        row(rv, 0).performClick()
        // The password dialog appears only after the tap's work completes, hence the wait.
        waitUntil { ShadowDialog.getLatestDialog() is InputPwdDialog }
        val dialog = ShadowDialog.getLatestDialog() as InputPwdDialog
        assertEquals("直播间密码", dialog.findViewById<TextView>(R.id.tip).text.toString())
        dialog.findViewById<EditText>(R.id.livePwdEV).setText("000")
        dialog.findViewById<View>(R.id.submitTV).performClick()
        assertEquals("密码错误", toastText())
        // After the wrong code no screen has started; tapping the row again shows the same dialog
        // instance, which the test then reuses.
        assertNull(nextStarted(home))
        row(rv, 0).performClick()
        waitUntil { dialog.isShowing }
        dialog.findViewById<EditText>(R.id.livePwdEV).setText("666")
        dialog.findViewById<View>(R.id.submitTV).performClick()
        // The right code starts the prepare screen with the room detail as a parcelable extra, and
        // its room_id must match the locked room's id.
        val room = awaitStarted(home)
        assertEquals(PrepareLiveDetailActivity::class.java.name, room.component?.className)
        assertEquals(locked, room.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")!!.room_id)
    }

    @Test
    fun speakerCentreLoadsTheNextPageAgainAfterAReload() {
        // Twenty new rooms plus the seeded one make 21: a first page of 20 and a second page of 1.
        repeat(20) { openRoom("专场$it", 2) }
        TestBackend.login("13900000003")
        val screen = Robolectric.buildActivity(SpeakerCenterActivity::class.java).setup()
        val rv = screen.get().findViewById<RecyclerView>(R.id.liveRV)
        waitUntil { rv.adapter?.itemCount == 20 }
        pullUp(screen.get().findViewById(R.id.freshLayout))
        waitUntil { rv.adapter?.itemCount == 21 }
        // Resuming reloads page one, so the list drops back to 20, and the next pull-up must fetch
        // page two again, bringing the list back to 21.
        screen.pause().resume()
        waitUntil { rv.adapter?.itemCount == 20 }
        pullUp(screen.get().findViewById(R.id.freshLayout))
        waitUntil { rv.adapter?.itemCount == 21 }
    }

    @Test
    fun speakerWatchesHisRecordingAndDeletesIt() {
        // Ending a room with a record key turns it into a recording; with room id 2, for example,
        // the key is rec2 and the player URL is OssManager.prefixImg followed by rec2.
        val rec = openRoom("回放专场", 1)
        LiveService.get.endRoom(EndRoomReq(3, rec, "rec$rec")).blockingFirst()
        TestBackend.login("13900000003")
        val center = Robolectric.buildActivity(SpeakerCenterActivity::class.java).setup().get()
        val rv = center.findViewById<RecyclerView>(R.id.liveRV)
        // Two rows appear: the seeded room and the recording, with the recording at row 1.
        waitUntil { rv.adapter?.itemCount == 2 }
        assertEquals("讲师张", center.text(R.id.speakerNameTV))

        row(rv, 1).performClick()
        val record = Robolectric.buildActivity(RecordActivity::class.java, awaitStarted(center)).setup().get()
        assertEquals("回放专场", record.text(R.id.liveThemeTV))
        assertEquals("讲师张", record.text(R.id.speakerNameTV))
        // On one's own recording the follow button is hidden and the mall icon is shown.
        assertEquals(View.GONE, record.findViewById<View>(R.id.followTV).visibility)
        assertEquals(View.VISIBLE, record.findViewById<View>(R.id.mallIcon).visibility)
        assertEquals(OssManager.prefixImg + "rec$rec", record.findViewById<JzvdStd>(R.id.recordVideo).jzDataSource.currentUrl)
        record.findViewById<View>(R.id.liveCloseIV).performClick()
        assertTrue(record.isFinishing)

        // Deleting through the row's icon and the confirm dialog removes the recording.
        row(rv, 1).findViewById<View>(R.id.iconDelete).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.submitTV).performClick()
        waitUntil { rv.adapter?.itemCount == 1 }
        assertEquals("删除成功", toastText())
        // Only seeded room 1 remains in the speaker's stored list.
        assertEquals(listOf(1), LiveService.get.getSpeakerHome(3, 3, 0).blockingFirst().data.list.map { it.room_id })
    }
}
