/*
 * Exercises a course maker's class management through the list screen and the add-or-edit form,
 * checking both the screens and the backend state behind them. Form fields are filled through
 * sub-screens. relay starts the screen the form asked for, lets a lambda fill it and feeds its
 * result back. pick answers the media picker with a temporary file, and sort chooses a category
 * row. After each submit the tests read the stored class back with mine and fetch uploaded files
 * with served, so a test fails when the screen and the server disagree.
 */
package com.brinonor.android.video

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.click
import com.brinonor.android.network.LiveService
import com.brinonor.android.pullUp
import com.brinonor.android.row
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.ModifyClassActivity
import com.brinonor.android.view.MyClassActivity
import com.brinonor.android.view.adapter.MyClassListAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A course maker's own classes: adding one, the add form's checks, editing the status, deleting, paging. */
@RunWith(RobolectricTestRunner::class)
class MyClassTest {
    /**
     * Fixed payloads that are compared byte for byte with what storage serves after upload; only
     * their identity matters to the assertions.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val mp4 = "ftypisom-class-video".toByteArray()

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    private fun themes(a: MyClassActivity) =
        (a.findViewById<RecyclerView>(R.id.classRV).adapter as MyClassListAdapter).data.orEmpty().map { it.theme }
    /**
     * Fetches the first page of user 3's maker classes and returns the one with the given theme,
     * or null when none matches; the tests use the null to prove that a delete or a refused add
     * left nothing stored.
     */
    private fun mine(theme: String) = LiveService.get.getMakerVideoList(3, "", 0).blockingFirst().data.firstOrNull { it.theme == theme }

    /**
     * Opening the category screen is a request for a result, so the pick runs inside relay; the
     * wait covers the categories loading before a row exists at the index.
     */
    private fun sort(form: ModifyClassActivity, index: Int) {
        form.click(R.id.sortLayout)
        relay(form) {
            val rv = it.findViewById<RecyclerView>(R.id.sortRV)
            waitUntil { (rv.adapter?.itemCount ?: 0) > index }
            row(rv, index).performClick()
        }
    }

    @Test
    fun courseMakerAddsAClass() {
        TestBackend.login("13900000003")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Child 4 of the bottom bar switches to the page that holds the class entry, and the wait
        // covers the entry becoming visible.
        main.findViewById<ViewGroup>(R.id.bottomLL).getChildAt(4).performClick()
        waitUntil { main.findViewById<View>(R.id.classLayout)?.visibility == View.VISIBLE }
        main.click(R.id.classLayout)
        // The list is built from the intent MainActivity actually started, so any extras it set
        // reach the list screen.
        val list = Robolectric.buildActivity(MyClassActivity::class.java, nextStarted(main)).setup()
        // The maker begins with two seeded classes.
        waitUntil { themes(list.get()).size == 2 }
        list.get().click(R.id.addClassLayout)
        val form = Robolectric.buildActivity(ModifyClassActivity::class.java, nextStarted(list.get())).setup().get()

        form.click(R.id.liveCoverLayout)
        // The cover and the video each go through the picker with their own temporary file; pick
        // waits for the cover's upload to end but not for the video's.
        pick(form, tempFile(".png", png), false)
        form.click(R.id.sourceCoverLayout)
        pick(form, tempFile(".mp4", mp4), true)
        form.click(R.id.liveNameLayout)
        relay(form) { it.findViewById<EditText>(R.id.liveNameEV).setText("嫁接技术"); it.click(R.id.confirmTV) }
        // Row 1 of the categories is the one that the detail check below reads back as category id
        // 2.
        sort(form, 1)
        // With the switch on, submit requires a password, so one is entered next.
        form.findViewById<CompoundButton>(R.id.switchPwd).isChecked = true
        form.click(R.id.livePwdLayout)
        relay(form) { it.findViewById<EditText>(R.id.livePwdEV).setText("8888"); it.click(R.id.confirmTV) }
        // Before submit, the form shows the entered name and the chosen category's name.
        assertEquals(listOf("嫁接技术", "养殖技术"), listOf(form.text(R.id.liveNameTV), form.text(R.id.sortNameTV)))
        form.click(R.id.submitTV)
        // The form finishing is the sign that the uploads and the save succeeded.
        waitUntil { form.isFinishing }
        assertEquals("添加成功", toastText())

        val added = mine("嫁接技术")!!
        // The stored class keeps the entered password and starts out active.
        assertEquals(listOf("8888", "active"), listOf(added.password, added.status))
        assertEquals(2, LiveService.get.getVideoDetail(added.video_id).blockingFirst().data.category_id)
        // Both uploads must be served unchanged at the URLs stored with the class.
        assertArrayEquals(png, served(added.image_url))
        assertArrayEquals(mp4, served(added.video_url))
        // Pausing and resuming the list makes it fetch again, and the new class brings the count
        // from 2 to 3.
        list.pause().resume()
        waitUntil { themes(list.get()).size == 3 }
    }

