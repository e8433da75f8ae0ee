package com.brinonor.android.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.AddAddressReq
import com.brinonor.android.bean.CheckOrderReq
import com.brinonor.android.bean.LoginReq
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.OrderSubmitReq
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.StoreCenterActivity
import com.brinonor.android.startedForResult
import com.brinonor.android.waitUntil
import com.brinonor.backend.BackendServer
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Fresh seed, the permissions the store screens ask for, and [phone] signed in. */
fun signIn(phone: String) {
    // Reset comes before login so every test starts from the same seed.
    TestBackend.reset()
    // Granted up front so no screen stops at a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
    TestBackend.login(phone)
}

/** The "我的" tab, where the store, agent and apply entries are. */
/** The store center, opened from the Mine tab, once it shows the store. */
fun center(): StoreCenterActivity {
    val main = mine()
    val c = open(main, main.findViewById(R.id.storeLayout), StoreCenterActivity::class.java)
    // A filled-in address marks the centre as loaded.
    waitUntil { c.findViewById<TextView>(R.id.storeAddressTV).text.isNotEmpty() }
    return c
}

/**
 * Position 4 selects the Mine tab.
 */
fun mine(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("Position", 4)).setup().get()

/** Clicks [view] and builds the screen [from] starts for it. */
fun <T : Activity> open(from: Activity, view: View, cls: Class<T>): T {
    view.performClick()
    val next = shadowOf(from).nextStartedActivity
    // Checking the class makes a wrong entry fail here rather than somewhere later.
    assertEquals(cls.name, next.component?.className)
    return Robolectric.buildActivity(cls, next).setup().get()
}

/** Runs the screen [parent] started for a result through [use] and hands its result back. */
fun <T : Activity> child(parent: Activity, cls: Class<T>, use: (T) -> Unit = {}): T {
    // Takes the oldest pending start-for-result, so children must be handled in the order they
    // were started.
    val started = shadowOf(parent).nextStartedActivityForResult
    assertEquals(cls.name, started.intent.component?.className)
    val c = Robolectric.buildActivity(cls, started.intent).setup().get()
    use(c)
    // The child must finish by itself; only then are its result code and data delivered to the
    // parent.
    waitUntil { c.isFinishing }
    shadowOf(parent).receiveResult(started.intent, shadowOf(c).resultCode, shadowOf(c).resultIntent)
    return c
}

/** Picks a real image in the PictureSelector the screen opens, as PictureSelector hands it back; [gone]: the file is gone before the upload reads it. */
fun pickPicture(screen: Activity, gone: Boolean = false) {
    val file = File.createTempFile("pick", ".png")
    // A real 8x8 PNG, whose width the tests check after upload.
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
    if (gone) file.delete()
    // The compressed path equals the path, so the file is found whichever path the screen reads.
    val media = LocalMedia().apply { path = file.path; compressPath = file.path; isCompressed = true; mimeType = "image/png" }
    // Asserts the screen launched the picker with its choose request code.
    val started = startedForResult(screen, PictureConfig.CHOOSE_REQUEST)
    shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
}

/** Pulls each layout down while the backend is down, waits until its refresh header is gone, then brings the backend back fresh. */
fun refreshOffline(vararg layouts: SmartRefreshLayout) {
    // The port is kept so the restarted server answers at the address the client already uses.
    val port = TestBackend.server.port()
    TestBackend.server.stop()
    try {
        for (layout in layouts) {
            val t = SystemClock.uptimeMillis()
            // Down at y=100 and up at y=500: a 400 px pull that starts a refresh.
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f))
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
            val header = (0 until layout.childCount).map(layout::getChildAt).single { it is ClassicsHeader }
            assertEquals(View.VISIBLE, header.visibility)
            // The header goes GONE once the failed refresh has ended.
            waitUntil { header.visibility == View.GONE }
        }
    } finally {
        // In finally so a failed assertion still leaves a backend for the next test.
        TestBackend.server = BackendServer.start(port)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun toastShown(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

fun tap(view: View, x: Float, y: Float) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    // Up 10 ms after down at the same point, so it reads as a tap.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
}

/** Paid orders of the seeded customer 13900000003 at store 1: type 1 pick-up, 2 delivery to a new address. */
fun paidOrders(n: Int, type: Int, comment: String = ""): List<String> {
    // The customer logs in directly, apart from whoever is signed in to the app.
    val uid = MiscService.get.login(LoginReq("13900000003", md5LowerCase("123456"))).blockingFirst().data.id
    // Pick-up orders carry address 0; delivery orders get a newly added address.
    val address = if (type == 1) 0 else UserService.get.addAddress(AddAddressReq().apply {
        user_id = uid; name = "王五"; phone = "13911112222"; province = "浙江省"; city = "杭州市"; district = "西湖区"
        detail_address = "文三路1号"; door_no = "3幢"; isdefault = 1 }).blockingFirst().data.id
    return (1..n).map {
        val id = OrderService.get.orderSubmit(OrderSubmitReq(uid, 1, type, arrayListOf(OrderProduct(1, 2)), 0, comment, address, 0))
            .blockingFirst().data.order_id
        // Marked paid on the server, skipping the payment flow.
        TestBackend.server.markPaid(id)
        id
    }
}

/** Pick-up orders handed over with the customer's code, each paying the agent its commission. */
fun completedPickUps(n: Int) = paidOrders(n, 1).forEach {
    // check stops the test with an exception if any hand-over is rejected.
    check(OrderService.get.checkOrder(CheckOrderReq(1, it, order(it).check_code)).blockingFirst().isSuccess())
}

fun order(id: String) = OrderService.get.getCustomerOrder(id).blockingFirst().data
fun storeDetail(id: Int) = UserService.get.getStoreDetail(id).blockingFirst().data
