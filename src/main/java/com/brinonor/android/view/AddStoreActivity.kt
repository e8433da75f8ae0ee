/*
 * Collects the fields of a new store into one shared AddStoreReq and submits it. Each row opens a
 * picker or a child screen. The results come back through onActivityResult, which copies them into
 * the request and the matching text view. A picked image is cropped, then uploaded to OSS under a
 * random key, and that key becomes the request's image. Confirm checks the required fields in a
 * fixed order before calling OrderService.addStore, and the screen finishes only when the server
 * reports success.
 */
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
import com.luck.picture.lib.entity.LocalMedia
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AddStoreReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.widget.ChangeStoreStatusDialog
import kotlinx.android.synthetic.main.activity_add_store.*
import java.util.UUID

/**
 *@desc:添加门店界面
 */
class AddStoreActivity :BaseActivity() {

    /**
     * Kept between clicks so that a second tap while the dialog is still added does not stack
     * another copy.
     */
    var changeStoreStatusDialog:ChangeStoreStatusDialog?=null

    /**
     * Single mutable request written by the click handlers, onActivityResult and the upload
     * callback, and read only when confirm is pressed.
     */
    var addStoreReq = AddStoreReq()

    /**
     * Request codes for the child screens. onActivityResult tests PictureConfig.CHOOSE_REQUEST
     * first, so any of these equal to it would be routed to the image branch.
     */
    val CHANGE_NAME=34//修改门店名称
    val CHANGE_ADDRESS=51//修改门店地址
    val CHANGE_TIME=68//修改营业时间
    val CHANGE_MAP=85//修改门店坐标
    val CHANGE_ACCOUNT=102//修改登录账号

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_store)
        // storeId is only forwarded to the map screen. An agentId of -1 makes confirm return
        // silently.
        val storeId=intent.getIntExtra("StoreId",-1)
        val agentId=intent.getIntExtra("AgentId",-1)
        topBar.setTitle("添加店铺")

        addStoreReq.agent_id=agentId
        // A new store starts open, so the label shows 营业中.
        addStoreReq.is_close=0
        storeStatusTV.text=if(addStoreReq.is_close==1) "歇业中" else "营业中"
        storeTimeTV.text="${addStoreReq.open_time}-${addStoreReq.close_time}"

        topBar.setOnLeftClickCallBack {
            finish()
        }

        storeAvatarLayout.setOnClickListener {
            // The result is true only when all three permissions are granted. In that case the
            // gallery opens for one image with a 1:1 crop and compression, and the pick is
            // delivered to onActivityResult under CHOOSE_REQUEST.
            RxPermissions(this)
                .request(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it){
                        PictureSelector.create(this)
                            .openGallery(PictureMimeType.ofImage())
                            .selectionMode(PictureConfig.SINGLE)//单选
                            .maxSelectNum(1)
                            .showCropFrame(true)//显示裁剪框
                            .compress(true)
                            .enableCrop(true)//裁剪
                            .withAspectRatio(1,1)
                            .synOrAsy(false)
                            .scaleEnabled(true)
                            .loadImageEngine(GlideEngine.createGlideEngine())
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }else
                        toast("您拒绝了授权")

                },{
                    // Errors from the permission request are only printed; the user sees nothing.
                    it.printStackTrace()
                })
        }

        storeStausLayout.setOnClickListener {
            // isAdded is true while the dialog fragment is attached, so repeated taps are ignored
            // until it is dismissed.
            if (changeStoreStatusDialog?.isAdded == true)
                return@setOnClickListener
            changeStoreStatusDialog= ChangeStoreStatusDialog()
            changeStoreStatusDialog?.setOnItemClickCallBack {
                // The dialog reports the chosen item, converted to an Int; 1 is treated as closed
                // and any other value as open.
                addStoreReq.is_close=it.toInt()
                storeStatusTV.text=if(addStoreReq.is_close==1) "歇业中" else "营业中"
            }
            // Preselects the current status, using 0 (open) when is_close is null.
            changeStoreStatusDialog?.show(supportFragmentManager,addStoreReq.is_close?:0)
        }

        storeMapLayout.setOnClickListener {
            startActivity(Intent(this,ChangeStoreMapActivity::class.java)
                .putExtra("Lng",addStoreReq.lng)
                .putExtra("Lat",addStoreReq.lat))

        }

        // StoreNameActivity serves both name and address. IsModifyName picks the mode, and the
        // result comes back under StoreName or StoreAddress.
        storeNameLayout.setOnClickListener {
            startActivityForResult(Intent(this,StoreNameActivity::class.java)
                .putExtra("IsModifyName",true)
                .putExtra("StoreName",addStoreReq.name),CHANGE_NAME)
        }

        storeLoginLayout.setOnClickListener {
            startActivityForResult(Intent(this,StoreAccountActivity::class.java),CHANGE_ACCOUNT)
        }

        storeAddressLayout.setOnClickListener {
            startActivityForResult(Intent(this,StoreNameActivity::class.java)
                .putExtra("IsModifyName",false)
                .putExtra("StoreAddress",addStoreReq.address),CHANGE_ADDRESS)
        }

        storeTimeLayout.setOnClickListener {
            startActivityForResult(Intent(this,ChangeStoreTimeActivity::class.java)
                .putExtra("OpenTime",addStoreReq.open_time)
                .putExtra("CloseTime",addStoreReq.close_time),CHANGE_TIME)
        }

        // Sends IsAdd and the stored coordinates as Doubles, which are null while unset. The
        // answer returns under CHANGE_MAP.
        storeMapLayout.setOnClickListener {
            startActivityForResult(Intent(this,ChangeStoreMapActivity::class.java)
                .putExtra("IsAdd",true)
                .putExtra("StoreId",storeId)
                .putExtra("Lng",addStoreReq.lng?.toDouble())
                .putExtra("Lat",addStoreReq.lat?.toDouble()),CHANGE_MAP)
        }


        // Checks run in this order: agent, image, name, coordinates, address. Only the first
        // failure is toasted. Login name and opening hours are not checked.
        confirmTV.setOnClickListener {
            if (agentId==-1)
                return@setOnClickListener
            if (addStoreReq.image.isNullOrEmpty()) {
                toast("请设置门店图片")
                return@setOnClickListener
            }

            if (addStoreReq.name.isNullOrEmpty()) {
                toast("请设置门店名称")
                return@setOnClickListener
            }

            if (addStoreReq.lat.isNullOrEmpty()||addStoreReq.lng.isNullOrEmpty()) {
                toast("请设置门店地图位置")
                return@setOnClickListener
            }

            if (addStoreReq.address.isNullOrEmpty()) {
                toast("请设置门店地址")
                return@setOnClickListener
            }

            // On isSuccess the screen closes. Otherwise the server's errMsg is toasted, and
            // transport errors are only printed.
            OrderService.get.addStore(addStoreReq)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        toast("添加成功")
                        finish()
                    }
                    else toast(it.errMsg)
                },{
                    it.printStackTrace()
                })
        }

    }

    /**
     * Uploads to the picture bucket with a fresh UUID as the object key and a JPEG content type.
     * If getOss() returns null, no upload starts and no callback fires.
     */
    private fun uploadAvatar(localPath: String) {
        val uuid: String = UUID.randomUUID().toString()
        val put = PutObjectRequest(OssManager.pictureBucket, uuid, localPath)
        val metadata = ObjectMetadata()
        metadata.contentType = "image/jpeg"
        put.metadata = metadata

        // 异步上传
        OssManager.getOss()?.asyncPutObject(
            put,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                // The request's image takes the object key once the object is stored. The submit
                // check only tests that this key is non-empty.
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    // The write is posted to the main thread, where the confirm handler reads the
                    // request.
                    runOnUiThread { addStoreReq.image=uuid }
                }

                override fun onFailure(
                    request: PutObjectRequest,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // A failed upload only shows a toast. The key of an earlier upload, if any,
                    // stays in the request.
                    toast("图片上传失败")
                }
            })
    }

    /**
     * Only RESULT_OK is handled; a cancelled child screen leaves the request unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==PictureConfig.CHOOSE_REQUEST){
                val selectList: List<LocalMedia> = PictureSelector.obtainMultipleResult(data)
                // Single selection mode means the first entry is the picked image.
                val media=selectList[0]

                // The upload runs in the background while the preview loads at once. Pressing
                // confirm before the upload succeeds fails the image check.
                uploadAvatar(media.compressPath)

                GlideApp.with(this).load(media.compressPath).into(storeAvatarIV)
            }else if (requestCode==CHANGE_NAME){
                val name=data?.getStringExtra("StoreName")
                // A missing name extra leaves the earlier value in place.
                if (name!=null) {
                    storeNameTV.text=name
                    addStoreReq.name=name
                }
            }else if (requestCode==CHANGE_ACCOUNT){
                val storeAccount=data?.getStringExtra("StoreAccount")
                if (storeAccount!=null){
                    storeLoginTV.text=storeAccount
                    addStoreReq.loginname=storeAccount
                }
            }else if (requestCode==CHANGE_ADDRESS){
                val address=data?.getStringExtra("StoreAddress")
                if (address!=null) {
                    storeAddressTV.text=address
                    addStoreReq.address=address
                }
            }else if (requestCode==CHANGE_TIME){
                val openTime=data?.getStringExtra("OpenTime")
                val closeTime=data?.getStringExtra("CloseTime")
                // Both times are copied as received, even when an extra is absent.
                addStoreReq.open_time=openTime
                addStoreReq.close_time=closeTime
                storeTimeTV.text="${openTime}-${closeTime}"

            }else if (requestCode==CHANGE_MAP){
                val province=data?.getStringExtra("Province")
                val city=data?.getStringExtra("City")
                val district=data?.getStringExtra("District")
                val lng=data?.getDoubleExtra("Lng",0.0)
                val lat=data?.getDoubleExtra("Lat",0.0)
                // Province, city and district are overwritten on every map result, even with null.
                addStoreReq.province=province
                addStoreReq.city=city
                addStoreReq.district=district
                // A coordinate of exactly 0.0 counts as not set and is not stored. For example,
                // Lng 116.4 is stored as "116.4", and that string passes the confirm check.
                if (lng!=0.0) addStoreReq.lng= lng.toString()
                if (lat!=0.0) addStoreReq.lat= lat.toString()

            }
        }
    }
}
