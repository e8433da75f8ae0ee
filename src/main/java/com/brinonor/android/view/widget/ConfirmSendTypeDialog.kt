/*
 * Shows a non-cancelable prompt whose title is the caller's text, sized at 83% by 55% of the
 * screen width. The confirm button only runs onItemClickCallBack and leaves the dialog open, so
 * the callback or the caller must dismiss it; cancel just dismisses. show(activity) calls
 * setBackAlpha on the activity and restores it when the dialog closes.
 */
package com.brinonor.android.view.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha

class ConfirmSendTypeDialog(context: Context, val content: String) : Dialog(context, R.style.ConfirmDialog) {
    var onItemClickCallBack: (() -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: () -> Unit) { onItemClickCallBack = callback }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_confirm_send_type)
        val params = window?.attributes

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val display: Display = windowManager.defaultDisplay
        display.getSize(size)
        params?.width = (size.x * 0.83).toInt()
        // The height is derived from the width too: a 720 px wide screen gives 597 x 396.
        params?.height = (size.x * 0.55).toInt()
        window?.attributes = params

        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // content fills the title view, not a body text.
        findViewById<TextView>(R.id.tipTitleTV).text = content
        findViewById<TextView>(R.id.submitTV).run {
            setOnClickListener {
                onItemClickCallBack?.run {
                    invoke()
                }
            }
        }
        findViewById<TextView>(R.id.cancelTV).run {
            setOnClickListener {
                // Cancel has no callback; dismissing only fires the alpha-restoring listener set
                // in show.
                dismiss()
            }
        }
    }

    fun show(activity: Activity) {
        activity.setBackAlpha(0.65f)
        setOnDismissListener {
            activity.setBackAlpha(1f)
        }
        show()
    }
}
