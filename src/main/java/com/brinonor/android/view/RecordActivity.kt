/*
 * Plays a recorded live-room video from the room info passed in the intent, and fills in the
 * speaker details, follow button, product list and share button around it. onCreate does all the
 * setup once. For play_type 2 it adds an orientation toggle, which rebuilds the constraints
 * through changePositionByOrderTypeLayout. The share button only gets a click handler after the
 * share-URL request succeeds. The activity is itself the share callback, and onPause,
 * onBackPressed and onDestroy hand video and dialog cleanup to Jzvd and the product dialog.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.constraintlayout.widget.ConstraintSet

import cn.jzvd.Jzvd

import com.jaeger.library.StatusBarUtil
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
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.widget.LiveProductDialog

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_record.*

class RecordActivity : BaseActivity(), UMShareListener {
    // Holds the product dialog between taps so an instance that is still attached can be shown
    // again; onDestroy dismisses it.
    private var liveProductDialog: LiveProductDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setColor(this, Color.parseColor("#000000"), 0)
        val roomInfo = intent.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")
        val videoId = roomInfo.sid
        // The video URL is the OSS prefix joined with the room's sid.
        recordVideo.setUp(OssManager.prefixImg + videoId, "")
        recordVideo.startVideoAfterPreloading()
        val userInfo = PreferenceUtil.getUserInfo()
        // If no user is stored, the left side is null, so the follow button is hidden only when
        // speaker_id is also null. When the viewer is not the speaker, only is_follow == 0 makes
        // it visible; null or any other value leaves the layout's own visibility.
        if (userInfo?.user_id == roomInfo.speaker_id){
            followTV.visibility = View.GONE
        } else {
            roomInfo.is_follow?.let {
                if (it == 0) {
                    followTV.visibility = View.VISIBLE
                }
            }
        }

        val constraintSet = ConstraintSet()
        constraintSet.clone(mainLayout)
        // Only play_type 2 gets a 4:3 video box and the fullscreen controls.
        if (roomInfo.play_type == 2) {
            constraintSet.setDimensionRatio(R.id.ossRecordVideo, "4:3")
            fullScreenIV.visibility = View.VISIBLE
            fullScreenIcon.visibility = View.VISIBLE
            fullScreenIV.setOnClickListener {
                // The toggle goes to landscape only when the current request is portrait; any
                // other value, including an unset one, switches to portrait.
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // This runs after requestedOrientation is assigned, so the layout method reads the
                // new orientation.
                changePositionByOrderTypeLayout()
            }
        } else {
            constraintSet.setDimensionRatio(R.id.ossRecordVideo, "")
            fullScreenIV.visibility = View.GONE
            fullScreenIcon.visibility = View.GONE
        }
        constraintSet.applyTo(mainLayout)

        if (roomInfo.has_product == 1) {
            mallIcon.visibility = View.VISIBLE
            mallIcon.setOnClickListener {
                if (liveProductDialog != null) {
                    // A dialog that is no longer added is replaced by a new instance built from
                    // the same product list.
                    if (!liveProductDialog!!.isAdded) {
                        liveProductDialog = LiveProductDialog(roomInfo.products)
                    }
                } else {
                    liveProductDialog = LiveProductDialog(roomInfo.products)
                }
                liveProductDialog?.show(supportFragmentManager, "LiveProduct")
            }
        } else {
            mallIcon.visibility = View.GONE
        }
        GlideApp.with(this).load(roomInfo.avatar_url)
            .into(avatarIV)
        speakerNameTV.text = roomInfo.nickname
        liveThemeTV.text = roomInfo.theme

        // With a null room_id no request is made, and liveShareIV keeps no click handler from this
        // code.
        roomInfo.room_id?.let { roomId ->
            bindThreadAndLifeCycle(LiveService.get.getLiveRoomShareUrl(roomId), this)
                .subscribe(Consumer { response ->
                    if (!response.isSuccess) return@Consumer
                    val share = response.data
                    liveShareIV.setOnClickListener {
                        val web = UMWeb(share?.share_url)
                        web.title = share?.name
                        web.setThumb(UMImage(this, share?.image_url))
                        web.description = ""
                        // Storage permission is requested again on every tap. Sharing opens only
                        // if it is granted; a refusal shows a toast.
                        val observable =  RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        bindThreadAndLifeCycle(observable, this)
                            .subscribe(Consumer {
                                if (it) {
                                    ShareAction(this)
                                        .withMedia(web)
                                        .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .setCallback(this)
                                        .open()
                                } else {
                                   "您拒绝了授权".toast()
                                }
                            })
                    }
                }, Consumer {
                    it.printStackTrace()
                })
        }

        liveCloseIV.setOnClickListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases all players whenever the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // When the player reports that it handled the press, the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    // Adjusts widths, video aspect ratio and fullscreen flag to the requested orientation
    private fun changePositionByOrderTypeLayout() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(mainLayout)
        // Portrait sets percent widths 0.5, 0.1 and 0.14, restores 4:3 and clears fullscreen.
        // Landscape sets 0.26 and 0.06 and leaves iconBackHome at whatever width the cloned set
        // already has.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            fullScreenIcon.setImageResource(R.drawable.icon_full)
            constraintSet.constrainPercentWidth(R.id.speakerNameLayout, 0.5f)
            constraintSet.constrainPercentWidth(R.id.followTV, 0.1f)
            constraintSet.constrainPercentWidth(R.id.iconBackHome, 0.14f)
            constraintSet.setDimensionRatio(R.id.ossRecordVideo, "4:3")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            fullScreenIcon.setImageResource(R.drawable.icon_cancel_full)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            constraintSet.constrainPercentWidth(R.id.speakerNameLayout, 0.26f)
            constraintSet.constrainPercentWidth(R.id.followTV, 0.06f)
            constraintSet.setDimensionRatio(R.id.ossRecordVideo, "")
        }
        constraintSet.applyTo(mainLayout)
    }
    // Share start and success need no handling; only cancel and error show a toast.
    override fun onStart(platform: SHARE_MEDIA?) {
    }

    override fun onResult(platform: SHARE_MEDIA?) {
    }

    override fun onCancel(platform: SHARE_MEDIA?) {
        "分享取消".toast()
    }

    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
        "分享失败${throwable?.printStackTrace()}".toast()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the product dialog if one was ever created, so it is not left attached after
        // the activity is destroyed.
        liveProductDialog?.dismiss()
    }
}
