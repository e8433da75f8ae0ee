/*
 * Drives LoginActivity and the profile's log-out button with Robolectric against the test backend.
 * Successful logins are judged by the stored PreferenceUtil.userInfo, the RtmManager connection
 * and the screen started next; refusals by the toast shown.
 */
package com.brinonor.android.account

import android.webkit.WebView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.click
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.shownTexts
import com.brinonor.android.toastText
import com.brinonor.android.view.ForgetPasswordActivity
import com.brinonor.android.view.LoginActivity
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.PrivacyActivity
import com.brinonor.android.view.RegisterActivity
import com.brinonor.android.view.UserInfoActivity
import com.brinonor.android.waitUntil
import io.agora.sdk.manager.RtmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Log in with phone and password, log out from the profile, and the links on the login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    /**
     * Fills phone and password and presses login; callers wait for or read the toast themselves.
     */
    private fun logIn(login: LoginActivity, phone: String, pwd: String) {
        login.type(R.id.loginEV, phone)
        login.type(R.id.pwdEV, pwd)
        login.click(R.id.loginTV)
    }

    @Test
    fun logInThenLogOutAndBackInReturnsToTheMainScreen() {
        val login = open(LoginActivity::class.java)
        logIn(login, "13900000003", "123456")
        waitUntil { login.isFinishing }
        assertEquals("讲师张", PreferenceUtil.userInfo?.nickname)
        assertTrue(RtmManager.instance().isConnected)
        // Opened on its own, a successful login only finishes and starts no screen.
        assertNull(shadowOf(login).nextStartedActivity)

        val profile = open(UserInfoActivity::class.java)
        profile.click(R.id.logOutTV)
        // Log-out clears the stored user and drops the RtmManager connection before returning,
        // since both are checked without waiting.
        assertNull(PreferenceUtil.userInfo)
        assertFalse(RtmManager.instance().isConnected)
        val again = open(LoginActivity::class.java, profile.next())
        logIn(again, "13900000003", "123456")
        waitUntil { again.isFinishing }
        // Reached through log-out, the login screen instead moves on to MainActivity.
        assertEquals(MainActivity::class.java.name, again.next().component?.className)
        assertEquals(3, PreferenceUtil.userInfo?.user_id)
    }

    @Test
    fun loginRefusesMissingShortAndWrongInput() {
        // An empty phone, a ten-digit phone and an empty password are caught on the screen with an
        // immediate toast; the wrong password and the unregistered phone come back from the
        // backend, so those toasts are awaited.
        val login = open(LoginActivity::class.java)
        login.click(R.id.loginTV)
        assertEquals("请输入手机号", toastText())
        logIn(login, "1390000000", "123456")
        assertEquals("请输入正确的手机号", toastText())
        logIn(login, "13900000003", "")
        assertEquals("请输入密码", toastText())
        logIn(login, "13900000003", "654321")
        waitUntil { toastText() == "密码错误" }
        logIn(login, "13900000009", "123456")
        waitUntil { toastText() == "该手机号未注册" }
        assertNull(PreferenceUtil.userInfo)
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginLinksOpenRegisterForgetPasswordAndTheServiceRules() {
        // The rules page loads sysParam.privacy_url, so the parameters are stored before the
        // screen opens.
        storeSysParam()
        val login = open(LoginActivity::class.java)
        login.click(R.id.forgetPwdTV)
        assertEquals(ForgetPasswordActivity::class.java.name, login.next().component?.className)
        login.click(R.id.serviceRuleTV)
        val rules = open(PrivacyActivity::class.java, login.next())
        assertTrue("用户协议" in shownTexts(rules.findViewById(R.id.topBar)))
        assertEquals(PreferenceUtil.sysParam?.privacy_url, shadowOf(rules.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        login.click(R.id.registerTV)
        assertEquals(RegisterActivity::class.java.name, login.next().component?.className)
        // The register link is the one after which the login screen is checked to be finishing.
        assertTrue(login.isFinishing)
    }
}
