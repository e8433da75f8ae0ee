/*
 * Shows a plain dialog in the ConfirmDialog style. Its size comes from the screen in onCreate, and
 * its one wired view, chooseTV, fires a no-argument onItemClickCallBack. show(activity) passes
 * 0.65 to setBackAlpha before showing and 1 from the dismiss listener, so the activity's setting
 * is restored whenever the dialog closes.
 */
package com.brinonor.android.view.widget

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.WindowManager

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha
import kotlinx.android.synthetic.main.layout_choose_store.*

import android.app.Dialog

class ChooseStoreDialog(context: Context) : Dialog(context, R.style.ConfirmDialog) {

    var onItemClickCallBack: (() -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: () -> Unit) { onItemClickCallBack = callback }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_choose_store)

        val window = window
        val lp: WindowManager.LayoutParams? = window?.attributes
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Both sizes come from the screen width: on a screen 1080 px wide, the dialog is 896 px
        // wide (1080 × 0.83 = 896.4, truncated) and 432 px tall.
        lp?.width = (size.x * 0.83).toInt()
        lp?.height = (size.x * 0.40).toInt()
        window?.attributes = lp
        setCanceledOnTouchOutside(false)

        chooseTV.setOnClickListener {
            // The dialog stays open after the callback, so closing it is left to whoever set the
            // callback.
            onItemClickCallBack?.invoke()
        }
    }

    fun show(activity: Activity) {
        setBackAlpha(activity, 0.65F)
        // Setting this listener replaces any dismiss listener set on the dialog before show was
        // called.
        setOnDismissListener {
            setBackAlpha(activity, 1F)
        }

        show()
    }
}
