/*
 * Covers the order list's per-status buttons and reviewing a received order, with orders set up
 * through the service layer rather than the screens. sentOrder moves an order to awaiting receipt.
 * From there the row's left button opens tracking and the right one confirms receipt; buy again
 * and, for an unpaid order, cancel then delete are checked on screen and on the server. The review
 * test writes text and stars per product and adds a photo. It holds the IO scheduler to show the
 * upload starts after the tap returns, then checks the stored rating and a refused second review.
 */
package com.brinonor.android.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.ReceiveOrderReq
import com.brinonor.android.bean.SendGoodsReq
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.ProductService
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.startedForResult
import com.brinonor.android.toastText
import com.brinonor.android.view.CommentActivity
import com.brinonor.android.view.CommentProductActivity
import com.brinonor.android.view.ExpressActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.MyOrderActivity
import com.brinonor.android.view.OrderDetailActivity
import com.brinonor.android.waitUntil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.CountDownLatch

/** My orders: cancel, delete, express, confirm receipt, buy again; reviewing what was bought. */
@RunWith(RobolectricTestRunner::class)
class MyOrdersTest {

    /** An order of [products] that the store has paid for and sent by courier. */
    private fun sentOrder(vararg products: OrderProduct): String {
        // Places the order, marks it paid on the test server, then ships it with tracking number
        // SF100, which the express URL is later expected to contain.
        val id = placeOrder(*products)
        TestBackend.server.markPaid(id)
        OrderService.get.sendGoods(SendGoodsReq(id, 2, "顺丰速运", "SF100")).blockingFirst()
        return id
    }

    /**
     * Picks the first row that shows the given status text; throws if no row shows it.
     */
    private fun statusRow(list: RecyclerView, status: String) = rows(list).first { shownTexts(it).contains(status) }

    @Test
    fun myOrdersCancelDeleteTrackReceiveAndBuyAgain() {
        shopSetUp("13900000001")
        val unpaid = placeOrder(OrderProduct(2, 1))
        val sent = sentOrder(OrderProduct(1, 1))
        val orders = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        val list = orders.findViewById<RecyclerView>(R.id.orderRV)
        // Both orders, the unpaid one and the sent one, must be listed before rows are looked up.
        waitUntil { rows(list).size == 2 }

        // On a row awaiting receipt, the left button starts ExpressActivity with the order's
        // express URL, and that screen's WebView loads it.
        statusRow(list, "待收货").findViewById<View>(R.id.leftTV).performClick()
        val express = shadowOf(orders).nextStartedActivity
        assertEquals(order(sent).data.express_url, express.getStringExtra("ExpressUrl"))
        assertTrue(express.getStringExtra("ExpressUrl")!!.contains("SF100"))
        val web = Robolectric.buildActivity(ExpressActivity::class.java, express).setup().get()
        assertEquals(express.getStringExtra("ExpressUrl"), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // The right button asks for confirmation. After it, the server marks the order received
        // and the row switches to awaiting review.
        statusRow(list, "待收货").findViewById<View>(R.id.rightTV).performClick()
        confirmDialog()
        waitUntil { toastText() == "签收成功" && rows(list).any { shownTexts(it).contains("待评价") } }
        assertEquals("received", order(sent).data.order_status)
        // Buy again starts MainActivity at Position 1, the tab that holds SortFragment.
        statusRow(list, "待评价").findViewById<View>(R.id.leftTV).performClick()
        val again = shadowOf(orders).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component?.className)
        assertEquals(1, again.getIntExtra("Position", 0))

        // A new list screen reloads both orders from the server.
        val orders2 = Robolectric.buildActivity(MyOrderActivity::class.java).setup().get()
        val list2 = orders2.findViewById<RecyclerView>(R.id.orderRV)
        waitUntil { rows(list2).size == 2 }
        // On the unpaid row the left button cancels after confirmation. The cancelled row then
        // offers delete, after which the server no longer finds the order.
        statusRow(list2, "待付款").findViewById<View>(R.id.leftTV).performClick()
        confirmDialog()
        waitUntil { toastText() == "取消成功" && rows(list2).any { shownTexts(it).contains("已取消") } }
        assertEquals("cancel", order(unpaid).data.order_status)
        statusRow(list2, "已取消").findViewById<View>(R.id.deleteIV).performClick()
        confirmDialog()
        waitUntil { toastText() == "删除成功" && rows(list2).size == 1 }
        assertFalse(order(unpaid).isSuccess)
    }

