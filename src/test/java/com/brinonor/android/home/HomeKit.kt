package com.brinonor.android.home

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.StoreManager
import com.brinonor.android.network.MiscService
import com.brinonor.android.rows
import com.brinonor.android.shownTexts
import com.brinonor.android.view.HomeFragment
import com.brinonor.android.view.MainActivity
import com.brinonor.backend.BackendServer
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A fresh backend with the system parameters the splash fetches, location granted, [phone] signed in. */
fun homeSetUp(phone: String? = null) {
    // The backend is reset before login, so login runs against the fresh data.
    TestBackend.reset()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    // toastText reads the latest toast, so toasts from earlier tests are dropped.
    ShadowToast.reset()
    // orderType is global and a test switches it to 2; each test starts again from 1.
    StoreManager.orderType = 1
    // The splash screen isn't run, so the system parameters it would fetch are stored here. Home
    // reads them, e.g. the farm switch.
    PreferenceUtil.sysParam = MiscService.get.getSysParam("test", "1.8").blockingFirst().data
    if (phone != null) TestBackend.login(phone)
}

/** The main screen on its home tab and the home fragment's view. */
fun home(): Pair<MainActivity, HomeFragment> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // first throws if the main screen has no HomeFragment yet.
    return main to main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
}

/**
 * A successful fix from the AMap location service: the served jar can't locate here, so the fix
 * goes to the listeners the screen gave its client.
 */
fun locate(client: AMapLocationClient, city: String, lat: Double, lng: Double) {
    val manager = AMapLocationClient::class.java.getDeclaredField("b").apply { isAccessible = true }.get(client)
    val field = manager.javaClass.getDeclaredField("e").apply { isAccessible = true }
    // The screen adds its listeners after its client starts; a fix sent before that would reach no
    // one.
    waitUntil { (field.get(manager) as List<*>?)?.isNotEmpty() == true }
    val fix = AMapLocation("gps").apply { errorCode = 0; this.city = city; latitude = lat; longitude = lng }
    (field.get(manager) as List<*>).toList().forEach { (it as AMapLocationListener).onLocationChanged(fix) }
    // Runs the UI work the listeners posted before the caller makes its assertions.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first text of each row. */
fun rowNames(rv: RecyclerView): List<String> = rows(rv).map { shownTexts(it).first() }

/** Clicks [view] on [from] and builds the screen it starts. */
fun <T : Activity> open(from: Activity, view: View, cls: Class<T>, forResult: Boolean = false): T {
    view.performClick()
    // Peek waits without taking the intent, so the started screen is consumed only once, below.
    // Result starts are kept in a separate queue from plain starts.
    waitUntil { (if (forResult) shadowOf(from).peekNextStartedActivityForResult() else shadowOf(from).peekNextStartedActivity()) != null }
    val intent = if (forResult) shadowOf(from).nextStartedActivityForResult.intent else shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component?.className)
    // The started screen is built from the exact intent it was given, extras included.
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Hands the result [child] finished with back to [parent], which started it for a result. */
fun giveBack(parent: Activity, child: Activity) {
    // The child must already have finished, with its result set.
    assertEquals(true, child.isFinishing)
    // Robolectric doesn't route results by itself, so the child's result goes to the parent's
    // onActivityResult here.
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The list of stores on the store picker. */
fun storeList(a: Activity): RecyclerView = a.findViewById(R.id.searchResultRV)

/** A field of the stand-in's live data (a table such as "stores", or "rules"), for data no API call makes. */
@Suppress("UNCHECKED_CAST")
fun <T> backendData(name: String): T {
    val shop = BackendServer::class.java.getDeclaredField("shop").apply { isAccessible = true }.get(TestBackend.server)
    // The cast is unchecked; a wrong T fails only where the value is used.
    return shop.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(shop) as T
}
