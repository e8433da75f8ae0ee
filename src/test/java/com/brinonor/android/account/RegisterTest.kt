/*
 * Drives the registration and WeChat sign-in screens under Robolectric against TestBackend, then
 * checks what reaches PreferenceUtil and the server. Each test starts from a reset backend with
 * permissions granted, opens RegisterActivity from the login screen, and walks one flow: SMS-code
 * registration, the refusals in the order the screen reports them, or WeChat authorisation
 * followed by phone binding on BindInfoActivity. The WeChat tests install a test account on
 * UMShareAPI, and tearDown removes it, so a later test starts with no authorised account.
 */
package com.brinonor.android.account

import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.awaitStarted
import com.brinonor.android.bean.WeChatUserInfo
import com.brinonor.android.click
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.BindInfoActivity
import com.brinonor.android.view.RegisterActivity
import com.brinonor.android.view.UserInfoActivity
import com.brinonor.android.waitUntil
import com.umeng.socialize.UMShareAPI
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import android.os.Looper

/** Register with an SMS code, and WeChat sign-in binding a phone account. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Before
    fun setUp() {
        // The reset frees phones registered by an earlier test, such as 13900000009 and
        // 13900000008. The refusal test still needs 13900000001 to be taken afterwards.
        TestBackend.reset()
        grantAll()
    }

    @After
    fun tearDown() = UMShareAPI.setTestAccount(null)

    /**
     * Reaches the register screen through the login screen's registerTV, as a user would.
     */
    private fun openRegister() = fromLogin(R.id.registerTV, RegisterActivity::class.java)

    @Test
    fun registerWithTheSmsCodeSignsTheNewUserIn() {
        val register = openRegister()
        val code = register.requestSmsCode("13900000009")
        // While the countdown runs, getCode is disabled and its label ends in a seconds suffix.
        assertFalse(register.findViewById<android.view.View>(R.id.getCode).isEnabled)
        assertTrue(register.text(R.id.getCode).endsWith("s"))
        // Advancing the main looper's clock by 61 seconds must finish the countdown, which
        // restores the original label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", register.text(R.id.getCode))
        assertTrue(register.findViewById<android.view.View>(R.id.getCode).isEnabled)

        // Six characters is the shortest password accepted, since the five-character one in the
        // next test is refused.
        register.type(R.id.pwdEV, "abcdef")
        register.type(R.id.codeEV, code)
        register.click(R.id.registerTV)
        // The screen finishing is the success signal. The stored user is then matched against a
        // server login with the same password, which proves the password reached the server.
        waitUntil { register.isFinishing }
        assertEquals("13900000009", PreferenceUtil.userInfo?.loginname)
        assertEquals(PreferenceUtil.userInfo?.user_id, TestBackend.login("13900000009", "abcdef").user_id)
    }

    @Test
    fun registerRefusesShortPasswordMissingOrWrongCodeAndATakenPhone() {
        val register = openRegister()
        register.type(R.id.loginEV, "13900000009")
        register.type(R.id.pwdEV, "12345")
        // The first two refusals are asserted straight after the click, without waiting, so they
        // are decided on the screen. The later ones wait for a server reply.
        register.click(R.id.registerTV)
        assertEquals("密码不得少于6位", toastText())
        register.type(R.id.pwdEV, "123456")
        register.click(R.id.registerTV)
        assertEquals("请输入短信验证码", toastText())
        register.click(R.id.noCodeTV)
        waitUntil { toastText() == "注意接听来电" }
        // The code "x" is deliberately wrong. It stays in the field for the taken-phone check
        // below.
        register.type(R.id.codeEV, "x")
        register.click(R.id.registerTV)
        waitUntil { toastText() == "验证码错误" }
        // Only the phone changes while the wrong code stays, so the taken-phone message must win
        // over the wrong-code one.
        register.type(R.id.loginEV, "13900000001")
        register.click(R.id.registerTV)
        waitUntil { toastText() == "该手机号已注册" }
        // None of the refusals may close the screen.
        assertFalse(register.isFinishing)
    }

    @Test
    fun weChatSignInBindsAPhoneAndCopiesNameSexAndAvatar() {
        val register = openRegister()
        // No test account is installed yet, so authorisation fails.
        register.click(R.id.loginByWeChatIV)
        waitUntil { ShadowToast.showedToast("授权失败") }

        // The avatar is served by TestBackend itself, so its bytes can be compared with the
        // re-hosted copy afterwards.
        val icon = TestBackend.server.baseUrl() + "media-bucket/seed/wechat.png"
        // The gender given here ends up as sex 1 on the server user.
        UMShareAPI.setTestAccount(mapOf("uid" to "wx1", "name" to "微信小明", "gender" to "男", "iconurl" to icon))
        register.click(R.id.loginByWeChatIV)
        // The register screen hands the WeChat profile to BindInfoActivity as the WechatInfo
        // parcelable.
        val bindIntent = awaitStarted(register)
        assertEquals("微信小明", bindIntent.getParcelableExtra<WeChatUserInfo>("WechatInfo")?.name)
        val bind = open(BindInfoActivity::class.java, bindIntent)
        val code = bind.requestSmsCode("13900000008")
        bind.type(R.id.pwdEV, "123456")
        bind.type(R.id.codeEV, code)
        bind.click(R.id.loginTV)
        // This wait is longer because binding also saves the profile and copies the avatar before
        // moving on.
        val profile = awaitStarted(bind, 20_000)
        assertEquals(UserInfoActivity::class.java.name, profile.component?.className)
        // BackToMain tells the profile screen where to go when it is left.
        assertTrue(profile.getBooleanExtra("BackToMain", false))

        val user = serverUser(PreferenceUtil.userInfo!!.user_id)
        assertEquals("13900000008", user.loginname)
        assertEquals("微信小明", user.nickname)
        assertEquals(1, user.sex)
        // The avatar is re-uploaded under OssManager.prefixImg rather than linked to the WeChat
        // URL. The next line proves the bytes match.
        assertTrue(user.avatar_url.startsWith(OssManager.prefixImg))
        assertArrayEquals(URL(icon).readBytes(), URL(user.avatar_url).readBytes())
        assertNotNull(TestBackend.login("13900000008"))
    }

    @Test
    fun weChatBindMovesOnWhenTheAvatarCannotBeFetched() {
        ServerSocket(0).use { stalled -> // takes the avatar download's connection and answers nothing until closed
            UMShareAPI.setTestAccount(mapOf("uid" to "wx2", "name" to "微信小红", "gender" to "女", "iconurl" to "http://127.0.0.1:${stalled.localPort}/a.png"))
            val register = openRegister()
            register.click(R.id.loginByWeChatIV)
            val bind = open(BindInfoActivity::class.java, awaitStarted(register))
            val code = bind.requestSmsCode("13900000008")
            bind.type(R.id.pwdEV, "123456")
            bind.type(R.id.codeEV, code)
            bind.click(R.id.loginTV)
            waitUntil { bind.count == 2 } // the nickname and the sex are saved
            stalled.close() // the download fails after them
            // Even though the avatar download fails, binding still reaches the profile screen.
            assertEquals(UserInfoActivity::class.java.name, awaitStarted(bind, 20_000).component?.className)
        }
        // This check runs after the socket block has closed. The nickname saved before the failure
        // stays on the server.
        assertEquals("微信小红", serverUser(PreferenceUtil.userInfo!!.user_id).nickname)
    }
}
