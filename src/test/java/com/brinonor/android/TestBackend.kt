package com.brinonor.android

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, one per JVM, and the settings that point the app at it; set before the app
 * first builds its Retrofit and OSS clients.
 */
object TestBackend {
    var server: BackendServer = BackendServer.start(0).also {
        System.setProperty("brinonor.api", it.apiUrl())
        System.setProperty("brinonor.agora", it.baseUrl())
        System.setProperty("brinonor.oss", it.baseUrl().trimEnd('/'))
    }

    /** Fresh seed data and a logged-out first launch. */
    fun reset() {
        server.reset()
        PreferenceUtil.userInfo = null
        PreferenceUtil.store = null
        PreferenceUtil.sysParam = null
        PreferenceUtil.isFirst = null
        PreferenceUtil.isAgree = null
        // PictureSelector drops a pick within 800 ms of the last one; each test starts as a fresh tap.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    /** Signs a seeded account in the way LoginActivity does and stores its user info. */
    fun login(phone: String, password: String = "123456"): UserInfo {
        val id = MiscService.get.login(LoginReq(phone, md5LowerCase(password))).blockingFirst().data.id
        val user = MiscService.get.getUserInfo(id, id).blockingFirst().data
        PreferenceUtil.userInfo = user
        return user
    }
}

/** Runs the main looper until [done] holds; requests answer on other threads. */
fun waitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts a person sees on a view tree. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays a view out at phone size so lists and pagers build their rows. */
fun <T : View> laidOut(v: T): T {
    shadowOf(Looper.getMainLooper()).idle()
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 1080, 6000)
    return v
}

/** The rows a list shows, in adapter order. */
fun rows(rv: RecyclerView): List<View> = laidOut(rv).let {
    (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { i -> rv.findViewHolderForAdapterPosition(i)?.itemView }
}
