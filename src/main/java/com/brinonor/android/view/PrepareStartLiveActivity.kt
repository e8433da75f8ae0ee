/*
 * Collects the settings for a new live room (cover image, theme, optional password, start time,
 * orientation, products and an optional video) and then asks the server to open the room. Each
 * picker or input screen reports back through onActivityResult, which stores the result in a field
 * (liveCoverString, selectVideoLocalPath, the adapter list) or writes it into a TextView. The
 * submit handler later reads those fields, views and switches to build an OpenRoomReq. The cover
 * is uploaded to OSS as soon as it is picked, while the video is uploaded only at submit time,
 * blocking an IO coroutine until it ends. When the room opens, getRoomDetailAndGo fetches the room
 * detail, hands it to PrepareLiveDetailActivity and closes this screen.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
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
import com.brinonor.android.global.logE
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.AddProductAdapter
import com.brinonor.android.view.widget.ChangeOrientationDialog
import com.brinonor.android.view.widget.TopActionBar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PrepareStartLiveActivity : BaseActivity() {

    var datePickerDialog: DatePickerDialog? = null
    var timePickerDialog: TimePickerDialog? = null

    var changeOrientationDialog:ChangeOrientationDialog?=null
    /**
     * Request codes that onActivityResult uses to tell results apart; the cover picker uses
     * PictureConfig.CHOOSE_REQUEST instead, so none of these may equal that value or each other.
     */
    private var CHANGE_LIVE_NAME = 1
    private var CHANGE_LIVE_PWD = 2
    private var CHOOSE_PRODUCT = 3
    var CHOOSE_VIDEO = 51

    /**
     * OSS object key of the uploaded cover, also sent as the room image; it stays empty until a
     * cover upload succeeds, and submit refuses to go on while it is empty.
     */
    var liveCoverString :String? = ""

    var adapter = AddProductAdapter()
    /**
     * Starts with a single add tile; picked products are put in front of it, so the tile stays
     * last.
     */
    private var startData = arrayListOf<GetRecommendProductPageReturnInfo>()

    /**
     * Local path of the chosen video; empty means no video, and submit then skips the video
     * upload.
     */
    var selectVideoLocalPath = ""

    /**
     * Created on the main thread by the submit coroutine, and dismissed both when openRoom ends
     * and in onDestroy.
     */
    var pd: ProgressDialog? = null

    /**
     * 1 shows the first orientation label, and any other value shows the second; it is sent as
     * play_type in string form.
     */
    var orientation = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepare_start_live)

        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }

        findViewById<RecyclerView>(R.id.chooseProductRV).layoutManager =
            GridLayoutManager(this, 2)

        // Any tile click, not just the add tile, opens the product chooser, and the picks come
        // back under CHOOSE_PRODUCT.
        adapter.setOnItemClickCallback {
            startActivityForResult(
                Intent(this, ChooseProductActivity::class.java),
                CHOOSE_PRODUCT
            )
        }
        findViewById<RecyclerView>(R.id.chooseProductRV).adapter = adapter

        // Example: picking A and B gives [A, B, add]; picking C afterwards gives [C, A, B, add].
        startData.add(GetRecommendProductPageReturnInfo(isAdd = true))
        adapter.data = startData


        // 选择直播时间
        findViewById<ConstraintLayout>(R.id.liveTimeLayout).setOnClickListener {
            // The calendar starts at the current instant, and the date dialog opens on today's
            // date.
            val instance = Calendar.getInstance()
            val date = Date()
            instance.time = date

            datePickerDialog = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    val selectTime = instance.timeInMillis
                    // selectTime holds the instant before set, and set changes only the year,
                    // month and day while keeping the time of day; so a past date compares lower
                    // and is refused, and today compares equal and is accepted.
                    instance.set(year, month, dayOfMonth)

                    logE(instance.timeInMillis)

                    if (instance.timeInMillis < selectTime){
                        toast("请选择正确的时间")
                        return@OnDateSetListener
                    }

                    // The time dialog opens at 00:00 in 24-hour mode; the chosen date and time are
                    // only written into liveTimeTV, and that text is later sent as open_time.
                    timePickerDialog = TimePickerDialog(
                        this,
                        TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                            val timeF = SimpleDateFormat("HH:mm")
                            // Parsing and then formatting with HH:mm pads both parts, e.g. hour 8
                            // and minute 5 become "08:05"; with month 4 and day 9 the label reads
                            // month 5, day 9, because the picker's month is zero-based.
                            val time = timeF.parse("$hourOfDay:$minute")
                            val stringTime = timeF.format(time)
                            findViewById<TextView>(R.id.liveTimeTV).text =
                                "${month+1}月${dayOfMonth}日 $stringTime"
                        },
                        0, 0, true
                    )
                    timePickerDialog?.show()
                },
                instance.get(Calendar.YEAR),
                instance.get(Calendar.MONTH),
                instance.get(Calendar.DAY_OF_MONTH)
            )

            datePickerDialog?.show()
        }


        // 打开直播间密码
        findViewById<Switch>(R.id.switchPwd).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Shown only while the switch is on; submit checks the switch itself, not this
                // visibility, when deciding whether a password is required.
                findViewById<ConstraintLayout>(R.id.livePwdLayout).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.livePwdLayout).visibility = View.GONE
            }
        }

        // 打开出售商品
        findViewById<Switch>(R.id.switchSell).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Only toggles this section; whether products are sold is sent from the switch
                // state as has_product.
                findViewById<ConstraintLayout>(R.id.sellProductLayout).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.sellProductLayout).visibility = View.GONE
            }
        }

        // 选择直播间封面
        findViewById<ConstraintLayout>(R.id.liveCoverLayout).setOnClickListener {
            // RxPermissions emits true only if all three permissions are granted; if any is
            // refused, the toast is shown instead.
            RxPermissions(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).bindThreadAndLifeCycle(this).subscribe({
                if (it) {
                    // Single compressed image; it returns under CHOOSE_REQUEST, where its
                    // compressPath is uploaded at once.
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
            }, {
                it.printStackTrace()
            })
        }

        // 选择直播间视频
        findViewById<ConstraintLayout>(R.id.liveVideoLayout).setOnClickListener {
            RxPermissions(this).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).bindThreadAndLifeCycle(this).subscribe({
                if (it) {
                    // Same flow as the cover, but for videos, with in-picker capture turned off;
                    // the result returns under CHOOSE_VIDEO.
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
            }, {
                it.printStackTrace()
            })
        }


        // 跳转修改直播名字
        findViewById<ConstraintLayout>(R.id.liveNameLayout).setOnClickListener {
            // The current theme is passed in as extra "LiveName"; the returned text is read from
            // extra "LiveTheme" in onActivityResult.
            val liveName = findViewById<TextView>(R.id.liveNameTV).text
            startActivityForResult(
                Intent(this, InputLiveNameActivity::class.java)
                    .putExtra(
                        "LiveName",
                        liveName
                    ), CHANGE_LIVE_NAME
            )
        }

        // 跳转修改直播间密码
        findViewById<ConstraintLayout>(R.id.livePwdLayout).setOnClickListener {
            // The current password goes out and comes back under the same "LivePwd" key.
            val livePwd = findViewById<TextView>(R.id.pwdTV).text
            startActivityForResult(
                Intent(this, InputLivePwdActivity::class.java)
                    .putExtra(
                        "LivePwd",
                        livePwd
                    ), CHANGE_LIVE_PWD
            )
        }

        // 开启直播
        findViewById<TextView>(R.id.submitTV).setOnClickListener {
            // The cover name is set only once a cover upload succeeds, so a failed upload leaves
            // the earlier value.
            if (liveCoverString.isNullOrEmpty()) {
                toast("请设置直播封面")
                return@setOnClickListener
            }
            // Checks run in order (cover, theme, then password), and only the first missing item
            // is reported.
            val liveName = findViewById<TextView>(R.id.liveNameTV).text.toString()
            if (liveName.isNullOrEmpty()) {
                toast("请设置直播主题")
                return@setOnClickListener
            }

            val livePwd = findViewById<TextView>(R.id.pwdTV).text.toString()
            // A password is required only while the password switch is on; whatever text is in
            // pwdTV is still sent as password either way.
            if (findViewById<Switch>(R.id.switchPwd).isChecked) {
                if (livePwd.isNullOrEmpty()) {
                    toast("请设置直播间密码")
                    return@setOnClickListener
                }
            }


            // The dialog is shown by a child coroutine dispatched to the main thread, while this
            // body goes on to build the request; the openRoom call is launched only after the
            // video step has returned.
            GlobalScope.launch(Dispatchers.IO) {
                this.launch(Dispatchers.Main) {
                    pd?.setCancelable(false)
                    pd?.setCanceledOnTouchOutside(false)
                    // ProgressDialog.show builds and shows a new dialog, which is stored in pd for
                    // doFinally and onDestroy.
                    pd = ProgressDialog.show(
                        this@PrepareStartLiveActivity,
                        null,
                        "文件提交中..."
                    )
                }

                val openRoomReq = OpenRoomReq()

                val userInfo = PreferenceUtil.userInfo
                openRoomReq.open_time = findViewById<TextView>(R.id.liveTimeTV).text.toString()

                // Null when no user info is stored, and sent as such.
                openRoomReq.user_id = userInfo?.user_id
                // Each switch becomes a 1 or 0 flag: sell, password, and record.
                if (findViewById<Switch>(R.id.switchSell).isChecked) {
                    openRoomReq.has_product = 1
                } else {
                    openRoomReq.has_product = 0
                }

                if (findViewById<Switch>(R.id.switchPwd).isChecked) {
                    openRoomReq.has_password = 1
                } else {
                    openRoomReq.has_password = 0
                }

                if (findViewById<Switch>(R.id.switchRecord).isChecked) {
                    openRoomReq.has_record = 1
                } else {
                    openRoomReq.has_record = 0
                }
                openRoomReq.image = liveCoverString
                openRoomReq.status = 2
                openRoomReq.theme = liveName
                openRoomReq.password = livePwd
                openRoomReq.play_type =  orientation.toString()

                // Only entries with a product_id are sent, e.g. ids 5, null and 8 give [5, 8].
                val product = ArrayList<Int>()
                adapter.data?.forEach {
                    it.product_id?.let { product.add(it) }
                }
                openRoomReq.products = product

                if (!selectVideoLocalPath.isNullOrEmpty()){
                    // The text after the last dot becomes the upload's extension, e.g.
                    // "clip.v1.mp4" gives "<uuid>.mp4"; a path with no dot gives one part, so no
                    // video is uploaded or sent.
                    val split = selectVideoLocalPath.split(".")
                    if (split.size >= 2) {
                        val uploadName = UUID.randomUUID().toString() + "." + split.last()
                        // uploadVideo blocks this IO thread until the upload ends, so the room is
                        // opened only afterwards. A failed upload shows a toast, and the name is
                        // not sent.
                        if (uploadVideo(uploadName)) {
                            openRoomReq.video = uploadName
                        }
                    }
                }



                // Subscribed on the main thread, where the lifecycle binding must be added; the
                // dialog is dismissed in doFinally, on both success and error.
                this.launch(Dispatchers.Main) {
                // The request is subscribed here on the main thread, so the binding to this
                // activity is added on that thread.
                LiveService.get.openRoom(openRoomReq)
                    .bindThreadAndLifeCycle(this@PrepareStartLiveActivity)
                    .doFinally {
                        pd?.let {
                            if (it.isShowing) it.dismiss()
                        }
                        // `this` here is the main-thread coroutine's scope, so the coroutine is
                        // cancelled once the request ends.
                        this.cancel()
                    }.subscribe({
                        // A success result with null data does nothing more; the dialog has
                        // already been dismissed in doFinally.
                        if (it.isSuccess) {
                            it.data?.let {
                                getRoomDetailAndGo(it.room_id)
                            }
                        } else {
                            toast(it.errMsg)
                        }

                    }, {
                        it.printStackTrace()
                    })
                }
            }
        }

        // 横竖屏
        findViewById<ConstraintLayout>(R.id.orientationLayout).setOnClickListener {
            // A new dialog is built only when none exists or the earlier one is no longer added,
            // so repeated taps while it is open do not show a second one.
            if (changeOrientationDialog == null||!changeOrientationDialog!!.isAdded){
                changeOrientationDialog = ChangeOrientationDialog()
                changeOrientationDialog?.setOnItemClickCallBack {
                    // The chosen value is stored first, then the label is refreshed from it, and
                    // the same value is sent at submit time.
                    orientation = it
                    changeViewByOrientation()
                }
                changeOrientationDialog?.show(supportFragmentManager,orientation)
            }
        }
    }

    // 根据orientation修改view的显示文字
    fun changeViewByOrientation(){
        // Example: 1 gives the first label; 0, 2 or any other value gives the second.
        findViewById<TextView>(R.id.orientationNameTV).text = when(orientation){
            1->"竖屏"
            else ->"横屏"
        }
    }

    /**
     * Returns without a request when no user id is stored. On success with data, the room detail
     * is sent as extra "RoomInfo", and this screen closes so back navigation skips it; a failed
     * result shows its errMsg.
     */
    fun getRoomDetailAndGo(roomId: Int) {
        val userInfo = PreferenceUtil.userInfo
        val userId = userInfo?.user_id ?: return
        LiveService.get.getLiveRoomDetail(userId, roomId)
            .bindThreadAndLifeCycle(this).subscribe({
                if (it.isSuccess) {
                    it.data?.let {

                        startActivity(
                            Intent(this, PrepareLiveDetailActivity::class.java)
                                .putExtra(
                                    "RoomInfo",
                                    it
                                )
                        )
                        finish()
                    }
                } else {
                    toast(it.errMsg)
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Uploads the chosen video under uploadName to the picture bucket and waits for it to finish;
     * must run off the main thread. If OssManager.oss is null nothing is uploaded and the call
     * returns at once. Returns whether the upload succeeded.
     */
    fun uploadVideo(uploadName: String): Boolean {
        // Set from the OSS callback thread, and read only after waitUntilFinished has returned.
        var uploaded = false
        val put =
            PutObjectRequest(
                OssManager.pictureBucket, uploadName,
                selectVideoLocalPath
            )

        // When oss is null, task is null and nothing waits, so the method returns false at once.
        val task = OssManager.oss?.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    uploaded = true
                }

                override fun onFailure(
                    request: PutObjectRequest,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // On failure uploaded stays false, so the caller leaves video unset in the
                    // request.
                    toast("视频上传失败")
                }
            })
        // Blocks the calling thread until the upload finishes, which is why this runs from the IO
        // coroutine and not from the main thread.
        task?.waitUntilFinished()
        return uploaded
    }


    // 上传直播封面
    private fun uploadCover(localPath: String) {
        // The UUID becomes the object key and also the value sent as the room image, so it is
        // stored once the upload succeeds.
        val uuid = UUID.randomUUID().toString()

        // The key is a bare UUID with no extension; the displayed URL is OssManager.prefixImg
        // followed by that key.
        val put =
            PutObjectRequest(OssManager.pictureBucket, uuid, localPath)
        val metadata = ObjectMetadata()
        // The content type is always set to JPEG, whatever the compressed file actually holds.
        metadata.contentType = "image/jpeg"
        put.metadata = metadata
        // Unlike uploadVideo, nothing waits on this task: the method returns at once, and the
        // result is applied in the callbacks.
        val task =
            OssManager.oss?.asyncPutObject(put,
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                        // The callback runs off the main thread, so the field update and the Glide
                        // load into the view are posted to the UI thread.
                        runOnUiThread {
                            liveCoverString = uuid
                            GlideApp.with(this@PrepareStartLiveActivity).load(
                                OssManager.prefixImg + uuid
                            ).into(findViewById(R.id.liveCover))
                        }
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so the earlier cover, video, theme or products
        // stay as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 图片、视频、音频选择结果回调
                val result = PictureSelector.obtainMultipleResult(data)
                // maxSelectNum(1) allows one item at most, so the first entry is the picked image;
                // compressPath is used because compress(true) was requested.
                val localPath = result[0].compressPath
                uploadCover(localPath)

            } else if (requestCode == CHANGE_LIVE_NAME) {
                data?.getStringExtra("LiveTheme")?.let {
                    findViewById<TextView>(R.id.liveNameTV).text = it
                }
            } else if (requestCode == CHANGE_LIVE_PWD) {
                data?.getStringExtra("LivePwd")?.let {
                    findViewById<TextView>(R.id.pwdTV).text = it
                }
            } else if (requestCode == CHOOSE_PRODUCT) {
                // New picks are put in front of the current list, add tile included, so earlier
                // picks and the tile are kept.
                data?.getParcelableArrayListExtra<GetRecommendProductPageReturnInfo>("SelectProducts")
                    ?.let {
                        val show = ArrayList<GetRecommendProductPageReturnInfo>()
                        val list = adapter.data
                        show.addAll(it)
                        show.addAll(list!!)
                        adapter.data = show
                    }
            }else if (requestCode == CHOOSE_VIDEO) {
                val result = PictureSelector.obtainMultipleResult(data)

                // From Android 10 (above P) androidQToPath is used, and on older versions path is
                // used; the stored path is uploaded at submit time, and here it only drives the
                // Glide preview.
                selectVideoLocalPath = if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                    result[0].androidQToPath
                }else{
                    result[0].path
                }
                GlideApp.with(this).load(selectVideoLocalPath).into(findViewById(R.id.liveVideo))

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any progress dialog still showing, so it does not outlive the activity's
        // window.
        pd?.dismiss()
    }
}
