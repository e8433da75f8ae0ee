/*
 * Builds a non-cancelable two-button confirmation dialog that shows a caller-supplied message and
 * is sized as a fraction of the screen width. Callers set the optional callbacks and then call
 * show(activity), which calls setBackAlpha on the activity and restores it on dismiss. onCreate
 * runs on the first show and wires each button to run its callback and then dismiss.
 */
package com.brinonor.android.view.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha

/**
 * orientation only picks the sizing ratios; any value other than ORIENTATION_PORTRAIT, including
 * undefined, gets the landscape ratios.
 */
class ConfirmDialog(
    context: Context,
    val content: String,
    var orientation: Int = Configuration.ORIENTATION_PORTRAIT,
    var leftText: String = "取消",
    var rightText: String = "确认"
) : Dialog(context, R.style.ConfirmDialog) {
    var onItemClickCallBack: (() -> Unit)? = null
    /**
     * The var property already produces a JVM setter setOnItemClickCallBack taking a Function0, so
     * JvmName renames this function to avoid a clashing signature.
     */
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: () -> Unit) { onItemClickCallBack = callback }
    var onCancelClickCallBack: (() -> Unit)? = null
    @JvmName("setOnCancelClickCallBackFn") fun setOnCancelClickCallBack(callback: () -> Unit) { onCancelClickCallBack = callback }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_confirm)
        val params = window?.attributes

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val display: Display = windowManager.defaultDisplay
        display.getSize(size)
        // Both branches scale from the width size.x: a 1080 px wide portrait screen gives 896 x
        // 594, and a 2340 px wide landscape screen gives 1099 x 725.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params?.width = (size.x * 0.83).toInt()
            params?.height = (size.x * 0.55).toInt()
        } else {
            params?.width = (size.x * 0.47).toInt()
            params?.height = (size.x * 0.31).toInt()
        }
        // Assigning the attributes back makes the window apply the changed width and height.
        window?.attributes = params


        // The back key and outside taps cannot close the dialog, so only the two buttons end it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.confirmContent).text = content
        findViewById<TextView>(R.id.submitTV).run {
            text = rightText
            setOnClickListener {
                onItemClickCallBack?.run {
                    invoke()
                }
                // Dismiss comes after the callback, so the callback runs while the dialog is still
                // showing.
                dismiss()
            }
        }
        findViewById<TextView>(R.id.cancelTV).run {
            text = leftText
            setOnClickListener {
                onCancelClickCallBack?.run {
                    invoke()
                }
                dismiss()
            }
        }
    }

    fun show(activity: Activity) {
        activity.setBackAlpha(0.65f)
        // This replaces any dismiss listener set earlier and restores alpha whichever button
        // closed the dialog.
        setOnDismissListener {
            activity.setBackAlpha(1f)
        }
        show()
    }
}
