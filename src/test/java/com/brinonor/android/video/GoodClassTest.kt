/*
 * Drives the good-class list and a maker's class list in Robolectric against a freshly reset test
 * backend, asserting what the screens show and which intents they start. Each test opens an
 * activity and then polls with waitUntil, because list loads finish asynchronously. themes reads
 * the adapter's current data, so each assertion sees the latest reload. Categories are switched
 * with tab, the keyword is typed into the search field, further pages come from pullUp, and
 * started screens are read with nextStarted, which idles the main looper first.
 */
package com.brinonor.android.video

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.pullUp
import com.brinonor.android.row
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.ClassListActivity
import com.brinonor.android.view.GoodClassActivity
import com.brinonor.android.view.VideoActivity
import com.brinonor.android.view.adapter.MyClassListAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.InputPwdDialog
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Good classes: categories, keyword search, paging, and opening a class. */
@RunWith(RobolectricTestRunner::class)
class GoodClassTest {

    @Before
    fun setUp() {
        // Each test starts from the seeded data, so counts such as the 22 classes below come from
        // the seed plus what the test adds.
        TestBackend.reset()
        // grantAll grants camera, audio, phone-state, storage and location permissions, so screens
        // that check them go on without a prompt.
        grantAll()
    }

    /**
     * setup runs the activity through create, start and resume before it is returned.
     */
    private fun open() = Robolectric.buildActivity(GoodClassActivity::class.java).setup().get()

    /**
     * Reads the adapter's own list rather than laid-out rows, and treats a null list as empty, so
     * polls can start before the first load arrives.
     */
    private fun themes(a: GoodClassActivity) =
        (a.findViewById<RecyclerView>(R.id.classRV).adapter as MyClassListAdapter).data.orEmpty().map { it.theme }

    @Test
    fun classesListByCategoryKeywordAndPage() {
        addClasses(21)
        val a = open()
        // The 21 added classes plus the one seeded class of the first category make 22, so the
        // first page holds 20 and the other 2 wait for the next page.
        waitUntil { themes(a).size == 20 }
        assertEquals(listOf("种植技术", "养殖技术", "电商运营"), shownTexts(a.findViewById(R.id.tabLayout)))

        pullUp(a.findViewById(R.id.freshLayout))
        waitUntil { themes(a).size > 20 }
        // Both counts are 22, so the second page appended the remaining two classes and repeated
        // no first-page theme.
        assertEquals(22, themes(a).distinct().size)
        assertEquals(22, themes(a).size)

        // Index 2 is the third tab, whose only class is the seeded locked one.
        tab(a.findViewById(R.id.tabLayout), 2)
        waitUntil { themes(a) == listOf("直播带货技巧") }
        a.findViewById<EditText>(R.id.searchEV).setText("果树")
        // The keyword filters within the current category, which has no match, so the list
        // empties.
        waitUntil { themes(a).isEmpty() }
        tab(a.findViewById(R.id.tabLayout), 0)
        // Switching back to the first category keeps the typed keyword, so only its one matching
        // class remains.
        waitUntil { themes(a) == listOf("果树修剪入门") }
    }

    @Test
    fun openingAClassPassesItsIdAndLockedOnesAskForThePassword() {
        TestBackend.login("13900000001")
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.classRV)
        waitUntil { themes(a).isNotEmpty() }
        // The first category's first row is free, so the tap starts the video screen directly with
        // that class's id.
        row(rv, 0).findViewById<View>(R.id.liveCover).performClick()
        val free = nextStarted(a)!!
        assertEquals(VideoActivity::class.java.name, free.component?.className)
        assertEquals(1, free.getIntExtra("VideoId", -1))

        tab(a.findViewById(R.id.tabLayout), 2)
        waitUntil { themes(a) == listOf("直播带货技巧") }
        row(rv, 0).findViewById<View>(R.id.liveCover).performClick()
        // The third category's class is locked, so for this login the tap shows a password dialog
        // instead of starting a screen.
        val dialog = ShadowDialog.getLatestDialog() as InputPwdDialog
        assertEquals("视频密码", dialog.findViewById<TextView>(R.id.tip).text.toString())
        dialog.findViewById<View>(R.id.submitTV).performClick()
        // An empty submit only shows a toast, and so does the wrong code below; nextStarted
        // returning null proves that no screen was opened.
        assertEquals("请输入视频密码", toastText())
        dialog.findViewById<EditText>(R.id.livePwdEV).setText("0000")
        dialog.findViewById<View>(R.id.submitTV).performClick()
        assertEquals("密码错误", toastText())
        assertNull(nextStarted(a))
        // The right code dismisses the dialog and starts the screen with the locked class's id, 2.
        dialog.findViewById<EditText>(R.id.livePwdEV).setText("1234")
        dialog.findViewById<View>(R.id.submitTV).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(2, nextStarted(a)!!.getIntExtra("VideoId", -1))

        // Under this second login the same locked class starts directly with id 2, and no dialog
        // comes in between.
        TestBackend.login("13900000003")
        val maker = open()
        waitUntil { themes(maker).isNotEmpty() } // the first category's list, before another is asked for
        tab(maker.findViewById(R.id.tabLayout), 2)
        waitUntil { themes(maker) == listOf("直播带货技巧") }
        row(maker.findViewById(R.id.classRV), 0).findViewById<View>(R.id.liveCover).performClick()
        assertEquals(2, nextStarted(maker)!!.getIntExtra("VideoId", -1))
    }

    @Test
    fun classListOpensAClassWithItsIdAndItsMakerDeletesIt() {
        TestBackend.login("13900000003")
        val a = Robolectric.buildActivity(ClassListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.classRV)
        // This login's class list holds exactly one class, so after the delete the count must
        // reach zero.
        waitUntil { rv.adapter?.itemCount == 1 }
        row(rv, 0).findViewById<View>(R.id.liveCover).performClick()
        assertEquals(1, nextStarted(a)!!.getIntExtra("VideoId", -1))
        row(rv, 0).findViewById<View>(R.id.iconDelete).performClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.submitTV).performClick()
        // The delete goes through the confirm dialog, and then the list reloads without the row.
        waitUntil { rv.adapter?.itemCount == 0 }
        assertEquals("删除成功", toastText())
    }
}
