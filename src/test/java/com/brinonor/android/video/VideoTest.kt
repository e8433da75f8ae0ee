/*
 * Tests the class video screen: liking, posting and deleting comments, refusing others' and blank
 * comments, and retrying a comment page after a failed load. watch reaches the screen the way a
 * viewer does, through the good-class list and the intent its first row starts. Comments are
 * checked in two places, the adapter's data and the backend through serverComments. sheet opens
 * the comment bottom sheet and returns its view once the fragment has one.
 */
package com.brinonor.android.video

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.VideoCommentReq
import com.brinonor.android.network.LiveService
import com.brinonor.android.pullUp
import com.brinonor.android.row
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.GoodClassActivity
import com.brinonor.android.view.VideoActivity
import com.brinonor.android.view.adapter.VideoCommentAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.VideoCommentDialog
import com.brinonor.android.waitUntil
import com.brinonor.backend.BackendServer
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation

/** Watching a class: likes, comments, and deleting one's own comment. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    /** Opens the first good class from the list, as a viewer taps it. */
    private fun watch(): VideoActivity {
        // The list's first row is the free class with id 1, so the tap opens the video screen
        // directly; the comment helpers below use video id 1.
        val list = Robolectric.buildActivity(GoodClassActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.classRV)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        row(rv, 0).findViewById<View>(R.id.liveCover).performClick()
        return Robolectric.buildActivity(VideoActivity::class.java, nextStarted(list)).setup().get()
    }

    private fun comments(v: VideoActivity) = (v.findViewById<RecyclerView>(R.id.commentRV).adapter as VideoCommentAdapter).data.orEmpty()
    /**
     * Reads the first comment page for video 1 and keeps only the comment texts.
     */
    private fun serverComments() = LiveService.get.getVideoCommentList(1, 0).blockingFirst().data.map { it.desc }

    private fun sheet(v: VideoActivity): View {
        v.findViewById<View>(R.id.commentLayout).performClick()
        // The fragment is added asynchronously, so its view is polled before any field inside it
        // is touched.
        waitUntil { v.supportFragmentManager.findFragmentByTag("VIDEO_COMMENT")?.view != null }
        return (v.supportFragmentManager.findFragmentByTag("VIDEO_COMMENT") as VideoCommentDialog).requireView()
    }

    /**
     * Taps like and waits for the count. The tap also refreshes the counts at once, and that answer
     * may come last with the state from before the tap, so the screen's resume refresh reads it again.
     */
    private fun tapLike(v: VideoActivity, count: String, liked: Boolean) {
        v.findViewById<View>(R.id.favoriteLayout).performClick()
        waitUntil { v.text(R.id.favoriteNum) == count }
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(v)
        // The count and the icon's selected state must both match, so a stale answer that set only
        // one of them cannot pass.
        waitUntil { v.text(R.id.favoriteNum) == count && v.findViewById<ImageView>(R.id.iconFavorite).isSelected == liked }
    }

    @Test
    fun viewerLikesCommentsAndDeletesOwnComment() {
        TestBackend.login("13900000001")
        val v = watch()
        // A fresh video has no likes and no comments, so the empty-comments label shows.
        waitUntil { v.text(R.id.favoriteNum) == "0" }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.noMessageTV).visibility)

        // Like, then unlike: the count goes from 0 to 1 and back, and the icon is selected only
        // while liked.
        tapLike(v, "1", true)
        tapLike(v, "0", false)

        val s = sheet(v)
        s.findViewById<EditText>(R.id.commentEV).setText("讲得真好")
        s.findViewById<View>(R.id.sendTV).performClick()
        // Sending posts the comment and reloads the list, and the backend must then hold exactly
        // that text.
        waitUntil { comments(v).size == 1 }
        assertEquals("评论成功", toastText())
        assertEquals(listOf("讲得真好"), serverComments())
        // The bracketed count updates separately from the list, so it has its own wait.
        waitUntil { v.text(R.id.commentNum) == "(1)" }
        assertEquals(View.GONE, v.findViewById<View>(R.id.noMessageTV).visibility)

        // A long press on one's own comment asks for confirmation before deleting it.
        row(v.findViewById(R.id.commentRV), 0).performLongClick()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<View>(R.id.submitTV).performClick()
        waitUntil { toastText() == "删除成功" }
        waitUntil { v.text(R.id.commentNum) == "(0)" }
        assertEquals(emptyList<String>(), serverComments())
        waitUntil { comments(v).isEmpty() }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.noMessageTV).visibility)
    }

    @Test
    fun othersCommentsCannotBeDeletedAndBlankOnesAreNotSent() {
        // User 3's comment is posted through the service before the viewer logs in.
        LiveService.get.videoComment(VideoCommentReq(3, 1, "欢迎提问")).blockingFirst()
        TestBackend.login("13900000001")
        val v = watch()
        waitUntil { comments(v).size == 1 }
        row(v.findViewById(R.id.commentRV), 0).performLongClick()
        // Long-pressing someone else's comment opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())

        val s = sheet(v)
        // Whitespace-only text is not sent: the sheet stays added, and the backend still has only
        // the one comment.
        s.findViewById<EditText>(R.id.commentEV).setText("   ")
        s.findViewById<View>(R.id.sendTV).performClick()
        assertTrue(v.supportFragmentManager.findFragmentByTag("VIDEO_COMMENT")!!.isAdded)
        assertEquals(listOf("欢迎提问"), serverComments())
    }

    @Test
    fun aPageThatFailsToLoadIsAskedForAgain() {
        val comment: (Int) -> Unit = { LiveService.get.videoComment(VideoCommentReq(3, 1, "评论$it")).blockingFirst() }
        // Twenty-one comments make a first page of 20 and a second page of one.
        repeat(21, comment)
        TestBackend.login("13900000001")
        val v = watch()
        waitUntil { comments(v).size == 20 }
        val layout = v.findViewById<SmartRefreshLayout>(R.id.freshLayout)
        // The ClassicsFooter is taken from the layout's direct children; its hiding marks a
        // finished load attempt.
        val footer = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it is ClassicsFooter }
        val port = TestBackend.server.port()
        // Stopping the server makes the next-page request fail; the port is kept so the restarted
        // server answers at the same address.
        TestBackend.server.stop()
        try {
            pullUp(layout)
            waitUntil { footer.visibility == View.GONE }
        } finally {
            // finally restarts the server even if the wait fails, so a backend is still running
            // afterwards.
            TestBackend.server = BackendServer.start(port)
        }
        repeat(21, comment)
        pullUp(layout)
        waitUntil { footer.visibility == View.GONE }
        // After the retry the list holds 21: the first 20 plus the single comment that the second
        // page returns.
        assertEquals(21, comments(v).size)
    }
}
