/*
 * Robolectric tests of the store owner's order screens. Each test seeds paid orders through
 * paidOrders, opens the order list from the store centre, and acts on a row or on its detail
 * screen. Dialogs are found through ShadowDialog, or through the fragment manager for the
 * InputSend dialog. Each outcome is checked on screen and in the backend order read back with
 * order(id). detail returns the activity controller, so a test can recreate the detail screen in
 * the middle of a flow.
 */
package com.brinonor.android.store

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.row
import com.brinonor.android.view.ExpressActivity
import com.brinonor.android.view.StoreCenterActivity
import com.brinonor.android.view.StoreOrderActivity
import com.brinonor.android.view.StoreOrderDetailActivity
import com.brinonor.android.view.widget.InputSendDialog
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The store's orders: the list, checking a pick-up code, shipping and handing over deliveries. */
@RunWith(RobolectricTestRunner::class)
class StoreOrderTest {

    @Before
    fun setUp() = signIn("13900000002")

    private fun orders(): StoreOrderActivity {
        val c = center()
        val list = open(c, c.findViewById(R.id.storeOrderLayout), StoreOrderActivity::class.java)
        // Returns only once at least one order row is shown, so row 0 can be read right away.
        waitUntil { list.findViewById<RecyclerView>(R.id.orderRV).adapter!!.itemCount > 0 }
        return list
    }

    /**
     * Finds the TextView with the given id inside row i of the order list.
     */
    private fun rowText(list: Activity, i: Int, id: Int) =
        row(list.findViewById(R.id.orderRV), i).findViewById<TextView>(id)

    private fun title(a: Activity) = a.findViewById<View>(R.id.topBar).findViewById<TextView>(R.id.titleTV).text.toString()

    private fun detail(list: StoreOrderActivity, i: Int): ActivityController<StoreOrderDetailActivity> {
        row(list.findViewById(R.id.orderRV), i).performClick()
        val c = Robolectric.buildActivity(StoreOrderDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        // The pay price gets its currency prefix only once the order has loaded, so this wait
        // means the detail screen is filled.
        waitUntil { c.get().findViewById<TextView>(R.id.payPriceTV).text.startsWith("￥") }
        return c
    }

    @Test
    fun ownerChecksAPickUpOrderWithTheCustomersCode() {
        val id = paidOrders(1, 1).single()
        val list = orders()
        assertEquals("待核销", rowText(list, 0, R.id.orderStatusTV).text.toString())
        // On a pick-up row, the right-hand button opens the dialog for entering the check code.
        rowText(list, 0, R.id.rightTV).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Chooses a code that is always wrong: 000000, or 111111 if 000000 happens to be the real
        // code.
        dialog.findViewById<EditText>(R.id.codeEV).setText("000000".takeIf { it != order(id).check_code } ?: "111111")
        dialog.findViewById<View>(R.id.submitTV).performClick()
        toastShown("核销码错误")
        // A wrong code leaves the order unchanged in the backend.
        assertEquals("pending_send", order(id).order_status)

        rowText(list, 0, R.id.rightTV).performClick()
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.codeEV).setText(order(id).check_code)
            findViewById<View>(R.id.submitTV).performClick()
        }
        toastShown("核销成功")
        waitUntil { rowText(list, 0, R.id.orderStatusTV).text.toString() == "已核销" }
        assertEquals("complete", order(id).order_status)
    }

    @Test
    fun ownerShipsADeliveryByExpress() {
        val id = paidOrders(1, 2, "放门口").single()
        val list = orders()
        assertEquals("待发货", rowText(list, 0, R.id.orderStatusTV).text.toString())
        val c = detail(list, 0)
        var d = c.get()
        assertEquals("待发货", title(d))
        assertEquals("放门口", d.findViewById<TextView>(R.id.remarkTV).text.toString())
        // The delivery address shows province, city, district, street and door number joined with
        // no separators.
        assertEquals("浙江省杭州市西湖区文三路1号3幢", d.findViewById<TextView>(R.id.receiveAddressTV).text.toString())

        // a rotation with the send dialog up rebuilds the screen and the dialog for the same order
        d.findViewById<View>(R.id.sendTV).performClick()
        // Idling lets the dialog fragment's commit run before recreate, so there is a fragment to
        // restore.
        idleFor(10)
        d = c.recreate().get()
        val restored = d.supportFragmentManager.findFragmentByTag("InputSend") as InputSendDialog
        // The restored dialog keeps the order id, so sending after a rotation still targets the
        // same order.
        assertEquals(id, restored.orderId)
        restored.requireView().findViewById<View>(R.id.cancelTV).performClick()
        // Cancelling the restored dialog leaves the recreated detail screen loaded.
        waitUntil { d.findViewById<TextView>(R.id.payPriceTV).text.startsWith("￥") }

        d.findViewById<View>(R.id.sendTV).performClick()
        idleFor(10)
        val send = d.supportFragmentManager.findFragmentByTag("InputSend") as InputSendDialog
        val spinner = send.requireView().findViewById<Spinner>(R.id.spinner)
        // The three express companies arrive asynchronously, so the adapter is awaited before any
        // submit.
        waitUntil { spinner.adapter?.count == 3 }
        // Submitting with no tracking number is rejected before any company check.
        send.requireView().findViewById<View>(R.id.submitTV).performClick()
        toastShown("请输入快递单号")
        spinner.setSelection(1, false)
        // The spinner only reports a new selection to its listener after it is laid out, so it is
        // measured and laid out at a fixed size, then the looper is idled.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        spinner.layout(0, 0, 600, 100)
        idleFor(100)
        send.requireView().findViewById<EditText>(R.id.sendNumEV).setText("ZT123456")
        send.requireView().findViewById<View>(R.id.submitTV).performClick()
        waitUntil { title(d) == "待收货" }
        assertEquals("中通快递", order(id).express_company)
        // send_type 2 records an express shipment.
        assertEquals(2, order(id).send_type)

        d.finish()
        // a search (Enter) reloads the list
        list.findViewById<View>(R.id.searchEV).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil { rowText(list, 0, R.id.orderStatusTV).text.toString() == "待收货" }
        // On a shipped row, the left-hand button opens ExpressActivity with the order's tracking
        // URL.
        rowText(list, 0, R.id.leftTV).performClick()
        val express = shadowOf(list).nextStartedActivity
        assertEquals(ExpressActivity::class.java.name, express.component?.className)
        assertEquals(order(id).express_url, express.getStringExtra("ExpressUrl"))
    }

    @Test
    fun ownerHandsOverOnceThenDeliversToTheDoor() {
        val id = paidOrders(1, 2).single()
        val d = detail(orders(), 0).get()
        d.findViewById<View>(R.id.sendCompanyTV).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitTV).performClick()
        toastShown("移交成功")
        // A handover sets is_change_to_company to 1, and a second handover of the same order is
        // refused.
        assertEquals(1, order(id).is_change_to_company)
        d.findViewById<View>(R.id.sendCompanyTV).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitTV).performClick()
        toastShown("订单当前不能移交")

        d.findViewById<View>(R.id.sendDoorTV).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitTV).performClick()
        waitUntil { title(d) == "待收货" }
        // Door delivery records send_type 1, and the bottom action bar is then hidden.
        assertEquals(1, order(id).send_type)
        assertTrue(d.findViewById<View>(R.id.bottomLayout).visibility == View.GONE)
    }
}
