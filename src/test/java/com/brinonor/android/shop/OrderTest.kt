/*
 * Walks ConfirmOrderActivity through choosing a store, switching to delivery, picking an address,
 * spending points and adding a remark. It then places the order and follows it into PayActivity
 * and OrderDetailActivity. Prices come from the gold member's 39.10 for product 1, a 10 shipping
 * fee on delivery, and points at the rules' rate, 100 per yuan by default as 300 → 3.00 shows.
 * Results are checked on screen and on the server: the placed order's fields and the points left.
 * The other tests cover a rate that leaves a remainder, teardown with the remark sheet open, and
 * delivery refused without an address.
 */
package com.brinonor.android.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.AddAddressReq
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.home.backendData
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.UserService
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.AddressListActivity
import com.brinonor.android.view.ConfirmOrderActivity
import com.brinonor.android.view.OrderDetailActivity
import com.brinonor.android.view.PayActivity
import com.brinonor.android.view.ProductDetailActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Confirming an order (store, delivery, address, points, remark), paying, and the order's page. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {

    /**
     * Looks up the view through onScreen, so a view with the same id inside a list row is not
     * matched. It throws a null-pointer error when the screen has no such view.
     */
    private fun text(a: Activity, id: Int) = onScreen<TextView>(a.window.decorView, id)!!.text.toString()

    @Test
    fun confirmPayAndSeeTheOrderPaid() {
        shopSetUp("13900000003") // gold member with 500 points
        UserService.get.addAddress(AddAddressReq().apply {
            user_id = uid; name = "张三"; phone = "13800000000"; province = "浙江省"; city = "杭州市"; district = "西湖区"
            detail_address = "文三路1号"; door_no = "3幢"; isdefault = 1
        }).blockingFirst()
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("ProductId", 1)).setup().get()
        detail.findViewById<View>(R.id.buyNowTV).performClick()
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // Uses waitOn rather than waitUntil, so a time-out reports what the screen shows.
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥39.10" && text(confirm, R.id.pointTV) == "共500积分" }

        // Placing is refused before a store is picked. The toast is asserted without waiting, so
        // the check happens within the tap.
        confirm.findViewById<View>(R.id.buyNowTV).performClick()
        assertEquals("请先选择购买门店", toastText())
        confirm.findViewById<View>(R.id.chooseTypeLayout).performClick()
        shadowOf(confirm).receiveResult(shadowOf(confirm).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("StoreInfo", GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号")))
        assertEquals("西湖便利店", text(confirm, R.id.addressTV))

        // delivery: shipping below the free threshold, and the address from the list
        confirm.findViewById<View>(R.id.orderTypeLayout).performClick()
        // Delivery adds the fee: 39.10 + 10 = 49.10. The default address is filled in without
        // being picked.
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥49.10" }
        assertEquals("￥10", text(confirm, R.id.sendFee))
        assertEquals("浙江省杭州市西湖区文三路1号3幢", text(confirm, R.id.receiveAddressTV))
        confirm.findViewById<View>(R.id.addressLayout).performClick()
        val pick = shadowOf(confirm).nextStartedActivity
        // Opened with the pick intent, the list finishes with the tapped row as its result, and
        // that result is handed back to the confirm screen.
        val addresses = Robolectric.buildActivity(AddressListActivity::class.java, pick).setup().get()
        val list = addresses.findViewById<RecyclerView>(R.id.addressRV)
        waitUntil { rows(list).isNotEmpty() }
        rows(list)[0].performClick()
        assertTrue(addresses.isFinishing)
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, shadowOf(addresses).resultIntent)
        assertEquals("张三 13800000000", text(confirm, R.id.receiveAddressDetailTV))

        confirm.findViewById<EditText>(R.id.pointEV).setText("300")
        // 300 points at 100 per yuan take 3.00 off: 49.10 − 3.00 = 46.10. The price updates as
        // soon as the text is set, with no wait.
        assertEquals("￥46.10", text(confirm, R.id.priceTV))
        confirm.findViewById<View>(R.id.remarkLayout).performClick()
        // The remark sheet appears asynchronously, so this waits for its field before typing.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.remarkEV) != null }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.remarkEV).setText("放门口")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmTV).performClick()
        assertEquals("放门口", text(confirm, R.id.remarkTV))

        confirm.findViewById<View>(R.id.buyNowTV).performClick()
        // Placing asks for confirmation in a dialog naming the store that delivers.
        assertEquals("订单由[西湖便利店]配送", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tipTitleTV).text.toString())
        confirmDialog()
        waitOn(confirm) { shadowOf(confirm).peekNextStartedActivity() != null }
        val payIntent = shadowOf(confirm).nextStartedActivity
        assertEquals(PayActivity::class.java.name, payIntent.component?.className)
        val orderId = payIntent.getStringExtra("OrderId")!!
        val placed = order(orderId).data
        assertEquals(listOf("pending_pay", "300", "放门口", "3幢"),
            listOf(placed.order_status, "${placed.paid_jifen}", placed.comment, placed.shipping_door_no))
        // Placing the order has already taken the points: 500 − 300 = 200.
        assertEquals(200, MiscService.get.getUserInfo(uid, uid).blockingFirst().data.jifen)

        // Alipay can't pay here: the screen says so and shows the unpaid order
        val pay = Robolectric.buildActivity(PayActivity::class.java, payIntent).setup().get()
        pay.findViewById<View>(R.id.aliLayout).performClick()
        pay.findViewById<View>(R.id.payTV).performClick()
        // Alipay fails here, so the pay screen shows a failure toast and moves on to the order's
        // detail page.
        waitOn(pay) { shadowOf(pay).peekNextStartedActivity() != null }
        assertEquals("支付失败", toastText())
        val detailIntent = shadowOf(pay).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, detailIntent.component?.className)
        val unpaid = Robolectric.buildActivity(OrderDetailActivity::class.java, detailIntent).setup().get()
        waitUntil { shownTexts(unpaid.findViewById(R.id.topBar)).contains("待付款") }
        assertEquals("浙江省杭州市西湖区文三路1号3幢", text(unpaid, R.id.receiveAddressTV))
        // The detail page shows the points as money: 300 → 3.00.
        assertEquals("积分抵扣3.00元", text(unpaid, R.id.pointTV))
        assertEquals("去支付", text(unpaid, R.id.rightTV))

        // Once the server marks the order paid, a new detail screen built from the same intent
        // shows awaiting shipment and Alipay as the payment type.
        TestBackend.server.markPaid(orderId)
        val paid = Robolectric.buildActivity(OrderDetailActivity::class.java, detailIntent).setup().get()
        waitUntil { shownTexts(paid.findViewById(R.id.topBar)).contains("待发货") }
        assertEquals("支付宝", text(paid, R.id.payTypeTV))
    }

    @Test
    fun pointsAtARateThatDoesNotDivideEvenlyWithTheRemarkOpen() {
        shopSetUp("13900000003")
        // Sets the backend's points rate to 3. So 100 points are worth 100 / 3 = 33.33, and the
        // price becomes 39.10 − 33.33 = 5.77.
        backendData<MutableMap<String, Any?>>("rules")["rmb_jifen"] = 3L
        // Presetting the store skips the store picker.
        PreferenceUtil.store = GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号")
        val screen = Robolectric.buildActivity(ConfirmOrderActivity::class.java, Intent()
            .putParcelableArrayListExtra("Products", arrayListOf(OrderProduct(1, 1)))).setup()
        val confirm = screen.get()
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥39.10" && text(confirm, R.id.pointTV) == "共500积分" }
        confirm.findViewById<EditText>(R.id.pointEV).setText("100")
        assertEquals(listOf("积分抵扣¥33.33", "￥5.77"), listOf(text(confirm, R.id.bottomPointTV), text(confirm, R.id.priceTV)))
        confirm.findViewById<View>(R.id.orderTypeLayout).performClick()
        // orderTypeLayout toggles: the first tap adds the 10 fee (15.77) and the second removes it
        // (5.77).
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥15.77" }
        confirm.findViewById<View>(R.id.orderTypeLayout).performClick()
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥5.77" }

        // the remark sheet is still open when the order goes through and the screen goes away
        confirm.findViewById<View>(R.id.remarkLayout).performClick()
        // The order is placed while the remark sheet is still showing.
        confirm.findViewById<View>(R.id.buyNowTV).performClick()
        confirmDialog()
        waitOn(confirm) { shadowOf(confirm).peekNextStartedActivity() != null }
        // All 100 points go with the order, not an amount rounded to the 33.33 shown.
        assertEquals(100, order(shadowOf(confirm).nextStartedActivity.getStringExtra("OrderId")!!).data.paid_jifen)
        // Passes only if pausing, stopping, saving state and destroying the screen throw nothing
        // while the sheet is still up.
        screen.pause().stop().saveInstanceState(android.os.Bundle()).destroy()
    }

    @Test
    fun deliveryNeedsAnAddress() {
        shopSetUp("13900000003")
        // Product 3, for a member with no saved address.
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java, Intent()
            .putParcelableArrayListExtra("Products", arrayListOf(com.brinonor.android.bean.OrderProduct(3, 1)))).setup().get()
        confirm.findViewById<View>(R.id.chooseTypeLayout).performClick()
        shadowOf(confirm).receiveResult(shadowOf(confirm).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("StoreInfo", GetNearbyStoreListReturnInfo(store_id = 1, name = "西湖便利店", address = "文三路100号")))
        confirm.findViewById<View>(R.id.orderTypeLayout).performClick()
        waitOn(confirm) { text(confirm, R.id.priceTV) == "￥59.00" }
        // Delivery with no address shows the no-address hint, and placing is then refused.
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.noAddressTV).visibility)
        confirm.findViewById<View>(R.id.buyNowTV).performClick()
        assertEquals("请先选择配送地址", toastText())
        // No order was created on the server.
        assertEquals(0, com.brinonor.android.network.OrderService.get.getCustomerOrderPage(uid, "", page_start = 0).blockingFirst().data.size)
    }
}
