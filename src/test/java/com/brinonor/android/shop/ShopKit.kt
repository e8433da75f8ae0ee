package com.brinonor.android.shop

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.OrderSubmitReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.StoreManager
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.toastText
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A fresh backend, the permissions the shop screens ask for, and [phone] signed in. */
fun shopSetUp(phone: String?) {
    // Each test starts from the backend's seeded data.
    TestBackend.reset()
    // Granted up front, so screens that ask at run time go on without a prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // Clears toasts from earlier tests, so toast waits can't match a stale one.
    ShadowToast.reset()
    // StoreManager keeps its order type across tests, so it is set back each time.
    StoreManager.orderType = 1
    if (phone != null) TestBackend.login(phone)
}

/**
 * Throws when nobody is signed in.
 */
val uid: Int get() = PreferenceUtil.userInfo!!.user_id

/** Taps the confirm button of the dialog on top. */
fun confirmDialog() { ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitTV).performClick() }

/**
 * Keyed by product id. If the same id appears twice, the last line wins.
 */
fun cartCounts(): Map<Int, Int> = UserService.get.getCustomerCartList(uid).blockingFirst().data.associate { it.product_id to it.count }

/** A pickup order at store 1 placed the way ConfirmOrderActivity places it. */
fun placeOrder(vararg products: OrderProduct): String =
    OrderService.get.orderSubmit(OrderSubmitReq(uid, 1, 1, arrayListOf(*products), 0, "", 0, 0)).blockingFirst().data.order_id

fun order(id: String) = OrderService.get.getCustomerOrder(id).blockingFirst()

/** [waitUntil], telling on a time-out what the screen shows. */
fun waitOn(a: android.app.Activity, done: () -> Boolean) {
    // A time-out from waitUntil becomes a test failure that lists the screen's texts and the last
    // toast.
    try { com.brinonor.android.waitUntil(done = done) } catch (e: IllegalStateException) {
        throw AssertionError("timed out; shown: " + com.brinonor.android.shownTexts(a.window.decorView) + " toast: " + toastText())
    }
}

/** The view with [id] on the screen itself, not in one of its lists' rows. */
fun <T : View> onScreen(v: View, id: Int): T? {
    // Depth first, the view itself before its children. The first match wins.
    @Suppress("UNCHECKED_CAST") if (v.id == id) return v as T
    // Does not descend into RecyclerViews.
    if (v is android.view.ViewGroup && v !is RecyclerView) for (i in 0 until v.childCount) onScreen<T>(v.getChildAt(i), id)?.let { return it }
    return null
}