    @Test
    fun makerEditsTheStatusDeletesAndPages() {
        TestBackend.login("13900000003")
        val list = Robolectric.buildActivity(MyClassActivity::class.java).setup()
        val rv = list.get().findViewById<RecyclerView>(R.id.classRV)
        // The seeded order puts the locked class first and the free one second.
        waitUntil { themes(list.get()) == listOf("直播带货技巧", "果树修剪入门") }

        // Tapping a row's cover opens the form in edit mode, which loads that class into its
        // fields.
        row(rv, 1).findViewById<View>(R.id.liveCover).performClick()
        val form = Robolectric.buildActivity(ModifyClassActivity::class.java, nextStarted(list.get())).setup().get()
        waitUntil { form.text(R.id.liveNameTV) == "果树修剪入门" }
        assertEquals("种植技术", form.text(R.id.sortNameTV))
        assertEquals("上架", form.text(R.id.statusTV))
        form.click(R.id.statusLayout)
        // The status picker is the fragment tagged ChangeSex, and its downLayout row changes the
        // shown status.
        form.supportFragmentManager.findFragmentByTag("ChangeSex")!!.requireView().findViewById<View>(R.id.downLayout).performClick()
        assertEquals("下架", form.text(R.id.statusTV))
        form.click(R.id.submitTV)
        waitUntil { form.isFinishing }
        assertEquals("修改成功", toastText())
        // The edit stores the status as inactive and keeps the existing cover served, though no
        // new cover was picked.
        val edited = mine("果树修剪入门")!!
        assertEquals("inactive", edited.status)
        assertNotNull(served(edited.image_url))
        list.pause().resume()
        // After a reload, the statusType view in the row of the now inactive class becomes
        // visible.
        waitUntil { row(rv, 1).findViewById<View>(R.id.statusType).visibility == View.VISIBLE }

        row(rv, 0).findViewById<View>(R.id.iconDelete).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.submitTV).performClick()
        // Deleting row 0 leaves only the edited class, both on screen and on the backend.
        waitUntil { themes(list.get()) == listOf("果树修剪入门") }
        assertEquals("删除成功", toastText())
        assertEquals(null, mine("直播带货技巧"))

        // The one remaining class plus 21 added ones make 22, so the first page shows 20 and the
        // pull-up adds the last 2.
        addClasses(21)
        list.pause().resume()
        waitUntil { themes(list.get()).size == 20 }
        pullUp(list.get().findViewById(R.id.freshLayout))
        waitUntil { themes(list.get()).size > 20 }
        assertEquals(22, themes(list.get()).distinct().size)
        assertEquals(22, themes(list.get()).size)
    }

    @Test
    fun formChecksEachFieldAndShowsTheServerRefusal() {
        TestBackend.login("13900000001")
        // Built without an intent, the form is in add mode, and each submit stops at the first
        // missing field, in the order cover, video, theme, category, password.
        val form = Robolectric.buildActivity(ModifyClassActivity::class.java).setup().get()
        form.click(R.id.submitTV)
        assertEquals("请设置课程封面", toastText())
        form.click(R.id.liveCoverLayout)
        pick(form, tempFile(".png", png), false)
        form.click(R.id.submitTV)
        assertEquals("请设置课程视频", toastText())
        form.click(R.id.sourceCoverLayout)
        pick(form, tempFile(".mp4", mp4), true)
        form.click(R.id.submitTV)
        assertEquals("请设置课程主题", toastText())

        form.click(R.id.liveNameLayout)
        // An empty theme is refused inside the name screen, which stays open until some text is
        // confirmed.
        relay(form) {
            it.click(R.id.confirmTV)
            assertEquals("请输入课程主题", toastText())
            assertFalse(it.isFinishing)
            it.findViewById<EditText>(R.id.liveNameEV).setText("无权限课程")
            it.click(R.id.confirmTV)
        }
        form.click(R.id.submitTV)
        assertEquals("请选择课程分类", toastText())
        sort(form, 0)
        // Turning the password on adds its own check after the category check.
        form.findViewById<CompoundButton>(R.id.switchPwd).isChecked = true
        form.click(R.id.submitTV)
        assertEquals("请设置课程密码", toastText())
        form.click(R.id.livePwdLayout)
        relay(form) {
            it.click(R.id.confirmTV)
            assertEquals("请输入课程密码", toastText())
            it.findViewById<EditText>(R.id.livePwdEV).setText("1")
            it.click(R.id.confirmTV)
        }
        form.click(R.id.submitTV)
        // Every field passes the local checks, so the request reaches the server; the server
        // refuses this login, and the form stays open.
        waitUntil { toastText() == "您还没有发布课程的权限" }
        assertFalse(form.isFinishing)
    }

    @Test
    fun aClassWhoseVideoFailsToUploadIsNotAdded() {
        TestBackend.login("13900000003")
        val form = Robolectric.buildActivity(ModifyClassActivity::class.java).setup().get()
        form.click(R.id.liveCoverLayout)
        pick(form, tempFile(".png", png), false)
        // The file is kept in a variable so it can be deleted after the pick; the picker has its
        // path, but the upload finds no file.
        val video = tempFile(".mp4", mp4)
        form.click(R.id.sourceCoverLayout)
        pick(form, video, true)
        form.click(R.id.liveNameLayout)
        relay(form) { it.findViewById<EditText>(R.id.liveNameEV).setText("嫁接技术"); it.click(R.id.confirmTV) }
        sort(form, 1)
        video.delete() // the picked file is gone by the time the form is sent
        form.click(R.id.submitTV)
        // The progress dialog closing marks the end of the submit attempt, after which the form
        // must still be open and nothing stored.
        waitUntil { form.pd?.isShowing == false }
        assertEquals("视频上传失败", toastText())
        assertFalse(form.isFinishing)
        assertEquals(null, mine("嫁接技术"))
    }
}
