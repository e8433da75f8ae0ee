/*
 * Drives MainActivity opened on the live tab against TestBackend, as user 1. Rooms are created on
 * the server before openTab, which waits for the first page. tapRoom binds a row by theme and taps
 * its cover, and the tests follow the started intent: LiveActivity for a live room,
 * PrepareLiveDetailActivity for a scheduled one, or a password dialog first. The other test covers
 * pull-up paging and the follow filter.
 */
package com.brinonor.android.live

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.awaitStarted
import com.brinonor.android.bean.FollowSpeakerReq
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.LiveActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.PrepareLiveDetailActivity
import com.brinonor.android.view.adapter.LiveListAdapter
import com.brinonor.android.view.widget.InputPwdDialog
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The live tab: room lists, paging, and entering a room by its status and password. */
@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    /**
     * Set by openTab, which each test calls before touching the list; list and adapter are
     * getters, so they always read from the current main.
     */
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.liveRV)
    private val adapter get() = list.adapter as LiveListAdapter

    @Before
    fun setUp() {
        TestBackend.reset()
        grantLivePermissions()
        TestBackend.login("13900000001")
    }

    private fun openTab() {
        // The "Position" extra of 2 opens the live tab, and the wait lasts until the first page
        // has loaded.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("Position", 2)).setup().get()
        waitUntil { adapter.itemCount > 0 }
    }

    /** Binds the row of the room with [theme] as the list would and taps its cover; returns the row's status label. */
    private fun tapRoom(theme: String): String {
        // indexOfFirst returns -1 when no room has that theme, so the theme must be in the loaded
        // data.
        val position = adapter.data!!.indexOfFirst { it.theme == theme }
        // The row is created and bound by hand, so the cover click acts on the room at that
        // position.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, position)
        holder.itemView.findViewById<View>(R.id.liveCover).performClick()
        return holder.itemView.findViewById<TextView>(R.id.liveStatusTV).text.toString()
    }

    @Test
    fun roomsOpenByTheirStatusAlsoRightAfterLeavingARoom() {
        val live = openRoom(1)
        openTab()
        // The room the test opened comes first, followed by the scheduled room "周末水果专场", which the
        // backend already holds.
        assertEquals(listOf("测试直播", "周末水果专场"), adapter.data!!.map { it.theme })

        assertEquals("直播中", tapRoom("测试直播"))
        // awaitStarted returns the intent that main started; it carries the room under "RoomInfo"
        // as a parcelable.
        val toLive = awaitStarted(main)
        assertEquals(LiveActivity::class.java.name, toLive.component?.className)
        assertEquals(live.channel_id, toLive.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")!!.channel_id)
        // leaving the room makes the next entry wait for its channels to close
        Robolectric.buildActivity(LiveActivity::class.java, toLive).setup().destroy()

        // A scheduled room's row is labelled differently and opens PrepareLiveDetailActivity
        // instead of the live room.
        assertEquals("预热中", tapRoom("周末水果专场"))
        val toDetail = awaitStarted(main)
        assertEquals(PrepareLiveDetailActivity::class.java.name, toDetail.component?.className)
        val detail = Robolectric.buildActivity(PrepareLiveDetailActivity::class.java, toDetail).setup().get()
        assertEquals("周末水果专场", detail.findViewById<TextView>(R.id.liveNameTV).text.toString())
        // The scheduled time shows as month, day and 24-hour time; for viewer 1 the speaker's
        // control layout is gone.
        assertEquals("12月20日 20:00", detail.findViewById<TextView>(R.id.liveTimeTV).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.controlLiveLayout).visibility)
        // Advances the clock 1500 ms so the delayed work after leaving the room runs before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    @Test
    fun aPasswordRoomLetsInOnlyWithItsPassword() {
        openRoom(1, password = "8888")
        openTab()
        tapRoom("测试直播")
        waitUntil { ShadowDialog.getLatestDialog() is InputPwdDialog }
        val dialog = ShadowDialog.getLatestDialog()
        val submit = dialog.findViewById<View>(R.id.submitTV)
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入直播间密码", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.livePwdEV).setText("1234")
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        // peekNextStartedActivity does not consume the queue; null shows that neither failed
        // attempt started the room.
        assertNull(shadowOf(main).peekNextStartedActivity())

        dialog.findViewById<EditText>(R.id.livePwdEV).setText("8888")
        submit.performClick()
        assertEquals(LiveActivity::class.java.name, awaitStarted(main).component?.className)
    }

    @Test
    fun pullUpLoadsTheNextPageAndTheFollowTabListsFollowedSpeakers() {
        // Twenty rooms fill the first page, so the backend's scheduled room is left for the second
        // page.
        repeat(20) { openRoom(1) }
        openTab()
        assertEquals(20, adapter.itemCount)
        // Scrolling to the last row lets the drag below count as a pull-up at the list's end.
        list.scrollToPosition(19)
        shadowOf(Looper.getMainLooper()).idle()
        val refresh = main.findViewById<View>(R.id.freshLayout)
        val t = SystemClock.uptimeMillis()
        // A drag from y=400 to y=100 within 50 ms on freshLayout is the pull-up that asks for the
        // next page.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 100f, 0))
        // The next page adds only the scheduled room, taking the count from 20 to 21.
        waitUntil { adapter.itemCount == 21 }
        assertEquals("周末水果专场", adapter.data!!.last().theme)

        main.findViewById<View>(R.id.followTV).performClick()
        // Before user 1 follows anyone, the follow tab leaves the adapter with null data and shows
        // noDataTV.
        waitUntil { adapter.data == null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noDataTV).visibility)
        LiveService.get.followSpeaker(FollowSpeakerReq(1, 3, "follow")).blockingFirst()
        // After user 1 follows speaker 3 on the server, reloading the follow tab lists 20 rooms
        // and hides noDataTV.
        main.findViewById<View>(R.id.followTV).performClick()
        waitUntil { adapter.itemCount == 20 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.noDataTV).visibility)
    }
}
