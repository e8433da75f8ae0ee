package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.UpdateUserInfoReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.ChangeSexDialog
import io.agora.sdk.manager.RtmManager
import kotlinx.android.synthetic.main.activity_user_info.*
import java.util.UUID

class UserInfoActivity : BaseActivity() {

    //是否带有回到主页的标志，决定点击左上角是否回到主页
    var backToMain = false
    var changeSexDialog: ChangeSexDialog? = null
    val CHANGE_NICK_NAME = 273

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // A missing "BackToMain" extra reads as false, so both the toolbar back arrow and the
        // system back button then just close this screen.
        backToMain = intent.getBooleanExtra("BackToMain", false)

        topBar.setOnLeftClickCallBack {
            if (backToMain) {
                // MainActivity is started before finish() so that there is still a screen to land
                // on once this one closes.
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
        // The cached profile is read first. The server copy below only replaces it when the
        // response reports success.
        var userInfo = PreferenceUtil.userInfo
        userInfo?.apply {
            // The stored user's user_id is passed as both arguments of the lookup.
            MiscService.get.getUserInfo(user_id, user_id)
                .bindThreadAndLifeCycle(this@UserInfoActivity).subscribe(
                    {
                        // On an unsuccessful response, userInfo still holds the cached profile, so
                        // the views below show the cached values. On a thrown error, the views are
                        // left unfilled.
                        if (it.isSuccess()) {
                            PreferenceUtil.userInfo = it.data
                            userInfo = it.data
                        }
                        GlideApp.with(this@UserInfoActivity).load(userInfo?.avatar_url).into(
                            avatarIV
                        )
                        nameTV.text = userInfo?.nickname
                        // Only sex == 1 shows 男. Any other value, including null, shows 女.
                        sexTV.text = if (userInfo?.sex == 1) "男" else "女"
                        phoneTV.text = userInfo?.loginname
                    },
                    {
                        it.printStackTrace()
                    }
                )
        }
        avatarLayout.setOnClickListener {
            //申请权限
            RxPermissions(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).bindThreadAndLifeCycle(this).subscribe(
                {
                    // The emitted value is true only when all three permissions are granted. A
                    // single denial goes to the toast branch.
                    if (it) {
                        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .selectionMode(PictureConfig.SINGLE).maxSelectNum(1)    // 我的相册数量 如果传1就是单选模式
                            .showCropFrame(true).compress(true).enableCrop(true)
                            .withAspectRatio(1, 1).synOrAsy(false)
                            .scaleEnabled(true).loadImageEngine(GlideEngine.createGlideEngine())
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    } else {
                        toast("您拒绝了授权")
                    }
                },
                {
                    it.printStackTrace()
                }
            )
        }
        logOutTV.setOnClickListener {
            // The stored profile is cleared before LoginActivity starts. Afterwards,
            // updateUserInfo and the sex dialog find no user and send nothing.
            PreferenceUtil.userInfo = null
            startActivity(
                Intent(
                    this,
                    LoginActivity::class.java
                ).putExtra("IsFromLogOut", true)
            )
            // The RTM session is logged out first and then reset, before this screen finishes.
            RtmManager.instance().loginOut()
            RtmManager.instance().reset()
            finish()
        }

        nameLayout.setOnClickListener {
            val userInfo = PreferenceUtil.userInfo
            // The current nickname goes out under the "NickName" key. The edited name comes back
            // under the same key in onActivityResult.
            startActivityForResult(
                Intent(this, NickNameActivity::class.java)
                    .putExtra("NickName", userInfo?.nickname), CHANGE_NICK_NAME
            )
        }

        sexLayout.setOnClickListener {
            // A new dialog is built only when none exists or the previous one is no longer added.
            // Repeated taps while it is showing therefore do not stack dialogs.
            if (changeSexDialog?.isAdded != true) {
                changeSexDialog = ChangeSexDialog()
                changeSexDialog?.setOnItemClickCallBack {
                    // The callback passes sex as a string. "1" shows 男 and any other value shows
                    // 女. The label changes before the server call in updateUserInfo.
                    sexTV.text = if (it.equals("1")) {
                        "男"
                    } else {
                        "女"
                    }
                    updateUserInfo("sex", it)
                }
                val userInfo = PreferenceUtil.userInfo
                // With no stored user, the dialog opens with 0 as the current sex.
                val sex = userInfo?.sex ?: 0
                changeSexDialog?.show(supportFragmentManager, sex)
            }
        }

    }

    //压缩后的图片本地路径
    private fun uploadAvatar(localPath: String) {
        // The random UUID is the object key in the picture bucket. On success the same string is
        // sent as the "avatar" value, and updateUserInfo turns it into the URL prefixImg + uuid.
        val uuid = UUID.randomUUID().toString()
        val request = PutObjectRequest(OssManager.pictureBucket, uuid, localPath)
        val metadata = ObjectMetadata().apply {
            this.contentType = "image/jpeg"
        }
        request.metadata = metadata
        // The upload runs on the OSS client's own thread, so onActivityResult returns at once.
        // When OssManager.oss is null, nothing is uploaded and no failure toast is shown.
        OssManager.oss?.asyncPutObject(
            request,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    // The server is told about the new avatar only after the file is stored, so a
                    // failed upload never changes the profile.
                    updateUserInfo("avatar", uuid)
                }

                override fun onFailure(
                    request: PutObjectRequest,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    toast("图片上传失败")
                }

            })
    }

    /**
     * Sends one field change for the stored user and mirrors it into PreferenceUtil only when the
     * server reports success. With no stored user or a null user_id, nothing is sent.
     */
    fun updateUserInfo(key: String, value: String) {
        val userInfo = PreferenceUtil.userInfo
        userInfo?.user_id?.apply {
            UserService.get.updateUserInfo(
                UpdateUserInfoReq(
                    this,
                    key,
                    value
                )
            ).bindThreadAndLifeCycle(this@UserInfoActivity)
                .subscribe(
                    {
                        if (it.isSuccess()) {
                            // The branches match the keys that callers in this class pass. For any
                            // other key the server is updated but the cache is left alone.
                            when (key) {
                                "avatar" -> {
                                    userInfo.avatar_url = OssManager.prefixImg + value
                                    // Writing the changed object back to PreferenceUtil means
                                    // later reads, such as the nickname screen's extra or the sex
                                    // dialog's initial value, see the new value.
                                    PreferenceUtil.userInfo = userInfo
                                }

                                "sex" -> {
                                    // The value comes from the sex dialog as a numeric string, for
                                    // example "1" becomes 1.
                                    userInfo.sex = value.toInt()
                                    PreferenceUtil.userInfo = userInfo
                                }
                                "nickname" -> {
                                    userInfo.nickname = value
                                    PreferenceUtil.userInfo = userInfo
                                }
                            }
                        } else {
                            toast(it.errMsg)
                        }
                    },
                    {
                        it.printStackTrace()
                    }
                )
        }

    }

    /**
     * Only RESULT_OK is handled, so a cancelled gallery pick or nickname edit leaves the screen
     * and stored profile unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // The selector is set to single mode with maxSelectNum(1), so the first entry
                    // is the one picked image.
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    val first = selectList.first()
                    var compressPath = first.compressPath
                    // The compressed file is used for the upload because compress(true) was
                    // requested in the selector.
                    uploadAvatar(compressPath)
                    // The local file is shown at once, while the asynchronous upload and profile
                    // update are still running.
                    GlideApp.with(this).load(first.compressPath).into(avatarIV)
                }
                CHANGE_NICK_NAME -> {
                    // If the result intent or its extra is missing, this is null and neither the
                    // label nor the server is changed.
                    val newName = data?.getStringExtra("NickName")
                    newName?.apply {
                        nameTV.text = newName
                        updateUserInfo("nickname", newName)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        if (backToMain) {
            // This mirrors the toolbar's left button, so both ways out of the screen lead to
            // MainActivity when backToMain is set.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any sex dialog still held by this activity once it is being destroyed.
        changeSexDialog?.dismiss()
    }

}
