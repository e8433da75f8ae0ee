/*
 * Registers a phone account for a user arriving with WeChat profile data, then copies that
 * profile's avatar, nickname and gender to the new account. The login button checks the phone,
 * password and SMS code, registers, loads the new user's info and stores it in PreferenceUtil. It
 * then starts three profile steps. Each step ends through stepEnded, which raises the shared
 * count; when count reaches three, the user info screen opens and this one finishes. The other
 * buttons request SMS or voice codes (the SMS request starts a 60-second countdown, cancelled in
 * onDestroy), toggle password visibility, or close the screen.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.core.content.ContextCompat
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.RegisterReq
import com.brinonor.android.bean.UpdateUserInfoReq
import com.brinonor.android.bean.WeChatUserInfo
import com.brinonor.android.global.DownloadUtil
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.md5LowerCase
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.UserService
import kotlinx.android.synthetic.main.activity_bind_info.*
import java.util.UUID

class BindInfoActivity : BaseActivity() {
    /**
     * Kept as a field so onDestroy can cancel a countdown that is still running.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Read from the "IsFromLogOut" extra; false when the extra is absent.
     */
    private var isFromLogOut = false

    // 注册成功后有三个请求：上传头像（无头像时直接计数）、修改昵称、修改性别，全部完成后跳转
    var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_info)
        // Captured by the login click handler and read only after registration and the user info
        // fetch succeed.
        val wechatInfo = intent.getParcelableExtra<WeChatUserInfo>("WechatInfo")
        isFromLogOut = intent.getBooleanExtra("IsFromLogOut", false)
        loginTV.setOnClickListener {
            val phone = loginEV.text?.toString()
            val password = pwdEV.text?.toString()
            val smsCode = codeEV.text?.toString()
            // Checks run in order and the first failure shows its toast and stops. The phone check
            // only tests for exactly 11 characters, and the password must have at least 6.
            if (phone.isNullOrEmpty()) {
                "请输入手机号".toast()
                return@setOnClickListener
            } else if (phone.length != 11) {
                "请输入正确的手机号".toast()
                return@setOnClickListener
            } else if (password.isNullOrEmpty()) {
                "请输入密码".toast()
                return@setOnClickListener
            } else if (password.length < 6) {
                "密码不得少于6位".toast()
                return@setOnClickListener
            } else if (smsCode.isNullOrEmpty()) {
                "请输入短信验证码".toast()
                return@setOnClickListener
            }
            // The password is sent as its lowercase MD5 hash, along with the fixed source
            // "weixin".
            MiscService.get.register(RegisterReq(phone, password.md5LowerCase(), smsCode, "weixin")).bindThreadAndLifeCycle(this).subscribe({
                if (it.isSuccess) {
                    // If the response has no data or no id, the flow stops without any message.
                    val user_id = it.data?.id ?: return@subscribe
                    // The new id is passed as both arguments.
                    MiscService.get.getUserInfo(user_id, user_id).bindThreadAndLifeCycle(this).subscribe({
                        if (it.isSuccess) {
                            it.data?.let { data ->
                                PreferenceUtil.userInfo = data
                                // A null or empty icon counts the avatar step directly. This
                                // increment skips the threshold check, but the two later stepEnded
                                // calls still reach 3.
                                if (wechatInfo.iconUrl.isNullOrEmpty()) {
                                    count++
                                } else {
                                    // 微信同步头像到我们服务器
                                    uploadAvatar(wechatInfo.iconUrl!!)
                                }
                                // Falls back to the phone number only when the name is null; an
                                // empty name is sent as it is.
                                val nickName = wechatInfo.name ?: phone
                                updateUserInfo("nickname", nickName)
                                // Only the exact value "男" maps to 1. Any other value, including
                                // null, maps to 0, and the result is sent as "1" or "0".
                                val sex = if (wechatInfo.gender == "男") {
                                    1
                                } else {
                                    0
                                }
                                updateUserInfo("sex", sex.toString())
                            }
                        } else {
                            it.errMsg.toast()
                        }
                    }, {
                        it.printStackTrace()
                    })
                } else {
                    it.errMsg.toast()
                }
            }, {
                it.printStackTrace()
            })
        }
        getCode.setOnClickListener {
            val phone = loginEV.text?.toString()
            if (phone.isNullOrEmpty()) {
                "请输入手机号".toast()
                return@setOnClickListener
            } else if (phone.length != 11) {
                "请输入正确的手机号".toast()
                return@setOnClickListener
            }
            // Started before the request, so the button stays disabled for 60 seconds even if the
            // request fails.
            setCountDownTimer()
            // The signature is the MD5 of the phone with "1" appended; phone 13800000000 signs
            // "138000000001".
            MiscService.get.getSmsCode(phone, 1, ("$phone" + "1").md5LowerCase()).bindThreadAndLifeCycle(this).subscribe({
                if (!it.isSuccess) {
                    it.errMsg.toast()
                }
            }, {
                it.printStackTrace()
            })
        }
        noCodeTV.setOnClickListener {
            val phone = loginEV.text?.toString()
            if (phone.isNullOrEmpty()) {
                "请输入手机号".toast()
                return@setOnClickListener
            } else if (phone.length != 11) {
                "请输入正确的手机号".toast()
                return@setOnClickListener
            }
            // Signed the same way as the SMS request, but no countdown is started here.
            MiscService.get.getVoiceCode(phone, 1, ("$phone" + "1").md5LowerCase()).bindThreadAndLifeCycle(this).subscribe({
                if (it.isSuccess) {
                    "注意接听来电".toast()
                } else {
                    it.errMsg.toast()
                }
            }, {
                it.printStackTrace()
            })
        }
        isShowPwd.setOnClickListener {
            // Selected means the password is shown as plain text; deselected masks it again.
            isShowPwd.isSelected = !isShowPwd.isSelected
            if (isShowPwd.isSelected) {
                pwdEV.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdEV.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        backIV.setOnClickListener {
            finish()
        }
    }

    fun uploadAvatar(onlinePath: String) {
        // One UUID serves as the download file name, the OSS object key and the value sent as
        // "avatar".
        val fileName = UUID.randomUUID().toString()
        DownloadUtil.download(onlinePath, fileName, "jpg", { file ->
            // 1. 创建上传请求
            val put = PutObjectRequest(OssManager.pictureBucket, fileName, file.path)
            val metadata = ObjectMetadata()
            metadata.contentType = "image/jpeg"
            put.metadata = metadata
            // 2. 通知上传状态
            val task = OssManager.oss?.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    updateUserInfo("avatar", fileName)
                }

                override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                    "图片上传失败".toast()
                    // Posted to the UI thread so count changes and navigation happen there, as
                    // they do in the other steps. A failed upload still ends the step, so the flow
                    // does not wait forever.
                    runOnUiThread { stepEnded() }
                }
            })
            // Blocks the download callback's thread until the upload callback has run.
            task?.waitUntilFinished()
        }, {
            it?.printStackTrace()
            // A failed download also ends the avatar step, so the other two steps can still finish
            // the flow.
            runOnUiThread { stepEnded() }
        })
    }

    /** One of the three bind steps (avatar, nickname, sex) has ended; after the third the profile opens. */
    private fun stepEnded() {
        count++
        if (count >= 3) {
            startActivity(Intent(this, UserInfoActivity::class.java).putExtra("BackToMain", true))
            finish()
        }
    }

    fun updateUserInfo(key: String, value: String) {
        // Returns silently when there is no stored user or no user_id; in that case this step does
        // not call stepEnded.
        val userInfo = PreferenceUtil.userInfo ?: return
        val userId = userInfo.user_id ?: return
        UserService.get.updateUserInfo(UpdateUserInfoReq(userId, key, value)).bindThreadAndLifeCycle(this).subscribe({
            if (it.isSuccess) {
                // The stored copy changes only after the server accepts the update. The avatar is
                // saved as the full URL, OssManager.prefixImg followed by the key.
                when (key) {
                    "nickname" -> {
                        userInfo.nickname = value
                        PreferenceUtil.userInfo = userInfo
                    }
                    "avatar" -> {
                        userInfo.avatar_url = OssManager.prefixImg + value
                        PreferenceUtil.userInfo = userInfo
                    }
                    "sex" -> {
                        // The value is "0" or "1" here, as built in onCreate.
                        userInfo.sex = value.toInt()
                        PreferenceUtil.userInfo = userInfo
                    }
                }
                // Each successful update ends one step, whatever its key.
                stepEnded()
            } else {
                it.errMsg.toast()
            }
        }, {
            it.printStackTrace()
        })
    }

    private fun setCountDownTimer() {
        // Runs for 60000 ms with a tick every 1000 ms, so the button shows the remaining whole
        // seconds counting down from about 60.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                getCode.setTextColor(ContextCompat.getColor(this@BindInfoActivity, R.color.text_grey))
                getCode.isEnabled = false
                getCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                getCode.setTextColor(ContextCompat.getColor(this@BindInfoActivity, R.color.green))
                getCode.text = "获取验证码"
                // The button is enabled again only when the countdown finishes or is cancelled
                // with the activity.
                getCode.isEnabled = true
            }
        }
        countDownTimer?.start()
    }

    private fun cancelCountDownTimer() {
        countDownTimer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from updating the button's views after the activity is
        // destroyed.
        cancelCountDownTimer()
    }
}
