package com.brinonor.android.global

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.brinonor.android.App
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.relex.circleindicator.CircleIndicator
import java.security.MessageDigest

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Shows a short toast; callable from any thread. */
fun toast(msg: String?) {
    mainHandler.post { Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show() }
}

@JvmName("toastReceiver")
fun String?.toast() = toast(this)

fun logE(msg: Any?) {
    Log.e("BrinoNor", msg.toString())
}

fun String.logE() = logE(this as Any?)

/** Requests run on io and answer on main; the subscription is disposed when the owner is destroyed. */
fun <T> Observable<T>.bindThreadAndLifeCycle(owner: LifecycleOwner): Observable<T> =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { disposable ->
            val observe = Runnable {
                owner.lifecycle.addObserver(object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            disposable.dispose()
                            source.lifecycle.removeObserver(this)
                        }
                    }
                })
            }
            // Some screens subscribe from a worker thread; the lifecycle takes observers on the main thread only.
            if (Looper.myLooper() == Looper.getMainLooper()) observe.run() else mainHandler.post(observe)
        }

@JvmName("bindThreadAndLifeCycleOf")
fun <T> bindThreadAndLifeCycle(obs: Observable<T>, owner: LifecycleOwner): Observable<T> =
    obs.bindThreadAndLifeCycle(owner)

fun dp(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

fun md5LowerCase(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("md5LowerCaseReceiver")
fun String.md5LowerCase(): String = md5LowerCase(this)

/** Dims the window behind a popup: 1f is no dimming. */
fun setBackAlpha(activity: Activity, alpha: Float) {
    val params = activity.window.attributes
    params.alpha = alpha
    activity.window.attributes = params
}

@JvmName("setBackAlphaReceiver")
fun Activity.setBackAlpha(alpha: Float) = setBackAlpha(this, alpha)

/** One dot per page of [count]; a looping pager's page n lights dot n % count. */
fun CircleIndicator.setViewPager(pager: ViewPager, count: Int) {
    createIndicators(count, 0)
    pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = animatePageSelected(position % count)
    })
}
