/*
 * Drives the Mine tab of MainActivity, signed in as the 13900000003 account, against the test
 * backend. One test clicks every entry and checks the screen each starts; one checks the policy,
 * about and customer service pages; one runs the update check from the offer dialog through the
 * install permission screen to the install intent, then repeats it once the installed version
 * matches.
 */
package com.brinonor.android.account

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.click
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.shownTexts
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.AboutActivity
import com.brinonor.android.view.AddressListActivity
import com.brinonor.android.view.AndroidOPermissionActivity
import com.brinonor.android.view.BalanceListActivity
import com.brinonor.android.view.CustomerServiceActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.MyClassActivity
import com.brinonor.android.view.MyOrderActivity
import com.brinonor.android.view.PrivacyActivity
import com.brinonor.android.view.SpeakerCenterActivity
import com.brinonor.android.view.TobeAgentActivity
import com.brinonor.android.view.UserInfoActivity
import com.brinonor.android.view.VipLevelActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.provider.Settings

/** The Mine tab: its header, the screens it opens, and the update check it asks the main screen for. */
@RunWith(RobolectricTestRunner::class)
class MineTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
        // The policy pages read their URLs from the stored system parameters, so these are stored
        // before any screen opens.
        storeSysParam()
        TestBackend.login("13900000003")
    }

    /**
     * Position 4 opens MainActivity on the Mine tab, the fifth of the bottom bar's five entries.
     */
    private fun mine() = open(MainActivity::class.java, Intent().putExtra("Position", 4))

    @Test
    fun mineShowsTheProfileAndOpensEachEntry() {
        val main = mine()
        waitUntil { main.text(R.id.nickNameTV) == "讲师张" }
        // For this account the live and class entries show, while the agent and store entries stay
        // hidden.
        for ((id, shown) in listOf(R.id.liveLayout to true, R.id.classLayout to true, R.id.agentLayout to false, R.id.storeLayout to false))
            assertEquals(shown, main.findViewById<View>(id).visibility == View.VISIBLE)
        val entries = listOf(R.id.vipLevelIV to VipLevelActivity::class.java, R.id.orderLayout to MyOrderActivity::class.java,
            R.id.liveLayout to SpeakerCenterActivity::class.java, R.id.headLayout to UserInfoActivity::class.java,
            R.id.addressLayout to AddressListActivity::class.java, R.id.pointLayout to BalanceListActivity::class.java,
            R.id.classLayout to MyClassActivity::class.java, R.id.toBeAgentLayout to TobeAgentActivity::class.java,
            R.id.customerServiceLayout to CustomerServiceActivity::class.java, R.id.aboutLayout to AboutActivity::class.java)
        // next() consumes each started intent, so every click is matched only against the screen
        // it started.
        for ((id, screen) in entries) {
            main.click(id)
            assertEquals(screen.name, main.next().component?.className)
        }
    }

    @Test
    fun aboutCustomerServiceAndThePolicyPagesShowTheSystemParameters() {
        val main = mine()
        val sys = PreferenceUtil.sysParam!!
        // Both policy rows open PrivacyActivity; they differ in title and in which system
        // parameter URL the WebView loads.
        for ((id, title, url) in listOf(Triple(R.id.serviceRuleLayout, "用户协议", sys.privacy_url), Triple(R.id.privacyLayout, "隐私政策", sys.yinsi_url))) {
            main.click(id)
            val page = open(PrivacyActivity::class.java, main.next())
            assertTrue(title in shownTexts(page.findViewById(R.id.topBar)))
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        main.click(R.id.aboutLayout)
        assertEquals("Brinonor", open(AboutActivity::class.java, main.next()).text(R.id.companyNameTV))
        main.click(R.id.customerServiceLayout)
        val service = open(CustomerServiceActivity::class.java, main.next())
        // The contact details arrive from the backend after the screen opens, so the first one is
        // awaited before the rest are read.
        waitUntil { service.text(R.id.beforePhone) == "400-000-0002" }
        assertEquals(listOf("400-000-0001", "service@brinonor.example"), listOf(service.text(R.id.afterPhone), service.text(R.id.email)))
    }

    @Test
    fun checkForUpdateDownloadsTheNewVersionAndInstallsIt() {
        val main = mine()
        // The check goes out on the app-wide bus, which this main screen joins off the main thread and
        // main screens of earlier tests still hear: tap until this screen's own offer shows.
        val offer = { ShadowDialog.getShownDialogs().lastOrNull { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.contains(main) } }
        // offer() keeps only shown dialogs whose context chain, unwrapped through ContextWrapper
        // base contexts, reaches this activity. Each outer attempt taps and gives the offer 2
        // seconds; runCatching turns that inner timeout into false, so the outer wait taps again
        // until its own 30 seconds run out.
        waitUntil { main.click(R.id.checkUpdateLayout); runCatching { waitUntil(2_000) { offer() != null } }.isSuccess }
        val dialog = offer()!!
        assertTrue(dialog.findViewById<TextView>(R.id.confirmContent).text.startsWith("发现新版本 1.8"))
        assertEquals("升级", dialog.findViewById<TextView>(R.id.submitTV).text.toString())
        dialog.findViewById<View>(R.id.submitTV).performClick()
        // The wait ends on either a started screen or the failure toast, so a failed download is
        // caught without running out the full timeout.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null || toastText() == "下载失败" }
        assertNotEquals("下载失败", toastText())
        val ask = open(AndroidOPermissionActivity::class.java, main.next())
        // Installs from the app are off: the screen offers the settings, where they are allowed before going back.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings screen is started for a result with the unknown-sources action; the test
        // then allows installs and answers RESULT_CANCELED, as coming back from settings would,
        // and still expects the install to follow.
        val settings = shadowOf(ask).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        shadowOf(ask).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // The install request comes from the main screen as a VIEW intent for an APK whose content
        // URI must read back nonempty bytes.
        val install = main.next()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = RuntimeEnvironment.getApplication().contentResolver.openInputStream(install.data!!)!!.readBytes()
        assertTrue(apk.isNotEmpty())

        val app = RuntimeEnvironment.getApplication()
        // With the installed version set to the offered 1.8, the same check must report that the
        // app is up to date.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.8"
        main.click(R.id.checkUpdateLayout)
        waitUntil { toastText() == "已是最新版本" }
    }
}
