/*
 * Handles the co-hosting button. If the activity is busy, it only shows a toast. Otherwise it
 * opens a confirm dialog to end co-hosting when isLiveTogether is set, or to request it when not.
 * Each dialog gets a confirm action and a cancel action that take this listener and read its
 * activity, userId and userInfo. Only one dialog is kept, in the activity's confirmDialog field.
 */
package com.brinonor.android.view

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.global.toast
import com.brinonor.android.view.widget.ConfirmDialog

class TogetherButtonClickListener(val activity: LiveActivity, val userId: Int?, val userInfo: UserInfo?): View.OnClickListener {
    override fun onClick(view: View) {
        // Portrait passes ORIENTATION_PORTRAIT and any other orientation ORIENTATION_LANDSCAPE to ConfirmDialog.
        val orientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { // 竖屏
            Configuration.ORIENTATION_PORTRAIT
        } else { // 横屏
            Configuration.ORIENTATION_LANDSCAPE
        }
        // This check comes before both branches, so ending co-hosting is blocked while busy as
        // well.
        if (activity.isBusy) {
            toast("连麦忙线中，请稍后再试")
            return
        }
        if (activity.isLiveTogether) {
            // The != true test covers a null or hidden dialog, so repeated taps don't open a
            // second one.
            if (activity.confirmDialog?.isShowing != true) {
                activity.confirmDialog = ConfirmDialog(activity, "确认要结束连麦么？", orientation)
                activity.confirmDialog?.setOnItemClickCallBack(EndTogetherConfirmAction(this))
                activity.confirmDialog?.setOnCancelClickCallBack(EndTogetherCancelAction(this))
                activity.confirmDialog?.show(activity)
            }
        } else {
            if (activity.confirmDialog?.isShowing != true) {
                activity.confirmDialog = ConfirmDialog(activity,"确认要向主播申请连麦么？", orientation)
                activity.confirmDialog?.setOnItemClickCallBack(RequestTogetherConfirmAction(this))
                activity.confirmDialog?.setOnCancelClickCallBack(RequestTogetherCancelAction(this))
                activity.confirmDialog?.show(activity)
            }
        }
    }
}
