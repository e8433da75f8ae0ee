/*
 * Lets a user view and edit one store's avatar, open status, name, address, hours and map
 * position. The store id comes from the launching intent, and getStoreInfo fetches the details,
 * fills the labels and sets each row's click handler, so the rows do nothing until a fetch
 * succeeds. Edits come back from a dialog or through onActivityResult, and most are sent by
 * updateStoreInfo as a single key-value change, after which the store is fetched again. A new
 * avatar goes through a permission check, an image picker and an upload, then an update that
 * carries the new object key.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.brinonor.android.bean.StoreInfo
import com.brinonor.android.bean.StoreInfoUpdateReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.widget.ChangeStoreStatusDialog
import com.brinonor.android.view.widget.TopActionBar
import de.hdodenhof.circleimageview.CircleImageView
import java.util.UUID

class ModifyStoreActivity: BaseActivity() {

    var changeStoreStatusDialog: ChangeStoreStatusDialog? = null
    var storeInfo: StoreInfo? = null
    /**
     * Stays -1 when the intent carries no StoreId. In that case nothing is fetched, no row
     * handlers are set and updateStoreInfo sends nothing.
     */
    var storeId = -1
    /**
     * These are request codes for startActivityForResult, and onActivityResult uses them to tell
     * which screen returned. They must differ from each other and from
     * PictureConfig.CHOOSE_REQUEST.
     */
    val CHANGE_NAME = 34
    val CHANGE_ADDRESS = 51
    val CHANGE_TIME = 68
    val CHANGE_MAP = 85

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_store)

        storeId = intent.getIntExtra("StoreId", -1)
        if (storeId != -1) getStoreInfo(storeId)

        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack { finish() }

        findViewById<ConstraintLayout>(R.id.storeAvatarLayout).setOnClickListener {
            // RxPermissions emits a single Boolean for the whole request, and it is true only when
            // camera, write and read storage are all granted.
            RxPermissions(this)
                    .request(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it) {
                            // Picks one image, crops it to a 1:1 square and compresses it. The
                            // chosen file comes back in onActivityResult under
                            // PictureConfig.CHOOSE_REQUEST.
                            PictureSelector
                                    .create(this)
                                    .openGallery(PictureMimeType.ofImage())
                                    .selectionMode(PictureConfig.SINGLE)
                                    .maxSelectNum(1)
                                    .showCropFrame(true)
                                    .compress(true)
                                    .enableCrop(true)
                                    .withAspectRatio(1, 1)
                                    .synOrAsy(false)
                                    .scaleEnabled(true)
                                    .loadImageEngine(GlideEngine.createGlideEngine())
                                    .forResult(PictureConfig.CHOOSE_REQUEST)
                        } else {
                            toast("您拒绝了授权")
                        }
                    }, {
                        // A failed permission request is only logged, and the user sees no
                        // message.
                        it.printStackTrace()
                    })
        }
    }

    /**
     * Fetches the store and on success fills the avatar, status, name, address and hours views. It
     * then sets the row click handlers, each of which captures this response's data, so the rows
     * open with the values from the latest fetch. Every reload replaces the handlers set by the
     * one before.
     */
    fun getStoreInfo(storeId: Int) {
        UserService.get
                .getStoreDetail(storeId)
                .bindThreadAndLifeCycle(this)
                .subscribe(
                        {
                            if (it.isSuccess()) {
                                it.data?.let { data ->
                                    GlideApp.with(this).load(data.image_url).into(findViewById<CircleImageView>(R.id.storeAvatarIV))
                                    // An is_close of 0 shows the open label, and any other value
                                    // shows the closed one.
                                    findViewById<TextView>(R.id.storeStatusTV).text =
                                            if (data.is_close == 0) "营业中" else "歇业中"
                                    findViewById<TextView>(R.id.storeNameTV).text = data.name
                                    findViewById<TextView>(R.id.storeAddressTV).text = data.address

                                    findViewById<ConstraintLayout>(R.id.storeStausLayout).setOnClickListener {
                                        // A new dialog is made only when none exists or the last
                                        // one is no longer added. This keeps two quick taps from
                                        // showing two dialogs.
                                        if (changeStoreStatusDialog == null || changeStoreStatusDialog?.isAdded != true) {
                                            changeStoreStatusDialog = ChangeStoreStatusDialog()
                                            changeStoreStatusDialog?.setOnItemClickCallBack {
                                                // The value picked in the dialog is sent as the new
                                                // is_close, and the reload that follows the update
                                                // refreshes the status label.
                                                updateStoreInfo("is_close", it)
                                            }
                                            changeStoreStatusDialog?.show(supportFragmentManager, data.is_close)
                                        }
                                    }
                                    findViewById<TextView>(R.id.storeTimeTV).text = "${data.open_time}-${data.close_time}"
                                    findViewById<ConstraintLayout>(R.id.storeMapLayout).setOnClickListener {
                                        startActivity(Intent(this, ChangeStoreMapActivity::class.java)
                                                .putExtra("Lng", data.lng).putExtra("Lat", data.lat))
                                    }
                                    // The same StoreNameActivity edits either the name or the
                                    // address, chosen by IsModifyName. The extra key sent here is
                                    // the key onActivityResult reads back.
                                    findViewById<ConstraintLayout>(R.id.storeNameLayout).setOnClickListener {
                                        startActivityForResult(Intent(this, StoreNameActivity::class.java)
                                                .putExtra("IsModifyName", true)
                                                .putExtra("StoreName", data.name), CHANGE_NAME)
                                    }
                                    findViewById<ConstraintLayout>(R.id.storeAddressLayout).setOnClickListener {
                                        startActivityForResult(Intent(this, StoreNameActivity::class.java)
                                                .putExtra("IsModifyName", false)
                                                .putExtra("StoreAddress", data.address), CHANGE_ADDRESS)
                                    }
                                    findViewById<ConstraintLayout>(R.id.storeTimeLayout).setOnClickListener {
                                        startActivityForResult(Intent(this, ChangeStoreTimeActivity::class.java)
                                                .putExtra("StoreId", storeId)
                                                .putExtra("OpenTime", data.open_time)
                                                .putExtra("CloseTime", data.close_time), CHANGE_TIME)
                                    }
                                    // Setting a click listener replaces any earlier one on the
                                    // same view, so this handler, which passes StoreId and expects
                                    // CHANGE_MAP, is the one that runs for the map row.
                                    findViewById<ConstraintLayout>(R.id.storeMapLayout).setOnClickListener {
                                        startActivityForResult(Intent(this, ChangeStoreMapActivity::class.java)
                                                .putExtra("StoreId", storeId)
                                                .putExtra("Lng", data.lng)
                                                .putExtra("Lat", data.lat), CHANGE_MAP)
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

    /**
     * Sends one field change for the current store. Success, a refused update and a network error
     * all end in getStoreInfo, so the screen always redraws from the server's copy.
     */
    fun updateStoreInfo(key: String, value: String) {
        if (storeId == -1) return
        OrderService.get.storeInfoUpdate(StoreInfoUpdateReq(storeId, key, value))
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess()) {
                        getStoreInfo(storeId)
                    } else {
                        toast(it.errMsg)
                        // The label already shows the unsaved value; reloading shows the saved one.
                        getStoreInfo(storeId)
                    }
                }, {
                    it.printStackTrace()
                    // A network error prints the trace and shows a generic failure toast, unlike a
                    // refused request, which shows the server's errMsg.
                    toast("修改失败")
                    getStoreInfo(storeId)
                })
    }

    private fun uploadAvatar(localPath: String) {
        // A random UUID is used as the object key, so two uploads never share a key.
        val objectKey = UUID.randomUUID().toString()
        val putRequest = PutObjectRequest(OssManager.pictureBucket, objectKey, localPath)

        val metadata = ObjectMetadata()
        // The content type is always set to JPEG, whatever format the picked file has.
        metadata.contentType = "image/jpeg"
        putRequest.metadata = metadata

        // When OssManager.oss is null, nothing is uploaded and no message is shown, but the local
        // preview set in onActivityResult stays on screen.
        OssManager.oss?.let {
            it.asyncPutObject(putRequest,
                    object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                            // The random object key is stored on the store as its image, so each
                            // upload writes a new object rather than overwriting an older one. The
                            // request is bound to this screen, which only the main thread may do.
                            runOnUiThread { updateStoreInfo("image", objectKey) }
                        }

                        override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                            toast("图片上传失败")
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // Single-selection mode means the list holds one item, so index 0 is the chosen
                // image. compressPath is used because compress(true) was set on the picker.
                val result = PictureSelector.obtainMultipleResult(data)[0]
                uploadAvatar(result.compressPath)
                // The avatar view shows the local file at once, before the upload and the store
                // update finish.
                GlideApp.with(this).load(result.compressPath).into(findViewById<CircleImageView>(R.id.storeAvatarIV))
            } else if (requestCode == CHANGE_NAME) {
                val name = data?.getStringExtra("StoreName")
                if (name != null) {
                    // The label is updated at once, before the server answers. A failed update
                    // shows a toast and reloads the store, which puts the saved text back.
                    findViewById<TextView>(R.id.storeNameTV).text = name
                    updateStoreInfo("name", name)
                }
            } else if (requestCode == CHANGE_ADDRESS) {
                val address = data?.getStringExtra("StoreAddress")
                if (address != null) {
                    // This follows the same pattern as the name branch: the label shows the new
                    // address first, and the update's reload then confirms or replaces it.
                    findViewById<TextView>(R.id.storeAddressTV).text = address
                    updateStoreInfo("address", address)
                }
            } else if (requestCode == CHANGE_TIME || requestCode == CHANGE_MAP) {
                // These screens receive StoreId, and no result data is read here. The store is
                // simply fetched again to show the current hours and position.
                if (storeId != -1)
                    getStoreInfo(storeId)
            }
        }
    }
}
