/*
 * Shows the details of a live room, passed in as the "RoomInfo" intent extra, before the broadcast
 * starts, and branches on whether the logged-in user is that room's speaker. The speaker sees the
 * password, a product button and two actions. Each action, after a confirm dialog, sends
 * updateRoom with status 1 or 2: 1 opens LiveActivity, 2 discards and closes. Other users get only
 * the product button. A share URL fetched once from LiveService wires the share button, and this
 * activity receives the share results as the UMShareListener. The preview is either a cover image
 * or a Jzvd player, which is released on pause.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View

import cn.jzvd.Jzvd

import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.UpdateRoomReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.LiveProductDialog
import com.brinonor.android.view.widget.TopActionBar

import kotlinx.android.synthetic.main.activity_prepare_live_detail.*

class PrepareLiveDetailActivity : BaseActivity(), UMShareListener {

    // Built lazily by whichever product button is tapped, and kept while still added to the
    // fragment manager. onDestroy dismisses it.
    private var liveProductDialog: LiveProductDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepare_live_detail)

        topBar.setOnLeftClickCallBack {
            finish()
        }

        // The cast is to a non-null type, so a missing or null extra throws here before anything
        // is shown.
        val roomInfo = intent.getParcelableExtra("RoomInfo") as GetLiveRoomDetailReturnInfo
        // Null when no user info is stored. Then the speaker check below fails unless speaker_id
        // is also null.
        val userId = PreferenceUtil.getUserInfo()?.user_id
        val roomId = roomInfo.room_id

        // The share listener is attached only after this request succeeds. Without a room id, or
        // on an error (which is only printed), no listener is set here.
        if (roomId != null) {
            LiveService.get.getLiveRoomShareUrl(roomId).bindThreadAndLifeCycle(this)
                .subscribe({
                    // Inside apply, this refers to the nullable response data, hence the safe
                    // calls in the listener. this@PrepareLiveDetailActivity names the activity.
                    it.data.apply {

                        shareIV.setOnClickListener {
                            val web = UMWeb(this?.share_url)
                            web.title = this?.name
                            web.setThumb(UMImage(this@PrepareLiveDetailActivity,this?.image_url))  //缩略图
                            web.description = ""

                            // Write-storage permission is requested on every tap. The share panel,
                            // limited to WeChat and WeChat Moments, opens only when it is granted.
                            // A denial just shows a toast.
                            RxPermissions(this@PrepareLiveDetailActivity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .bindThreadAndLifeCycle(this@PrepareLiveDetailActivity)
                                .subscribe({
                                    if (it) {
                                        ShareAction(this@PrepareLiveDetailActivity).withMedia(web)
                                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                                            .setCallback(this@PrepareLiveDetailActivity)
                                            .open()
                                    } else {
                                        toast("您拒绝了授权")
                                    }
                                })
                        }
                    }
                }, {
                    it.printStackTrace()
                })
        }

        // Only the room's speaker gets the control panel. Any other user goes to the else branch.
        if (roomInfo.speaker_id == userId) {
            controlLiveLayout.visibility = View.VISIBLE

            // A has_password flag of 1 reveals the password text. Any other value hides the row.
            if (roomInfo.has_password == 1) {
                livePwdLayout.visibility = View.VISIBLE
                pwdTV.text = roomInfo.password
            } else {
                livePwdLayout.visibility = View.GONE
            }


            if (roomInfo.has_product == 1) {
                liveSpeakerProductIV.visibility = View.VISIBLE

                liveSpeakerProductIV.setOnClickListener {
                    // A fresh dialog is created when none exists or the previous one is no longer
                    // added. Otherwise the existing instance is shown again.
                    if (liveProductDialog == null || !liveProductDialog!!.isAdded) {
                        liveProductDialog =
                                LiveProductDialog(roomInfo.products)
                    }
                    liveProductDialog?.show(supportFragmentManager, "LiveProduct")
                }
            } else {
                liveSpeakerProductIV.visibility = View.GONE
            }

            // The open and discard buttons get listeners only when the room has an id, because
            // both send it in UpdateRoomReq.
            if (roomInfo.room_id != null) {
                openLiveLayout.setOnClickListener { _ ->
                    RxPermissions(this).request(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).bindThreadAndLifeCycle(this@PrepareLiveDetailActivity).subscribe({
                        // With several permissions requested together, RxPermissions emits a
                        // single true only when all five are granted.
                        if (it) {
                            // The user id is read again at tap time. If none is stored, the tap
                            // does nothing, and no dialog appears.
                            val userId = PreferenceUtil.getUserInfo()?.user_id

                            userId?.let {
                                val dialog = ConfirmDialog(this,"您确定要现在开播么？")
                                dialog.setOnItemClickCallBack {
                                    // Sends status 1 for this room. On success, the same RoomInfo
                                    // is forwarded to LiveActivity and this screen finishes. On
                                    // failure, the server's errMsg is toasted.
                                    LiveService.get.updateRoom(
                                        UpdateRoomReq(
                                            userId,
                                            roomInfo.room_id,
                                            1
                                        )
                                    ).bindThreadAndLifeCycle(this).subscribe({
                                        if (it.isSuccess) {
                                            startActivity(
                                                Intent(
                                                    this@PrepareLiveDetailActivity,
                                                    LiveActivity::class.java
                                                ).putExtra("RoomInfo", roomInfo)
                                            )
                                            finish()
                                        } else {
                                            toast(it.errMsg)
                                        }
                                    }, {
                                        // Network or parsing errors are printed and reported with
                                        // a generic failure toast, and the screen stays open.
                                        it.printStackTrace()
                                        toast("开播失败")
                                    })
                                }
                                dialog.show(this)
                            }
                        } else {
                            toast("您拒绝了授权")
                        }
                    }, {
                        it.printStackTrace()
                    })
                }

                deleteLiveLayout.setOnClickListener {
                    // The same tap-time user lookup as the open action. No stored user means no
                    // confirm dialog.
                    val userId = PreferenceUtil.getUserInfo()?.user_id

                    userId?.let {
                        val dialog = ConfirmDialog(this,"您确定要废弃本次直播么？")
                        dialog.setOnItemClickCallBack {
                            // The discard action sends status 2 for the same room. On success it
                            // toasts and finishes without opening any other screen.
                            LiveService.get.updateRoom(
                                UpdateRoomReq(
                                    userId,
                                    roomInfo.room_id,
                                    2
                                )
                            ).bindThreadAndLifeCycle(this).subscribe({
                                if (it.isSuccess) {
                                    toast("废弃成功")
                                    finish()
                                } else {
                                    toast(it.errMsg)
                                }
                            }, {
                                it.printStackTrace()
                                toast("废弃失败")
                            })
                        }
                        dialog.show(this)
                    }
                }
            }
        } else {
            // Non-speakers never see the control panel or the password, whatever the has_password
            // flag is.
            controlLiveLayout.visibility = View.GONE

            livePwdLayout.visibility = View.GONE


            // Non-speakers use their own product button, but it shares the same dialog field as
            // the speaker button.
            if (roomInfo.has_product == 1) {
                liveProductIV.visibility = View.VISIBLE

                liveProductIV.setOnClickListener {
                    if (liveProductDialog == null || !liveProductDialog!!.isAdded) {
                        liveProductDialog =
                                LiveProductDialog(roomInfo.products)
                    }
                    liveProductDialog?.show(supportFragmentManager, "LiveProduct")
                }
            } else {
                liveProductIV.visibility = View.GONE
            }
        }

        // An empty or null video_url shows only the center-cropped cover. Otherwise the Jzvd
        // player is set up with an empty title, and the same cover is loaded as its poster.
        if (roomInfo.video_url.isNullOrEmpty()) {
            GlideApp.with(this)
                .load(roomInfo.image_url)
                .centerCrop()
                .into(liveIV)

            liveIV.visibility = View.VISIBLE
            videoLayout.visibility = View.GONE
        } else {
            liveIV.visibility = View.GONE
            videoLayout.visibility = View.VISIBLE

            showVideo.setUp(roomInfo.video_url,"")

            GlideApp.with(this)
                .load(roomInfo.image_url)
                .into(showVideo.posterImageView)
        }

        // Open time and theme are shown as received, with no formatting.
        liveTimeTV.text = roomInfo.open_time
        liveNameTV.text = roomInfo.theme
    }

    override fun onPause() {
        super.onPause()
        // Stops and releases any Jzvd playback whenever the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // Jzvd gets the back press first. When it returns true, the activity stays. Otherwise
        // normal back handling finishes it.
        if (Jzvd.backPress()) return

        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismisses the product dialog only if one was ever created.
        liveProductDialog?.dismiss()
    }

    // The share callbacks come from ShareAction.setCallback in the share listener. Cancel and
    // error show toasts, while start and result do nothing.
    override fun onCancel(platform: SHARE_MEDIA?) {
        toast("分享取消")
    }

    override fun onResult(platform: SHARE_MEDIA?) {

    }

    override fun onStart(platform: SHARE_MEDIA?) {
    }

    // The throwable may be null, so it is printed only when present.
    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
        throwable?.printStackTrace()
        toast("分享失败")
    }
}
