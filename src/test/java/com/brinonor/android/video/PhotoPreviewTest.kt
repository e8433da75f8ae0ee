/*
 * Checks the full-screen photo preview reached from a product's review list. review builds the
 * needed state by posting JSON straight to the test backend's API, following an order's steps:
 * submit, mark paid, ship, confirm receipt, then comment with two photos. The test then opens the
 * product page, taps the second photo and builds the preview from the intent that was started. In
 * the preview it checks the position title, the comment text, that a tap on a photo hides the top
 * bar, and the back button.
 */
package com.brinonor.android.video

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.row
import com.brinonor.android.view.PhotoPreviewActivity
import com.brinonor.android.view.ProductDetailActivity
import com.brinonor.android.waitUntil
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** A review's photos full screen, opened from the product page. */
@RunWith(RobolectricTestRunner::class)
class PhotoPreviewTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    /**
     * Posts body as JSON to the route and parses the reply as a JsonObject; it reads the response
     * stream without checking the status code, and HttpURLConnection throws on an error status
     * when that stream is read.
     */
    private fun api(route: String, body: Map<String, Any>): JsonObject {
        val c = URL(TestBackend.server.apiUrl() + route).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        return Gson().fromJson(c.inputStream.reader(), JsonObject::class.java)
    }

    /** User 1 buys product 1 at store 1, gets it, and reviews it with two photos. */
    private fun review() {
        // The order id is read from data.order_id in the submit reply, and every later step uses
        // it.
        val id = api("ord/orderSubmit", mapOf("user_id" to 1, "store_id" to 1, "order_type" to 1,
            "products" to listOf(mapOf("product_id" to 1, "count" to 1)))).getAsJsonObject("data")["order_id"].asString
        // The payment is marked on the server object directly rather than through an API route.
        TestBackend.server.markPaid(id)
        api("store/sendGoods", mapOf("order_id" to id, "send_type" to 1))
        api("ord/customerConfirmReceipt", mapOf("order_id" to id, "user_id" to 1))
        // The two image keys give the review two photos, so the preview counts positions out of 2.
        api("ord/orderComment", mapOf("order_id" to id, "user_id" to 1, "products" to listOf(mapOf("product_id" to 1,
            "star_num" to 5, "desc" to "很新鲜", "images" to listOf("seed/photo1.png", "seed/photo2.png")))))
    }

    @Test
    fun reviewPhotosOpenFullScreenAtTheTappedOne() {
        review()
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java,
            android.content.Intent().putExtra("ProductId", 1)).setup().get()
        val comments = detail.findViewById<RecyclerView>(R.id.commentRV)
        // There is a single review, so the comment list has one row, and its photos sit in a
        // nested list.
        waitUntil { comments.adapter?.itemCount == 1 }
        val photos = row(comments, 0).findViewById<RecyclerView>(R.id.commentImgRV)
        // Row 1 is the second photo, so the preview opens at position 2 of 2.
        row(photos, 1).performClick()
        val preview = Robolectric.buildActivity(PhotoPreviewActivity::class.java, nextStarted(detail)).setup().get()

        val title = preview.findViewById<TextView>(R.id.actionTitle)
        assertEquals("2/2", title.text.toString())
        assertEquals("很新鲜", preview.findViewById<TextView>(R.id.commentTV).text.toString())
        val pager = preview.findViewById<ViewPager>(R.id.viewPager)
        // Moving the pager to the first item updates the title right away, with no wait.
        pager.currentItem = 0
        assertEquals("1/2", title.text.toString())
        val topBar = preview.findViewById<View>(R.id.topBar)
        // The pager is measured and laid out at 1080 by 1920, so its first child has bounds that
        // contain a touch at 5, 5.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 1920)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same time and point form a single tap on the first photo, and
        // the assertion after it expects that tap to hide the top bar.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            (pager.getChildAt(0) as PhotoView).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5f, 5f, 0))
        assertEquals(View.GONE, topBar.visibility)
        preview.findViewById<View>(R.id.actionBack).performClick()
        assertTrue(preview.isFinishing)
    }
}
