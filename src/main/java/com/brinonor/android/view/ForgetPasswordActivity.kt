/*
 * Runs the password-reset screen, which checks the form, requests verification codes and submits
 * the new password. The submit button checks that the phone number has 11 characters, that the
 * password has at least 6 characters and that a code was entered. It then sends a
 * ForgetPasswordReq through MiscService and closes the screen on success. The SMS button starts a
 * 60-second countdown that disables itself, and the voice-call link asks for a spoken code
 * instead. The countDownTimer field is shared by the SMS button, its error handler and onDestroy.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.core.content.ContextCompat
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.ForgetPasswordReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : BaseActivity(){

    // Holds the countdown most recently started by setCountDownTimer, and stays null until the
    // first SMS request.
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        backIV.setOnClickListener {
            finish()
        }

        submitTV.setOnClickListener {
            val phone = loginEV.text?.toString()
            val pwd = pwdEV.text?.toString()
            val code = codeEV.text?.toString()

            if (phone.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }
            // Only the length is checked, so an 11-character entry with letters passes, while a
            // 10-digit number stops here.
            if (phone.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            if (pwd.isNullOrEmpty()) {
                toast("请输入密码")
                return@setOnClickListener
            }
            if (pwd.length < 6) {
                toast("密码不得少于6位")
                return@setOnClickListener
            }

            if (code.isNullOrEmpty()) {
                toast("请输入短信验证码")
                return@setOnClickListener
            }

            // The password goes through md5LowerCase rather than being sent as typed, and
            // bindThreadAndLifeCycle ties the subscription to this activity.
            MiscService.get.passwordForget(ForgetPasswordReq(phone, md5LowerCase(pwd), code))
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (resp.isSuccess) {
                        // A successful response with null data shows no message and leaves the
                        // screen open.
                        resp.data?.let {
                            toast("修改成功")
                            finish()
                        }
                    } else {
                        toast(resp.errMsg)
                    }
                }, {
                    // Network failures are only logged, so the user gets no feedback here.
                    it.printStackTrace()
                })
        }

        getCode.setOnClickListener {
            val phone = loginEV.text?.toString()
            if (phone.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }
            if (phone.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }
            // The countdown starts before the request, so the button is disabled at once; the
            // error branch below undoes this.
            setCountDownTimer()

            // The last argument hashes the phone number with 1 appended, so "13800000000" becomes
            // "138000000001" before md5LowerCase.
            MiscService.get.getSmsCode(phone, 1, md5LowerCase(phone + 1))
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (!resp.isSuccess) {
                        toast(resp.errMsg)
                    }
                }, {
                    it.printStackTrace()
                    toast("验证码发送失败")
                    cancelCountDownTimer()
                    // After cancel stops the ticks, onFinish is called directly to restore the
                    // green label and re-enable the button.
                    countDownTimer?.onFinish()
                })

        }

        noCodeTV.setOnClickListener {
            val phone = loginEV.text?.toString()

            if (phone.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }
            if (phone.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            // This uses the same checks and arguments as the SMS request but starts no countdown,
            // so it can be tapped repeatedly.
            MiscService.get.getVoiceCode(phone, 1, md5LowerCase(phone + 1))
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (resp.isSuccess) {
                        toast("注意接听来电")
                    } else {
                        toast(resp.errMsg)
                    }
                }, {
                    it.printStackTrace()
                })

        }

        isShowPwd.setOnClickListener {
            // The selected state is the only record of visibility, and selected means the password
            // is shown as plain text.
            isShowPwd.isSelected = !isShowPwd.isSelected
            if (isShowPwd.isSelected) {
                pwdEV.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdEV.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
    }


    private fun setCountDownTimer() {
        // The timer runs 60 seconds with 1-second ticks, and onTick shows whole seconds left, so
        // 59500 ms displays as "59s".
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                getCode.setTextColor(ContextCompat.getColor(this@ForgetPasswordActivity, R.color.green))
                getCode.text = "获取验证码"
                getCode.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                getCode.setTextColor(ContextCompat.getColor(this@ForgetPasswordActivity, R.color.text_grey))
                getCode.isEnabled = false
                getCode.text = "${millisUntilFinished / 1000}s"
            }
        }
        countDownTimer?.start()
    }

    private fun cancelCountDownTimer() {
        countDownTimer?.cancel()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps pending ticks from updating views after the activity is destroyed.
        cancelCountDownTimer()
    }
}
