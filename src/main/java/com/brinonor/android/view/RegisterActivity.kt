/*
 * Registers a new account by phone number, or hands a WeChat profile to BindInfoActivity for
 * binding. The form checks input locally before any network call. A successful registration chains
 * into a user-info request whose result is saved in PreferenceUtil. SMS and voice verification
 * codes are requested with a signature built from the phone number. A 60-second timer locks the
 * SMS button between requests, and the IsFromLogOut flag decides whether leaving this screen opens
 * MainActivity.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.core.content.ContextCompat
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.RegisterReq
import com.brinonor.android.bean.WeChatUserInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {

    // When true, both a completed registration and a back press start MainActivity before
    // finishing, instead of only closing this screen.
    var isFromLogOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)


        // Defaults to false when the caller passes no extra.
        isFromLogOut = intent.getBooleanExtra("IsFromLogOut", false)

        topBar.setOnLeftClickCallBack {
            finish()
        }

        registerTV.setOnClickListener {
            val tellVal = loginEV.text?.toString()
            val pwdVal = pwdEV.text?.toString()
            val codeVal = codeEV.text?.toString()

            // Checks run in a fixed order: phone present, phone exactly 11 characters (length
            // only, not content), password present and at least 6 characters, code present. The
            // first failure shows a toast and returns before any request is sent.
            if (tellVal.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }

            if (tellVal.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            if (pwdVal.isNullOrEmpty()) {
                toast("请输入密码")
                return@setOnClickListener
            }

            // 判断密码长度是否少于6位
            if (pwdVal.length < 6) {
                toast("密码不得少于6位")
                return@setOnClickListener
            }

            if (codeVal.isNullOrEmpty()) {
                toast("请输入短信验证码")
                return@setOnClickListener
            }

            // The password goes to the server only as its lower-case MD5 hash; the phone and the
            // code are sent as typed.
            MiscService.get.register(RegisterReq(tellVal, pwdVal.md5LowerCase(), codeVal))
                .bindThreadAndLifeCycle(this)
                .subscribe({ register ->
                    if (register.isSuccess) {

                        // Only the new id is read from the response. If the id is missing, the
                        // flow stops silently with no toast. The same id is passed as both
                        // arguments of getUserInfo.
                        val id = register.data?.id ?: return@subscribe
                        MiscService.get.getUserInfo(id, id)
                            .bindThreadAndLifeCycle(this)
                            .subscribe({ res ->
                                if (res.isSuccess) {
                                    // If the profile data is null, nothing is saved and the screen
                                    // stays open without a message.
                                    res.data?.let { userInfo ->

                                        PreferenceUtil.userInfo = userInfo
                                        if (isFromLogOut) {
                                            startActivity(Intent(this@RegisterActivity,MainActivity::class.java))
                                        }
                                        finish()
                                    }
                                } else {
                                    toast(res.errMsg)
                                }
                            }, {
                                // Transport errors in either request print the stack trace and
                                // show the generic failure toast, while server-side failures show
                                // the server's errMsg.
                                it.printStackTrace()
                                toast("注册失败")
                            })
                    } else {
                        toast(register.errMsg)
                    }
                }, {
                    it.printStackTrace()
                    toast("注册失败")
                })
        }

        serviceRuleTV.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java).putExtra("Type", 2))
        }

        getCode.setOnClickListener {
            val tellVal = loginEV.text?.toString()

            if (tellVal.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }

            if (tellVal.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            // The countdown starts before the request is sent and whatever its outcome, so the
            // button stays locked for 60 seconds even if sending fails.
            setCountDownTimer()

            // 签名为手机号加类型 "1" 的 md5
            MiscService.get.getSmsCode(tellVal, 1, (tellVal + 1).md5LowerCase())
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (!resp.isSuccess) {
                        toast(resp.errMsg)
                    }
                }, Throwable::printStackTrace)
        }

        noCodeTV.setOnClickListener {
            val tellVal = loginEV.text?.toString()

            if (tellVal.isNullOrEmpty()) {
                toast("请输入手机号")
                return@setOnClickListener
            }

            if (tellVal.length != 11) {
                toast("请输入正确的手机号")
                return@setOnClickListener
            }

            // Uses the same type 1 and signature as the SMS request but starts no countdown. A
            // success only tells the user to expect a call.
            MiscService.get.getVoiceCode(tellVal, 1, (tellVal + 1).md5LowerCase())
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (!resp.isSuccess) {
                        toast(resp.errMsg)
                    } else {
                        toast("注意接听来电")
                    }
                }, Throwable::printStackTrace)
        }

        isShowPwd.setOnClickListener {
            // The button's selected state holds the visibility: selected shows the password as
            // plain text, unselected masks it again.
            isShowPwd.isSelected = !isShowPwd.isSelected
            if (isShowPwd.isSelected) {
                pwdEV.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdEV.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        loginByWeChatIV.setOnClickListener {

            // Storage permission must be granted before the WeChat authorization starts; a denial
            // shows a toast and skips authorization.
            RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .bindThreadAndLifeCycle(this)
                .subscribe { isOK ->
                    if (isOK) {
                        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
                            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {

                                val wechatInfo = WeChatUserInfo()
                                // The also blocks run even when the value is null, so a null map
                                // or a missing key leaves that field null. If data is null, all
                                // four fields are null and BindInfoActivity still opens.
                                data?.get("uid").also { wechatInfo.unionId = it }
                                data?.get("name").also { wechatInfo.name = it }
                                data?.get("gender").also { wechatInfo.gender = it }
                                data?.get("iconurl").also { wechatInfo.iconUrl = it }

                                // This screen is not finished, so returning from the binding
                                // screen lands back here.
                                startActivity(Intent(this@RegisterActivity, BindInfoActivity::class.java)
                                        .putExtra("WechatInfo", wechatInfo))
                            }

                            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                                toast("授权取消")
                            }

                            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                                toast("授权失败")
                                t?.printStackTrace()
                            }

                            override fun onStart(platform: SHARE_MEDIA?) {
                            }

                        })
                    } else {
                        toast("您拒绝了授权")
                    }
                }
        }
    }

    // Holds the latest timer so that onDestroy can cancel it. Each code request replaces it, and
    // the button is disabled while a countdown runs.
    private var countDownTimer: CountDownTimer? = null

    private fun setCountDownTimer() {
        // Runs 60000 ms in 1000 ms ticks. The label shows whole seconds by integer division, for
        // example 59999 ms gives "59s".
        countDownTimer = object : CountDownTimer(1000 * 60, 1000) {
            // Restores the green colour, the original label and the enabled state so a new code
            // can be requested.
            override fun onFinish() {
                getCode.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.green))
                getCode.text = "获取验证码"
                getCode.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                getCode.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.text_grey))
                getCode.isEnabled = false
                getCode.text = "${millisUntilFinished / 1000}s"
            }

        }.apply {
            start()
        }
    }

    private fun cancelCountDownTimer() {
        // Safe call: nothing is cancelled if no code was ever requested.
        countDownTimer?.cancel()
    }

    override fun onBackPressed() {
        // Mirrors the registration success path, so backing out after a log-out still leads to
        // MainActivity.
        if (isFromLogOut){
            startActivity(Intent(this,MainActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they no longer update the views of the finished activity.
        cancelCountDownTimer()
    }
}
