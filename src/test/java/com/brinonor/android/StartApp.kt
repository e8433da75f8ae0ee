package com.brinonor.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.brinonor.android.view.GuideActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test): Robolectric hosts the app from its manifest against the
 * backend stand-in, and each screen reached is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestBackend.reset()
        println("backend stand-in at ${TestBackend.server.baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screens = 0
        // At most six screens are visited, so screens that start each other cannot loop forever.
        // The walk stops at the first screen that starts nothing.
        while (intent != null && screens++ < 6) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            // The guide only moves on from its last page.
            if (activity is GuideActivity) {
                // The person swipes to the last guide page and taps it.
                val pager = activity.findViewById<ViewPager>(R.id.guideVP)
                pager.currentItem = pager.adapter!!.count - 1
                // Pages are built on the looper, so this waits until a page has an enter view with
                // a click listener.
                waitUntil { enterView(pager) != null }
                println("== ${screen.simpleName}: page ${pager.currentItem + 1} of ${pager.adapter!!.count}")
                enterView(pager)!!.performClick()
            }
            // A screen that moves on by itself does so within a few seconds; the rest wait for the person.
            runCatching { waitUntil(3_000) { shadowOf(activity).peekNextStartedActivity() != null } }
            println("== ${screen.simpleName}: ${shownTexts(activity.window.decorView)}")
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /**
     * Only an enter view with a click listener counts.
     */
    private fun enterView(pager: ViewPager): View? =
        (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.enterView) }
            .firstOrNull { it.hasOnClickListeners() }
}
