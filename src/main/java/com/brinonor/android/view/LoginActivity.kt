/*
 * Collects a phone number and password, validates them locally, then logs in through MiscService,
 * fetches the user info for the returned id, saves it with PreferenceUtil and logs into RTM with
 * that user's user_id. The calls are chained: user info is requested only after a successful login
 * that returns an id, and the RTM login runs only when the user data is non-null. isFromLogOut
 * comes from the launching intent and decides whether each exit path (back button, top bar, RTM
 * success or failure) opens MainActivity before finishing.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.LoginReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import io.agora.base.Callback
import io.agora.sdk.manager.RtmManager
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // Read once in onCreate from the "IsFromLogOut" extra, defaulting to false, and forwarded to
    // RegisterActivity so that screen can apply the same exit rule.
    var isFromLogOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        isFromLogOut = intent.getBooleanExtra("IsFromLogOut", false)

        // Uses the same exit rule as onBackPressed.
        topBar.setOnLeftClickCallBack {
            if(isFromLogOut) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }

        registerTV.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java).putExtra("IsFromLogOut", isFromLogOut))
            // Finishing here makes the register screen replace login instead of stacking above it.
            finish()
        }
        forgetPwdTV.setOnClickListener {
            // Not finished, so backing out of password reset returns to this screen.
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
        serviceRuleTV.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java).putExtra("Type", 2))
        }
        loginTV.setOnClickListener {
            // A null text gives a null string, which the isNullOrEmpty check below catches.
            val mobilePhone = loginEV.text?.toString()
            val pwd = pwdEV.text?.toString()
            if (mobilePhone.isNullOrEmpty()) {
                "请输入手机号".toast()
                return@setOnClickListener
            }
            // Only the length is checked, so any 11 characters pass: "13800000000" is accepted,
            // while a 10-character entry shows the second toast.
            if (mobilePhone.length != 11) {
                "请输入正确的手机号".toast()
                return@setOnClickListener
            }
            // The checks run in order, and the first failure shows a toast and stops the click.
            if (pwd.isNullOrEmpty()) {
                "请输入密码".toast()
                return@setOnClickListener
            }
            // The password goes through md5LowerCase before it is put into LoginReq, so the raw
            // text is not sent.
            bindThreadAndLifeCycle(MiscService.get.login(LoginReq(mobilePhone, pwd.md5LowerCase())),
                this)
                .subscribe( { loginReturn ->
                    if (loginReturn.isSuccess) {
                        // If data or id is null, the chain stops here with no message to the user.
                        loginReturn.data?.id?.let { userId ->
                            bindThreadAndLifeCycle(MiscService.get.getUserInfo(userId, userId), this)
                                .subscribe({ userInfoResp ->
                                    if (userInfoResp.isSuccess) {
                                        // This runs before the null check below, so null data is
                                        // also passed to setUserInfo.
                                        PreferenceUtil.setUserInfo(userInfoResp.data)
                                        userInfoResp.data?.let { user ->
                                            RtmManager.instance().login(null, user.user_id, object : Callback<Void> {
                                                // Both RTM outcomes leave the screen the same way,
                                                // and only success writes a log line.
                                                override fun onSuccess(res: Void?) {
                                                    "RTM 登录成功".logE()
                                                    if(isFromLogOut) {
                                                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                                    }
                                                    finish()
                                                }
                                                // An RTM failure does not keep the user on this
                                                // screen, because the user info has already been
                                                // saved.
                                                override fun onFailure(throwable: Throwable?) {
                                                    throwable?.printStackTrace()
                                                    if(isFromLogOut) {
                                                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                                    }
                                                    finish()
                                                }
                                            })
                                        }
                                    }
                                },
                                    {
                                        // Network errors are only printed and show no toast.
                                        it.printStackTrace()
                                    })
                        }
                    } else {
                        // A rejection from the server shows its errMsg.
                        loginReturn.errMsg.toast()
                    }
                },
                    {
                        it.printStackTrace()
                    })
        }
        isShowPwd.setOnClickListener {
            // The selected state means the password is visible, and each click flips it.
            isShowPwd.isSelected = !isShowPwd.isSelected
            if (isShowPwd.isSelected) {
                pwdEV.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdEV.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

    }

    // Back behaves like the top bar's left click.
    override fun onBackPressed() {
        if(isFromLogOut) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }
}
