package com.brinonor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.bean.LoginReq
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.network.MiscService
import com.brinonor.backend.BackendServer
import com.luck.picture.lib.tools.DoubleUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/**
 * The backend stand-in, one per JVM, and the settings that point the app at it; set before the app
 * first builds its Retrofit and OSS clients.
 */
object TestBackend {
    /**
     * Port 0 lets the system pick a free port. Replacing server later does not update these
     * properties.
     */
    var server: BackendServer = BackendServer.start(0).also {
        System.setProperty("brinonor.api", it.apiUrl())
        System.setProperty("brinonor.agora", it.baseUrl())
        // Unlike the other two URLs, the OSS address carries no trailing slash.
        System.setProperty("brinonor.oss", it.baseUrl().trimEnd('/'))
    }

    /** Fresh seed data and a logged-out first launch. */
    fun reset() {
        server.reset()
        PreferenceUtil.userInfo = null
        PreferenceUtil.store = null
        PreferenceUtil.sysParam = null
        // Null, not false: this is the state the splash treats as a first launch.
        PreferenceUtil.isFirst = null
        PreferenceUtil.isAgree = null
        // Cleared so that a pick in this test is not dropped as following one made in an earlier
        // test.
        clearPickerGuard()
    }

    /** Signs a seeded account in the way LoginActivity does and stores its user info. */
    fun login(phone: String, password: String = "123456"): UserInfo {
        // Login answers with an id only, so the full user info takes a second request.
        val id = MiscService.get.login(LoginReq(phone, md5LowerCase(password))).blockingFirst().data.id
        val user = MiscService.get.getUserInfo(id, id).blockingFirst().data
        PreferenceUtil.userInfo = user
        return user
    }
}

/** PictureSelector drops an opening within 800 ms of the last one; after this the next one counts as a fresh tap. */
fun clearPickerGuard() =
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)

/** Runs the main looper until [done] holds; requests answer on other threads. */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Fails instead of hanging. done() is always tried before the first timeout check.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives answers from other threads time to arrive, so the loop does not spin on
        // idle alone.
        Thread.sleep(10)
    }
    // A last idle runs whatever the step that made done() true posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts a person sees on a view tree. */
fun shownTexts(view: View): List<String> = when {
    // A view that is not visible hides the texts of its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays a view out at phone size so lists and pagers build their rows. */
fun <T : View> laidOut(v: T): T {
    shadowOf(Looper.getMainLooper()).idle()
    // The height of 6000 px is far taller than a screen, so lists build rows well below the fold.
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 1080, 6000)
    return v
}

/** The rows a list shows, in adapter order. */
fun rows(rv: RecyclerView): List<View> = laidOut(rv).let {
    (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { i -> rv.findViewHolderForAdapterPosition(i)?.itemView }
}

/** The latest toast, once the main looper has run. */
fun toastText(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Waits until [a] has started a screen and takes its intent. */
fun awaitStarted(a: Activity, timeoutMs: Long = 30_000): Intent {
    waitUntil(timeoutMs) { shadowOf(a).peekNextStartedActivity() != null }
    return shadowOf(a).nextStartedActivity
}

/** Waits until [activity] has asked for a result under [code] and takes that request. */
fun startedForResult(activity: Activity, code: Int): ShadowActivity.IntentForResult {
    var started: ShadowActivity.IntentForResult? = null
    waitUntil {
        // Each pass drains the queue of result requests. Requests under another code are
        // discarded, not kept.
        started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode == code }
        started != null
    }
    return started!!
}

/** Row [i] of a list, laid out tall enough to show every row. */
fun row(rv: RecyclerView, i: Int): View {
    // AT_MOST with a cap of 50000 px lets the list take its full content height, so row i is built
    // wherever it is.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.AT_MOST))
    rv.layout(0, 0, 1080, rv.measuredHeight)
    return rv.findViewHolderForAdapterPosition(i)!!.itemView
}

/** A pull-up drag at the end of the list. */
fun pullUp(layout: SmartRefreshLayout) {
    val rv = layout.getChildAt(0) as RecyclerView
    // The list is laid out first, so the drag has rows to act on.
    row(rv, 0)
    val t = SystemClock.uptimeMillis()
    // Down at y 500, then up to y 100: a 400 px upward drag, with every event stamped with the
    // same time.
    for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
}
