/*
 * Lets the user review each product of an order, attach photos per product and submit everything
 * as one comment request. Tapping add-image on a row asks for camera and storage permissions,
 * remembers the row position and opens the gallery picker pre-filled with that row's current
 * selection; onActivityResult then writes the chosen media back into that product. On confirm, a
 * callable walks the adapter's products, uploads each non-empty selection to the OSS picture
 * bucket one file at a time, stores the returned object keys as the product's images and then
 * sends the order comment. The progress dialog is closed when the request ends and again in
 * onDestroy.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.luck.picture.lib.entity.LocalMedia
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CommentProduct
import com.brinonor.android.bean.CommentProductReq
import com.brinonor.android.global.GlideEngine
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.view.adapter.CommentProductAdapter
import kotlinx.android.synthetic.main.activity_comment_product.*
import java.util.UUID

class CommentProductActivity : BaseActivity() {

    /**
     * Progress dialog for the submit request; null until the first confirm tap and replaced by a
     * new dialog on each tap.
     */
    private var pd: ProgressDialog? = null
    val adapter = CommentProductAdapter()
    /**
     * -1 means no row has been picked, and onActivityResult ignores picker results while it is -1.
     */
    var currentChangePosition = -1 // 当前需要上传照片的商品位置
    /**
     * Handed to the picker as already-selected media and replaced by the picker result; when the
     * picker opens it is the same list object as the product's fakeImages.
     */
    var currentChangeList: ArrayList<LocalMedia>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_product)

        // Products arrive as a parcelable list under "Products" and are null if that extra is
        // absent.
        val products = intent.getParcelableArrayListExtra<CommentProduct>("Products")

        val orderId = intent.getStringExtra("OrderId")

        commentRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The callback receives the row position and its product; the position is kept so the
        // picker result can be matched back to the same row.
        adapter.setOnAddImgCallback { position, product ->
            RxPermissions(this@CommentProductActivity)
                .request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .bindThreadAndLifeCycle(this)
                .subscribe {
                    // RxPermissions emits true here only when every requested permission was
                    // granted.
                    if (it) {
                        currentChangePosition = position
                        // Seeding the picker with this list shows earlier picks as already checked
                        // instead of starting an empty selection.
                        currentChangeList = product.fakeImages
                        PictureSelector.create(this@CommentProductActivity)
                            .openGallery(PictureMimeType.ofImage()) // 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .selectionMode(PictureConfig.MULTIPLE)// 单选or多选
                            .maxSelectNum(9) // 最大图片选择数量
                            .previewImage(true)// 是否可预览图片
                            .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间 如设置 .glideOverride()无效
                            .compress(true) // 是否压缩图片
                            .selectionMedia(currentChangeList)// 是否传入已选图片
                            .loadImageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                            .forResult(PictureConfig.CHOOSE_REQUEST) //结果回调 code
                    } else {
                        toast("您拒绝了授权")
                    }
                }
        }
        commentRV.adapter = adapter
        adapter.setData(products)

        confirmTV.setOnClickListener {
            pd?.setCancelable(false)
            pd?.setCanceledOnTouchOutside(false)
            // A new non-cancelable dialog is shown for each tap; doFinally below dismisses it when
            // the request completes or fails.
            pd = ProgressDialog.show(this, null, "评论提交中...")

            // Read when confirm is tapped rather than when the screen opens.
            val userId = PreferenceUtil.userInfo?.user_id
            val list = arrayListOf<CommentProduct>()
            // Uploads run one by one on a worker thread, because upLoadPictures waits on each task
            // before the request is built.
            Observable.fromCallable {
                // Every product is added to the request, with or without photos; a product whose
                // fakeImages is null or empty keeps whatever images it already had.
                adapter.data?.forEach { product ->
                    product.fakeImages?.apply {
                        // For example, three picked photos become three object keys in pick order,
                        // but a photo whose upload fails adds no key, leaving a shorter list.
                        if (isNotEmpty()) product.images = upLoadPictures(this)
                    }

                    list.add(product)
                }

                // The double bang fails the request when no user is stored in preferences.
                CommentProductReq(userId!!, orderId, list)
            }.flatMap { ProductService.get.orderComment(it) }
                    .bindThreadAndLifeCycle(this)
                    .doFinally {
                        // Only dismissed while still showing, since onDestroy may already have
                        // dismissed it.
                        if (pd?.isShowing == true) {
                            pd?.dismiss()
                        }
                    }
                    .subscribe({
                        // On success the screen closes; a server-side failure shows its errMsg and
                        // keeps the screen open so the user can submit again.
                        if (it.isSuccess) {
                            toast("评论成功")
                            finish()
                        } else toast(it.errMsg)
                    }, {
                        // Reached for upload, network or request-building errors.
                        it.printStackTrace()
                        toast("评论失败")
                    })
        }
    }

    /**
     * Uploads the given media and returns the object keys of the files that were stored, or null
     * for a null or empty list. Each file gets a random UUID key in the picture bucket, read from
     * its compressed path and tagged as JPEG. waitUntilFinished blocks the calling thread for each
     * file, so this must not run on the main thread. If the OSS client is null, no task is started
     * and an empty list is returned.
     */
    private fun upLoadPictures(selectList: ArrayList<LocalMedia>?): ArrayList<String>? {
        val urlList = arrayListOf<String>()
        if (selectList.isNullOrEmpty()) {
            return null
        }
        val i = 0
        selectList.forEach { media ->
            val fileKey = UUID.randomUUID().toString()
            // compressPath is the file to upload, which relies on the picker being opened with
            // compress(true).
            val put = PutObjectRequest(OssManager.pictureBucket, fileKey, media.compressPath)
            val metaData = ObjectMetadata()
            metaData.contentType = "image/jpeg"

            put.metadata = metaData

            val task = OssManager.oss?.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    // Only the object key is stored, not a full URL.
                    urlList.add(fileKey)
                }

                // 客户端异常和服务端异常通常只有一个非空
                override fun onFailure(request: PutObjectRequest, clientException: ClientException?, serviceException: ServiceException?) {
                    // A failed upload shows a toast and the loop goes on with the next file.
                    toast("第${i}张图片上传失败")
                }
            })
            // Blocks until this upload ends, so files go out one at a time and their keys keep the
            // picker's order.
            task?.waitUntilFinished()
        }

        return urlList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, another request code or no chosen row all leave the product data
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST && currentChangePosition != -1) {
            currentChangeList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            // An empty result is stored as an empty list, which the submit step treats as having
            // no new photos.
            if (currentChangeList.isNullOrEmpty()) {
                currentChangeList = arrayListOf()
            }

            val product = adapter.data?.get(currentChangePosition)
            product?.fakeImages = currentChangeList
            // The whole list is redrawn so the row shows its new selection.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the dialog does not outlive the activity's window.
        pd?.dismiss()
    }
}
