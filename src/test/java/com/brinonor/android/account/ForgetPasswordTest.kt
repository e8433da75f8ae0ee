/*
 * Tests the forgotten-password screen, opened through the login screen's link, with SMS codes read
 * back from the backend.
 */
package com.brinonor.android.account

import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.click
import com.brinonor.android.toastText
import com.brinonor.android.view.ForgetPasswordActivity
import com.brinonor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reset a forgotten password with an SMS code. */
@RunWith(RobolectricTestRunner::class)
class ForgetPasswordTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    private fun openForget() = fromLogin(R.id.forgetPwdTV, ForgetPasswordActivity::class.java)

    @Test
    fun newPasswordIsSetWithTheSmsCode() {
        val forget = openForget()
        val code = forget.requestSmsCode("13900000001")
        forget.type(R.id.pwdEV, "654321")
        forget.type(R.id.codeEV, code)
        forget.click(R.id.submitTV)
        // Success finishes the screen; logging in with the new password proves the backend changed
        // it for user 1.
        waitUntil { forget.isFinishing }
        assertEquals("修改成功", toastText())
        assertEquals(1, TestBackend.login("13900000001", "654321").user_id)
    }

    @Test
    fun resetRefusesAnUnknownPhoneAndAWrongCode() {
        val forget = openForget()
        forget.type(R.id.loginEV, "13900000001")
        forget.type(R.id.pwdEV, "654321")
        // The missing code is refused at once, while the wrong code and the unknown phone need the
        // backend, hence the waits.
        forget.click(R.id.submitTV)
        assertEquals("请输入短信验证码", toastText())
        forget.type(R.id.codeEV, "x")
        forget.click(R.id.submitTV)
        waitUntil { toastText() == "验证码错误" }
        forget.type(R.id.loginEV, "13900000009")
        forget.click(R.id.submitTV)
        waitUntil { toastText() == "该手机号未注册" }
        // After the refusals the screen is still open and the old password 123456 still logs in.
        assertFalse(forget.isFinishing)
        assertEquals(1, TestBackend.login("13900000001").user_id)
    }
}
