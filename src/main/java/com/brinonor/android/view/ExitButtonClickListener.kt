/*
 * Handles the exit button: while co-hosting, it asks the user to confirm ending it; otherwise it
 * finishes the activity. User id and info are read from PreferenceUtil at click time. The dialog
 * is kept in the activity's shared confirmDialog field.
 */
package com.brinonor.android.view

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.view.widget.ConfirmDialog

class ExitButtonClickListener(val activity: LiveActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.isLiveTogether) {
            val userInfo = PreferenceUtil.getUserInfo()
            val user_id = userInfo?.user_id
            val orientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { // 竖屏
                Configuration.ORIENTATION_PORTRAIT
            } else { // 横屏
                Configuration.ORIENTATION_LANDSCAPE
            }
            // The != true test opens a new dialog when none exists or the previous one is hidden,
            // so repeated taps don't stack dialogs.
            if (activity.confirmDialog?.isShowing != true) {
                activity.confirmDialog = ConfirmDialog(activity, "确认要结束连麦么？", orientation)
                activity.confirmDialog?.setOnItemClickCallBack(EndTogetherUserConfirmAction(this, user_id, userInfo))
                activity.confirmDialog?.setOnCancelClickCallBack(EndTogetherDismissAction(this))
                activity.confirmDialog?.show(activity)
            }
        } else {
            activity.finish()
        }
    }
}
