/*
 * Collects the settings for opening a live room and submits them: cover image, theme, optional
 * password, products to sell, recording, source (camera or local video file) and orientation. Row
 * click handlers open pickers, input screens or dialogs, and their results come back through
 * onActivityResult or dialog callbacks. Those results are stored in fields or written into
 * TextViews, which together hold the form's state. The submit handler reads that state, validates
 * it, builds an OpenRoomReq and calls openRoom. On success getRoomDetailAndGo fetches the room
 * details and passes them, plus the video path for file sources, to LiveActivity. The cover is
 * uploaded to OSS as soon as it is picked, so submit only needs the resulting object key.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.bean.OpenRoomReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.AddProductAdapter
import com.brinonor.android.view.widget.ChangeOrientationDialog
import com.brinonor.android.view.widget.ChangeSourceTypeDialog
import com.brinonor.android.view.widget.TopActionBar
import java.util.UUID

class StartLiveActivity : BaseActivity() {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them in one when,
     * so they must stay distinct from each other, from CHOOSE_VIDEO and from
     * PictureConfig.CHOOSE_REQUEST.
     */
    private var CHANGE_LIVE_NAME = 1
    private var CHANGE_LIVE_PWD = 2
    private var CHOOSE_PRODUCT = 3
    /**
     * Request code for the video picker result, handled in onActivityResult.
     */
    var CHOOSE_VIDEO = 51

    /**
     * Stays null until uploadCover succeeds, and submit refuses to proceed while it is null.
     */
    var liveCoverString: String? = null //封面
    /**
     * Local path of the picked video; required by submit when sourceType is 2 and forwarded to
     * LiveActivity as "VideoPath".
     */
    var sourcePath: String? = null
    var adapter: AddProductAdapter = AddProductAdapter()
    /**
     * Initial adapter data, holding only one item built with isAdd = true.
     */
    private var startData: ArrayList<GetRecommendProductPageReturnInfo> = arrayListOf()
    /**
     * 1 is treated as camera by changeViewBySourceType, and every other value as a video file;
     * submit and getRoomDetailAndGo test for exactly 2. The value is sent as source_type.
     */
    var sourceType: Int = 1
    /**
     * Sent as play_type in string form, so 1 becomes "1"; changeViewByOrientation picks one label
     * for 1 and the other label for anything else.
     */
    var orientation: Int = 1
    /**
     * Kept so a tap while a dialog is still added does not open a second one; see the checks in
     * the click handlers.
     */
    var changeSourceTypeDialog: ChangeSourceTypeDialog? = null
    var changeOrientationDialog: ChangeOrientationDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_live)

        this.findViewById<TopActionBar>(R.id.topBar)
            .setOnLeftClickCallBack {
                finish()
            }

        val chooseProductRV = this.findViewById<RecyclerView>(R.id.chooseProductRV)
        // Products are laid out in two columns.
        chooseProductRV.layoutManager = GridLayoutManager(this, 2)

        // Every item click opens ChooseProductActivity, not just a click on the add item; the
        // picks come back under CHOOSE_PRODUCT.
        adapter.setOnItemClickCallback {
            //选择商品
            startActivityForResult(
                Intent(this, ChooseProductActivity::class.java)
                , CHOOSE_PRODUCT
            )
        }
        chooseProductRV.adapter = adapter
        startData.add(GetRecommendProductPageReturnInfo(isAdd = true))
        adapter.data = startData

        // Only visibility is toggled here; submit reads the switch state itself, not the row's
        // visibility.
        this.findViewById<Switch>(R.id.switchPwd).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                this.findViewById<ConstraintLayout>(R.id.livePwdLayout).visibility = View.VISIBLE
            } else {
                this.findViewById<ConstraintLayout>(R.id.livePwdLayout).visibility = View.GONE
            }
        }

        this.findViewById<Switch>(R.id.switchSell).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                this.findViewById<ConstraintLayout>(R.id.sellProductLayout).visibility = View.VISIBLE
            } else {
                this.findViewById<ConstraintLayout>(R.id.sellProductLayout).visibility = View.GONE
            }
        }

        //选择封面
        findViewById<ConstraintLayout>(R.id.liveCoverLayout).setOnClickListener {
            // The subscriber gets one Boolean that is true only if all three permissions are
            // granted; the picked image returns under PictureConfig.CHOOSE_REQUEST.
            RxPermissions(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it) {
                        // compress(true) is what makes compressPath available to the
                        // CHOOSE_REQUEST branch of onActivityResult.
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
                        "您拒绝了授权".toast()
                    }
                }, {
                    it.printStackTrace()
                })
        }

        //修改间名称
        this.findViewById<ConstraintLayout>(R.id.liveNameLayout).setOnClickListener {
            // Sends the current text so the input screen can start from it; note that the reply is
            // read back under the key "LiveTheme", not "LiveName".
            val liveNameTV = this.findViewById<TextView>(R.id.liveNameTV)
            val text = liveNameTV.text
            startActivityForResult(
                Intent(this, InputLiveNameActivity::class.java)
                    .putExtra("LiveName", text)
                , CHANGE_LIVE_NAME
            )
        }

        //修改密码
        this.findViewById<ConstraintLayout>(R.id.livePwdLayout).setOnClickListener {
            // The password goes out and comes back under the same key, "LivePwd".
            val pwdTV = this.findViewById<TextView>(R.id.pwdTV)
            val text = pwdTV.text
            startActivityForResult(
                Intent(this, InputLivePwdActivity::class.java)
                    .putExtra("LivePwd", text)
                , CHANGE_LIVE_PWD
            )
        }

        this.findViewById<TextView>(R.id.submitTV).setOnClickListener {
            // Checks run in order (cover, theme, password only when its switch is on, video path
            // only when sourceType is 2), and the first failing check shows a toast and stops the
            // submit.
            if (liveCoverString == null) {
                "请设置直播封面".toast()
                return@setOnClickListener
            }
            val liveNameTV = this.findViewById<TextView>(R.id.liveNameTV)
            val text = liveNameTV.text?.toString()
            if (text.isNullOrEmpty()) {
                "请设置直播主题".toast()
                return@setOnClickListener
            }
            val pwdTV = this.findViewById<TextView>(R.id.pwdTV)
            // The password text is copied into the request even when the switch is off; only
            // has_password reflects the switch.
            var pwd = pwdTV.text?.toString()
            if (this.findViewById<Switch>(R.id.switchPwd).isChecked) {
                if (pwd.isNullOrEmpty()) {
                    "请设置直播间密码".toast()
                    return@setOnClickListener
                }
            }
            if (sourceType == 2) {
                if (sourcePath.isNullOrEmpty()) {
                    "请设置直播视频文件".toast()
                    return@setOnClickListener
                }
            }

            val req = OpenRoomReq()
            req.user_id = PreferenceUtil.getUserInfo()?.user_id
            // Each switch maps to 1 when checked and 0 otherwise.
            req.has_product = if (this.findViewById<Switch>(R.id.switchSell).isChecked) 1 else 0
            req.has_password = if (this.findViewById<Switch>(R.id.switchPwd).isChecked) 1 else 0
            req.has_record = if (this.findViewById<Switch>(R.id.switchRecord).isChecked) 1 else 0
            req.image = liveCoverString
            req.status = 1
            req.source_type = sourceType
            req.play_type = "$orientation"
            req.theme = text
            req.password = pwd
            // A video-file source always sends has_record = 0, whatever switchRecord says,
            // matching the record row that changeViewBySourceType hides.
            if (sourceType == 2) req.has_record = 0

            // Collects ids in adapter order, skipping items whose product_id is null. The list is
            // sent even when switchSell is off.
            val products = ArrayList<Int>()
            adapter.data?.forEach {
                it.product_id?.let { id ->
                    products.add(id)
                }
            }
            req.products = products

            // Disabled to block repeat taps while the request runs; doFinally re-enables it after
            // success, error or disposal, and the ?.let covers a view lookup that returns null.
            this.findViewById<TextView>(R.id.submitTV).isEnabled = false
            LiveService.get.openRoom(req)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    this.findViewById<TextView>(R.id.submitTV)?.let {
                        it.isEnabled = true
                    }
                }
                .subscribe({
                    // Only room_id is taken from the reply; the full room info comes from a second
                    // request in getRoomDetailAndGo.
                    if (it.isSuccess()) {
                        it.data?.let { info ->
                            getRoomDetailAndGo(info.room_id)
                        }
                    } else {
                        it.errMsg.toast()
                    }
                }, {
                    it.printStackTrace()
                })
        }

        //修改直播与视频源
        this.findViewById<ConstraintLayout>(R.id.sourceLayout).setOnClickListener {
            // A new dialog is created only when none exists or the previous one is no longer
            // added; while one is showing, the tap does nothing.
            if (changeSourceTypeDialog == null || changeSourceTypeDialog?.isAdded == false) {
                changeSourceTypeDialog = ChangeSourceTypeDialog()
                changeSourceTypeDialog?.setOnItemClickCallBack {
                    // The chosen value replaces sourceType, and the rows are refreshed to match
                    // it.
                    this.sourceType = it
                    changeViewBySourceType()
                }
                changeSourceTypeDialog?.show(supportFragmentManager, sourceType)
            }
        }

        //选择视频源封面
        findViewById<ConstraintLayout>(R.id.sourceCoverLayout).setOnClickListener {
            // Same permission gate as the cover picker, but it opens a video-only gallery with the
            // camera option off, and the result returns under CHOOSE_VIDEO.
            RxPermissions(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
                .bindThreadAndLifeCycle(this)
                .subscribe({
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
                        "您拒绝了授权".toast()
                    }
                }, {
                    it.printStackTrace()
                })


        }

        findViewById<ConstraintLayout>(R.id.orientationLayout).setOnClickListener {
            // Same reuse rule as the source-type dialog; the current orientation is passed to
            // show.
            if (changeOrientationDialog == null || changeOrientationDialog?.isAdded == false) {
                changeOrientationDialog = ChangeOrientationDialog()
                changeOrientationDialog?.setOnItemClickCallBack {
                    this.orientation = it
                    changeViewByOrientation()
                }
                changeOrientationDialog?.show(supportFragmentManager, orientation)
            }
        }
    }

    fun changeViewByOrientation() {
        if (this.orientation == 1){
            this.findViewById<TextView>(R.id.orientationNameTV).text = "竖屏"
        } else {
            this.findViewById<TextView>(R.id.orientationNameTV).text = "横屏"
        }
    }

    fun changeViewBySourceType() {
        // The camera source shows the record row and hides the video row; any other value does the
        // reverse.
        if (this.sourceType == 1){
            this.findViewById<TextView>(R.id.sourceNameTV).text = "摄像头"
            this.findViewById<ConstraintLayout>(R.id.sourceCoverLayout).visibility = View.GONE
            this.findViewById<ConstraintLayout>(R.id.isRecordLayout).visibility = View.VISIBLE
        } else {
            this.findViewById<TextView>(R.id.sourceNameTV).text = "视频文件"
            this.findViewById<ConstraintLayout>(R.id.sourceCoverLayout).visibility = View.VISIBLE
            this.findViewById<ConstraintLayout>(R.id.isRecordLayout).visibility = View.GONE
        }
    }

    /**
     * Runs after the room has been opened. If getUserInfo or its user_id is null, nothing is
     * requested and the activity stays open.
     */
    fun getRoomDetailAndGo(roomId: Int) {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        if (userId != null) {
            LiveService.get.getLiveRoomDetail(userId, roomId)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess()) {
                        it.data?.let { info ->
                            startActivity(
                                Intent(this, LiveActivity::class.java).putExtra(
                                    "RoomInfo",
                                    info
                                ).apply {
                                    // sourceType is read when the detail reply arrives, not when
                                    // submit was tapped.
                                    if (sourceType == 2) {
                                        putExtra("VideoPath", sourcePath)
                                    }
                                }
                            )
                            // Finishing here means pressing back from LiveActivity does not return
                            // to this form.
                            finish()
                        }
                    } else {
                        it.errMsg.toast()
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }

    private fun uploadCover(localPath: String) {
        // A random UUID is used as the object key, so each upload writes a new object. Example:
        // picking two covers in a row uploads two objects, and the field keeps the second key.
        val uuid = UUID.randomUUID().toString()
        // The cover field holds the object key, not a URL, and it is set once the upload
        // succeeds, so a failed upload leaves the earlier value.

        val put = PutObjectRequest(
            OssManager.pictureBucket,
            uuid,
            localPath
        )
        val metaData = ObjectMetadata()
        // The content type is fixed to image/jpeg whatever the picked file's actual format is.
        metaData.contentType = "image/jpeg"
        put.metadata = metaData
        // If OssManager.oss is null, the safe call skips the upload entirely and shows no toast.
        val task = OssManager.oss?.asyncPutObject(
            put,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(
                    request: PutObjectRequest,
                    result: PutObjectResult
                ) {
                    // The field and the ImageView are changed only inside runOnUiThread; the
                    // preview loads from OssManager.prefixImg followed by the key.
                    runOnUiThread {
                        liveCoverString = uuid
                        GlideApp.with(this@StartLiveActivity)
                            .load(OssManager.prefixImg + uuid)
                            .into(this@StartLiveActivity.findViewById<ImageView>(R.id.liveCover))
                    }
                }

                override fun onFailure(
                    request: PutObjectRequest,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    "图片上传失败".toast()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so every field and label keeps its previous
        // value.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val obtainMultipleResult = PictureSelector.obtainMultipleResult(data)
                    // compressPath is used because the cover picker was opened with
                    // compress(true).
                    val path = obtainMultipleResult[0].compressPath

                    uploadCover(path)
                }
                CHANGE_LIVE_NAME -> {
                    // A missing extra leaves the current theme text as it is.
                    val liveName = data?.getStringExtra("LiveTheme")
                    if (liveName != null) {
                        this.findViewById<TextView>(R.id.liveNameTV).text = liveName
                    }
                }
                CHANGE_LIVE_PWD -> {
                    val pwd = data?.getStringExtra("LivePwd")
                    if (pwd != null) {
                        this.findViewById<TextView>(R.id.pwdTV).text = pwd
                    }
                }
                CHOOSE_PRODUCT -> {
                    val addList = data?.getParcelableArrayListExtra<GetRecommendProductPageReturnInfo>("SelectProducts")
                    if (addList != null) {
                        // New picks are placed ahead of the existing list, which keeps the add
                        // item last. Example: [A, add] plus picks [B, C] gives [B, C, A, add]. No
                        // duplicate check is made, so picking A again lists it twice.
                        val newStartData = ArrayList<GetRecommendProductPageReturnInfo>()
                        val oldList = adapter.data

                        newStartData.addAll(addList)
                        newStartData.addAll(oldList!!)
                        adapter.data = newStartData
                    }
                }
                CHOOSE_VIDEO -> {
                    val obtainMultipleResult = PictureSelector.obtainMultipleResult(data)
                    // On Android 10 and later (SDK above P) androidQToPath is used; on older
                    // versions path is used.
                    sourcePath = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        obtainMultipleResult[0].androidQToPath
                    } else {
                        obtainMultipleResult[0].path
                    }

                    // Shows a preview of the chosen video from its local path in sourceCover.
                    GlideApp.with(this).load(sourcePath).into(this.findViewById<ImageView>(R.id.sourceCover))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the source-type dialog if one was created; when the field is null this does
        // nothing.
        changeSourceTypeDialog?.dismiss()
    }
}
