/*
 * Drives the launch flow with Robolectric against the test backend: each test starts the splash,
 * waits through awaitStarted for the screen it opens and checks which one it is. The first-launch
 * path continues through the guide into MainActivity; the other two cover a returning user and a
 * backend that cannot be reached.
 */
package com.brinonor.android

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.view.GuideActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.SplashActivity
import com.brinonor.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: splash, then the guide on first launch, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() {
        // Fresh backend data and cleared preferences leave isFirst null, so each test begins as a
        // first launch unless it says otherwise.
        TestBackend.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Starts the splash and returns the screen it moves on to. */
    private fun splashLeadsTo(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = awaitStarted(splash)
        assertEquals(true, splash.isFinishing)
        return next
    }

    @Test
    fun firstLaunchGoesThroughTheGuideToTheMainScreen() {
        val guideIntent = splashLeadsTo()
        assertEquals(GuideActivity::class.java.name, guideIntent.component?.className)
        // The splash has fetched and stored the system parameters before moving on.
        assertNotNull(PreferenceUtil.sysParam?.company_name)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, guideIntent).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.guideVP)
        // The enter view takes clicks only once its page is built, so the lambda scans the pager's
        // children for an enterView with a listener and returns null until one exists.
        pager.currentItem = 2
        val enter = { (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.enterView) }
            .firstOrNull { it.hasOnClickListeners() } }
        waitUntil { enter() != null }
        enter()!!.performClick()
        val mainIntent = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        assertEquals(listOf("首页", "分类", "直播", "购物车", "我的"),
            shownTexts(main.findViewById(R.id.bottomLL)))
    }

    @Test
    fun laterLaunchGoesStraightToTheMainScreen() {
        // Marking the launch as not the first skips the guide.
        PreferenceUtil.isFirst = false
        assertEquals(MainActivity::class.java.name, splashLeadsTo().component?.className)
    }

    @Test
    fun splashMovesOnWithTheBackendDown() {
        // The server is one shared object whose URLs went into system properties once, so it is
        // restarted on the same port in finally to keep later tests pointed at it.
        val port = TestBackend.server.port()
        TestBackend.server.stop()
        try {
            // A failed fetch leaves sysParam null, yet the splash still leads to the guide.
            assertEquals(GuideActivity::class.java.name, splashLeadsTo().component?.className)
            assertNull(PreferenceUtil.sysParam)
        } finally {
            TestBackend.server = BackendServer.start(port)
        }
    }
}