    @Test
    fun reviewABoughtProductWithStarsTextAndAPhoto() {
        shopSetUp("13900000001")
        // Two products give the review list two rows, and receiving the order moves it to awaiting
        // review.
        val id = sentOrder(OrderProduct(1, 1), OrderProduct(2, 1))
        OrderService.get.receiveOrder(ReceiveOrderReq(id)).blockingFirst()
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent().putExtra("OrderId", id)).setup().get()
        waitUntil { shownTexts(detail.findViewById(R.id.topBar)).contains("待评价") }
        detail.findViewById<View>(R.id.rightTV).performClick()
        val reviewIntent = shadowOf(detail).nextStartedActivity
        assertEquals(CommentProductActivity::class.java.name, reviewIntent.component?.className)

        val review = Robolectric.buildActivity(CommentProductActivity::class.java, reviewIntent).setup().get()
        // Row 0 is product 1, so the text and 3 stars entered next go to its entry.
        val row = rows(review.findViewById(R.id.commentRV))[0]
        assertTrue(shownTexts(row).contains("红富士苹果 5斤"))
        row.findViewById<EditText>(R.id.commentEV).setText("一般般")
        row.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        // the row scrolled away and bound again for the other product: what is typed there is that product's
        val rv = review.findViewById<RecyclerView>(R.id.commentRV)
        // Rebinding this holder to position 1 simulates view reuse. Text typed afterwards must
        // land on the second product's entry, which keeps its 5 stars, while the first entry keeps
        // what was typed before.
        rv.adapter!!.bindViewHolder(rv.getChildViewHolder(row), 1)
        row.findViewById<EditText>(R.id.commentEV).setText("很新鲜")
        assertEquals(listOf("一般般" to 3, "很新鲜" to 5), review.adapter.data!!.map { it.desc to it.star_num })
        // Rebinds rows to their own positions, so row 0 shows product 1 again before a photo is
        // added.
        rv.adapter!!.notifyDataSetChanged()
        rows(row.findViewById(R.id.addImgRV))[0].performClick()
        // The first cell of the image grid starts the picker for a result with request code 188.
        // Its result is fed back with one temp file as both the path and the compressed path.
        val picker = startedForResult(review, 188)
        val photo = File.createTempFile("review", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        val picked = LocalMedia().apply { path = photo.path; compressPath = photo.path }
        shadowOf(review).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(picked)))
        // After picking, the grid shows two cells.
        assertEquals(2, rows(rows(review.findViewById(R.id.commentRV))[0].findViewById(R.id.addImgRV)).size)
        // the picture goes up off the main thread: nothing is uploaded when the tap returns
        val gate = CountDownLatch(1)
        // Every IO task runs on a new thread that waits on the latch, so no IO work can finish
        // before countDown. The still-empty images list shows the tap returns before anything is
        // uploaded.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { r -> Thread { gate.await(); r.run() }.start() } }
        try {
            review.findViewById<View>(R.id.confirmTV).performClick()
            assertEquals(emptyList<String>(), review.adapter.data!![0].images)
        } finally {
            // Released and reset in finally, so a failed assert does not leave later code with a
            // blocked IO scheduler.
            gate.countDown()
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        // The screen finishes only after upload and submit. No failure toast for image 0 appears,
        // the order is complete, and the 3-star review counts toward product 1's mid_count.
        waitUntil { review.isFinishing }
        assertEquals("评论成功", toastText())
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast("第0张图片上传失败"))
        assertEquals("complete", order(id).data.order_status)
        assertEquals(1, ProductService.get.getProductCommentCount(1).blockingFirst().data.mid_count)

        val comments = Robolectric.buildActivity(CommentActivity::class.java, Intent().putExtra("ProductId", 1)).setup().get()
        val list = comments.findViewById<RecyclerView>(R.id.commentRV)
        waitUntil { rows(list).isNotEmpty() }
        assertTrue(shownTexts(rows(list)[0]).contains("一般般"))
        // The stored review carries exactly one image.
        val shown = ProductService.get.getProductCommentList(1, 2, 0).blockingFirst().data[0]
        assertEquals(1, shown.images?.size)

        // the same review again: the server refuses, the screen says so and stays
        val again = Robolectric.buildActivity(CommentProductActivity::class.java, reviewIntent).setup().get()
        // Nothing is typed this time; the check is that the refusal comes back as a toast and the
        // screen does not finish.
        again.findViewById<View>(R.id.confirmTV).performClick()
        waitUntil { toastText() == "订单当前不能评价" }
        assertFalse(again.isFinishing)
    }
}
