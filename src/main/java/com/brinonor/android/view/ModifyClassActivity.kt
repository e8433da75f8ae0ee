/*
 * Runs the screen for adding a new course video or editing an existing one, chosen by the
 * "VideoId" extra: -1 means add, anything else means the details are fetched by loadData and shown
 * in the form. Name, category and password are edited in child screens, and their results return
 * through onActivityResult by request code. A picked cover is uploaded to OSS at once and stored
 * as a bare key in coverUrl. A picked video is kept as a local path in videoUrl and uploaded only
 * on submit. Submit checks the form, builds a ModifyClassReq, and calls addClassVideo or
 * updateVideo depending on videoId.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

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
import com.brinonor.android.bean.GetVideoCategoryListReturnInfo
import com.brinonor.android.bean.ModifyClassReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.widget.ChangeVideoStatusDialog

import kotlinx.android.synthetic.main.activity_modify_class.*

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ModifyClassActivity : BaseActivity() {

    /**
     * Blocking progress dialog for submit, closed in doFinally, after a failed video upload, or in
     * onDestroy.
     */
    var pd: ProgressDialog? = null

    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart only by these
     * codes, so they must differ from each other and from PictureConfig.CHOOSE_REQUEST.
     */
    var CHANGE_LIVE_NAME = 1
    var CHANGE_LIVE_PWD = 2
    var CHOOSE_SORT = 3
    var CHOOSE_VIDEO = 51

    /**
     * -1 means no category has been picked yet, and submit refuses it; for videoId, -1 means add
     * mode.
     */
    var categoryId = -1
    var videoId = -1
    /**
     * Either holds a full server address (from loadData), or coverUrl holds a bare key and
     * videoUrl a local path (picked here); an empty string means unset and blocks submit.
     */
    var coverUrl = ""
    var videoUrl = ""

    /**
     * Kept so that repeated taps do not open a second copy while one is added, and so that
     * onDestroy can dismiss it.
     */
    var changeVideoStatusDialog: ChangeVideoStatusDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_class)

        topBar.setOnLeftClickCallBack{
            finish()
        }

        videoId = intent.getIntExtra("VideoId", -1)
        if (videoId != -1) {
            topBar.setTitle("编辑课程")
            // In edit mode the name, category and password rows get their click listeners only
            // after the details load, so tapping them earlier does nothing.
            loadData()
        } else {
            topBar.setTitle("添加课程")
            liveNameLayout.setOnClickListener {
                val name = liveNameTV.text.toString()
                startActivityForResult(Intent(this, ClassNameActivity::class.java).putExtra("ClassName", name), CHANGE_LIVE_NAME)
            }
            sortLayout.setOnClickListener {
                startActivityForResult(Intent(this, ChooseClassSortActivity::class.java), CHOOSE_SORT)
            }
            livePwdLayout.setOnClickListener {
                val pwd = pwdTV.text.toString()
                startActivityForResult(Intent(this, InputClassPwdActivity::class.java).putExtra("ClassPwd", pwd), CHANGE_LIVE_PWD)
            }
        }
        // Cover picking asks for camera and storage permissions, then opens a single-image gallery
        // with cropping and compression; the result comes back under PictureConfig.CHOOSE_REQUEST.
        liveCoverLayout.setOnClickListener {
            RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .bindThreadAndLifeCycle(this)
                    .subscribe(
                            {
                                // RxPermissions emits true only when every requested permission is
                                // granted.
                                if (it) {
                                    PictureSelector.create(this)
                                            .openGallery(PictureMimeType.ofImage())
                                            .selectionMode(PictureConfig.SINGLE)
                                            .maxSelectNum(1)
                                            .showCropFrame(true)
                                            .compress(true)
                                            .synOrAsy(false)
                                            .scaleEnabled(true)
                                            .loadImageEngine(GlideEngine.createGlideEngine())
                                            .forResult(PictureConfig.CHOOSE_REQUEST)
                                } else {
                                    toast("您拒绝了授权")
                                }
                            }
                            ,
                            {
                                // Errors are only printed; the screen stays as it was.
                                it.printStackTrace()
                            }
                    )
        }
        // Video picking uses the same permission gate but hides the camera entry; the result comes
        // back under CHOOSE_VIDEO.
        sourceCoverLayout.setOnClickListener {
            RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .bindThreadAndLifeCycle(this)
                    .subscribe(
                            {
                                if (it) {
                                    PictureSelector.create(this)
                                            .openGallery(PictureMimeType.ofVideo())
                                            .selectionMode(PictureConfig.SINGLE)
                                            .maxSelectNum(1)
                                            .isCamera(false)
                                            .showCropFrame(true)
                                            .compress(true)
                                            .synOrAsy(false)
                                            .scaleEnabled(true)
                                            .loadImageEngine(GlideEngine.createGlideEngine())
                                            .forResult(CHOOSE_VIDEO)
                                } else {
                                    toast("您拒绝了授权")
                                }
                            }
                            ,
                            {
                                it.printStackTrace()
                            }
                    )
        }
        // Only visibility changes here; any typed password stays in pwdTV, and submit decides
        // has_password from the switch alone.
        switchPwd.setOnCheckedChangeListener { buttonView, isChecked ->
            livePwdLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        statusLayout.setOnClickListener {
            val status = statusTV.text.toString()
            // The current state comes from the label text: "上架" gives 1 and any other text gives
            // 2, and that value is passed to the dialog.
            val currentStatus = if (status == "上架") 1 else 2
            // The check is true both when no dialog exists and when the previous one is no longer
            // added, so a fresh dialog is built each time.
            if(changeVideoStatusDialog?.isAdded != true) {
                changeVideoStatusDialog = ChangeVideoStatusDialog()
                changeVideoStatusDialog?.setOnItemClickCallBack {
                    // The choice is matched to "active" ignoring case, and any other value sets
                    // the other label.
                    if (it.equals("active", true))
                        statusTV.text = "上架"
                    else
                        statusTV.text = "下架"
                }
                changeVideoStatusDialog?.show(supportFragmentManager, currentStatus)
            }
        }

        // Checks run in order (cover, video, topic, category, then password only if the switch is
        // on), and the first failure toasts and returns before any network work.
        submitTV.setOnClickListener {
            if (coverUrl.isEmpty()) {
                toast("请设置课程封面")
                return@setOnClickListener
            }
            if (videoUrl.isEmpty()) {
                toast("请设置课程视频")
                return@setOnClickListener
            }
            var topic = liveNameTV.text?.toString()
            if (topic.isNullOrEmpty()) {
                toast("请设置课程主题")
                return@setOnClickListener
            }
            if (categoryId == -1) {
                toast("请选择课程分类")
                return@setOnClickListener
            }
            val hasPwd = switchPwd.isChecked
            val pwd = pwdTV.text?.toString()
            if (hasPwd && pwd.isNullOrEmpty()) {
                toast("请设置课程密码")
                return@setOnClickListener
            }
            // The whole submit runs on the IO dispatcher, so uploadVideo can block here, and UI
            // work is moved back to Main.
            GlobalScope.launch(Dispatchers.IO) {
                // This child coroutine runs alongside the rest of the block, so the dialog appears
                // while request building and upload continue.
                launch(Dispatchers.Main) {
                    pd?.setCancelable(false)
                    pd?.setCanceledOnTouchOutside(false)
                    pd = ProgressDialog.show(this@ModifyClassActivity, null, "文件提交中...")
                }

                val req = ModifyClassReq()
                // A cover chosen in this screen is already a bare key (uploadCover stores it), so
                // only server addresses need trimming.
                if (coverUrl.contains("http"))
                    // For example, an address made of the bucket prefix, then "abc.jpg", then the
                    // banner style suffix becomes the key "abc.jpg".
                    req.image = coverUrl.replace("https://media-bucket.example/", "").replace("?x-oss-process=style/banner", "")
                else
                    req.image = coverUrl
                // "http" tells a server address from loadData apart from a local path picked in
                // this screen.
                if (videoUrl.contains("http"))
                    req.video = videoUrl.replace("https://media-bucket.example/", "").replace("?x-oss-process=style/banner", "")
                else {
                    // A local file has no key yet, so a random UUID becomes both the object key
                    // sent in the request and the upload name. The videoUrl field still holds
                    // the local path that uploadVideo reads.
                    var uploadName = UUID.randomUUID().toString()
                    req.video = uploadName
                    // The upload blocks this IO coroutine, so the add or update request below goes
                    // out only after the upload has ended. A failed upload toasts and sends nothing.
                    if (!uploadVideo(uploadName)) {
                        launch(Dispatchers.Main) { pd?.dismiss() }
                        return@launch
                    }
                }
                // Status is read back from the label: "上架" becomes "active" and any other text
                // becomes "inactive".
                val status = statusTV.text.toString()
                // The user id is null when no user info has been saved.
                val userId = PreferenceUtil.getUserInfo()?.user_id
                req.has_password = if (hasPwd) 1 else 0
                // The password text is sent even when the switch is off; has_password is what
                // marks it unused.
                req.password = pwd
                req.category_id = categoryId
                req.theme = topic
                req.status = if (status == "上架") "active" else "inactive"
                req.user_id = userId

                // -1 takes the add path, and any other id sends an update with video_id set.
                if (videoId == -1) {
                    LiveService.get.addClassVideo(req).bindThreadAndLifeCycle(this@ModifyClassActivity)
                            .doFinally {
                                if (pd?.isShowing == true) {
                                    pd?.dismiss()
                                }
                                this.cancel()
                            }
                            .subscribe(
                                    {
                                        // On success the screen closes; otherwise it shows the
                                        // server's errMsg and stays open so the user can resubmit.
                                        if (it.isSuccess) {
                                            toast("添加成功")
                                            finish()
                                        } else {
                                            toast(it.errMsg)
                                        }
                                    }
                                    ,
                                    {
                                        // Network errors are only printed, and doFinally still
                                        // closes the dialog.
                                        it.printStackTrace()
                                    }
                            )
                } else {
                    req.video_id = videoId
                    LiveService.get.updateVideo(req).bindThreadAndLifeCycle(this@ModifyClassActivity)
                            .doFinally {
                                if (pd?.isShowing == true) {
                                    pd?.dismiss()
                                }
                                this.cancel()
                            }
                            .subscribe(
                                    {
                                        if (it.isSuccess) {
                                            toast("修改成功")
                                            finish()
                                        } else {
                                            toast(it.errMsg)
                                        }
                                    }
                                    ,
                                    {
                                        it.printStackTrace()
                                    }
                            )
                }
            }
        }
    }

    fun loadData() {
        // Fetches the video's details and fills the form and the shared fields; a failed response
        // toasts errMsg, and a null data leaves the screen unchanged.
        LiveService.get.getVideoDetail(videoId)
                .bindThreadAndLifeCycle(this)
                .subscribe(
                        {
                            if (it.isSuccess) {
                                it.data?.let { info ->
                                    GlideApp.with(this).load(info.image_url).into(liveCover)
                                    GlideApp.with(this).load(info.video_url).into(sourceCover)

                                    // Both fields now hold server addresses, which is why submit
                                    // strips them back to keys.
                                    coverUrl = info.image_url
                                    videoUrl = info.video_url
                                    categoryId = info.category_id
                                    liveNameTV.text = info.theme
                                    sortNameTV.text = info.category_name
                                    pwdTV.text = info.password
                                    // Status is matched ignoring case; anything other than
                                    // "active" shows "下架".
                                    statusTV.text = if (info.status.equals("active" ,true)) "上架" else "下架"
                                    val hasPwd = info.has_password == 1
                                    switchPwd.isChecked = hasPwd
                                    // Set directly so the password row matches the loaded flag
                                    // even if the switch listener does not fire.
                                    livePwdLayout.visibility = if (hasPwd) View.VISIBLE else View.GONE

                                    liveNameLayout.setOnClickListener {
                                        val name = liveNameTV.text.toString()
                                        startActivityForResult(Intent(this, ClassNameActivity::class.java).putExtra("ClassName", name), CHANGE_LIVE_NAME)
                                    }
                                    sortLayout.setOnClickListener {
                                        startActivityForResult(Intent(this, ChooseClassSortActivity::class.java), CHOOSE_SORT)
                                    }
                                    livePwdLayout.setOnClickListener {
                                        val pwd = pwdTV.text.toString()
                                        startActivityForResult(Intent(this, InputClassPwdActivity::class.java).putExtra("ClassPwd", pwd), CHANGE_LIVE_PWD)
                                    }
                                }
                            } else {
                                toast(it.errMsg)
                            }
                        }
                        ,
                        {
                            it.printStackTrace()
                        }
                )
    }

    /**
     * Blocks the calling thread until the OSS task ends, so it must run off the main thread, as it
     * does from the submit coroutine. It returns true only when onSuccess fired; a null client
     * gives a null task, no wait, and false.
     */
    fun uploadVideo(uploadName: String): Boolean {
        // videoUrl is read as the local file to send, stored under uploadName in the picture
        // bucket.
        val obj = PutObjectRequest(OssManager.pictureBucket, uploadName, videoUrl)
        var uploaded = false

        // The callback only sets or leaves the flag, and the return value is read after
        // waitUntilFinished.
        var task = OssManager.oss?.asyncPutObject(obj, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                uploaded = true
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                // On failure the flag stays false, so submit stops without sending the request.
                toast("视频上传失败")
            }

        })
        // 阻塞等待上传完成
        task?.waitUntilFinished()
        return uploaded
    }

    /**
     * Unlike uploadVideo this does not block: it starts the upload and returns, and the result
     * arrives in the callback.
     */
    private fun uploadCover(localPath: String) {
        val uploadName = UUID.randomUUID().toString()
        // coverUrl takes the new key only once the upload succeeds, so a failed upload keeps the
        // earlier cover. The missing "http" marks it as a key rather than an address.
        val obj = PutObjectRequest(OssManager.pictureBucket, uploadName, localPath)

        val metaData = ObjectMetadata()
        // The content type is always set to image/jpeg, whatever the picked file's format.
        metaData.contentType = "image/jpeg"
        obj.metadata = metaData

        OssManager.oss?.asyncPutObject(obj, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // The field and image view are updated on the main thread.
                runOnUiThread {
                    coverUrl = uploadName
                    // The preview loads through OssManager.prefixImg plus the new key rather than
                    // from the local file.
                    GlideApp.with(this@ModifyClassActivity).load(OssManager.prefixImg + uploadName).into(liveCover)
                }
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                toast("图片上传失败")
            }
        })
    }

    /**
     * Closes any open dialog when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (pd?.isShowing == true) {
            pd?.dismiss()
        }
        changeVideoStatusDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Non-OK results are ignored, so backing out of a child screen keeps the earlier values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 图片选择回调
                val localMedia = PictureSelector.obtainMultipleResult(data)[0]
                // compressPath is used because the cover picker was opened with compression on.
                val localPath = localMedia.compressPath

                // The upload starts as soon as a cover is picked, not at submit.
                uploadCover(localPath)
            } else if (requestCode == CHANGE_LIVE_NAME) {
                if (data != null) {
                    var name = data.getStringExtra("ClassName")
                    liveNameTV.text = name
                }
            } else if (requestCode == CHOOSE_SORT) {
                if (data != null) {
                    var sortInfo = data.getParcelableExtra<GetVideoCategoryListReturnInfo>("SortInfo")
                    // A missing SortInfo leaves the category unchanged.
                    if (sortInfo != null) {
                        sortNameTV.text = sortInfo.name
                        categoryId = sortInfo.id
                    }
                }
            } else if (requestCode == CHOOSE_VIDEO) {
                val localMedia = PictureSelector.obtainMultipleResult(data)[0]
                // Above API 28 the picker's androidQToPath is used; on older versions it is the
                // plain path.
                var localPath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    localMedia.androidQToPath
                } else {
                    localMedia.path
                }
                // A local path has no "http", so submit will upload it under a new UUID key.
                videoUrl = localPath
                GlideApp.with(this).load(videoUrl).into(sourceCover)
            } else if (requestCode == CHANGE_LIVE_PWD) {
                if (data != null) {
                    var pwd = data.getStringExtra("ClassPwd")
                    // An empty password returned here fails submit's check only when the switch is
                    // on.
                    pwdTV.text = pwd
                }
            }
        }
    }

}
