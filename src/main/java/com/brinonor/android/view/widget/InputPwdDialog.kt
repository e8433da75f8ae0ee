/*
 * Shows a modal dialog that asks for a password. The dialog is sized from the screen width, and
 * its label and empty-input toast depend on `type` (1 or any other value). `show(activity)` dims
 * the host activity's window to 0.65 alpha. It also registers a dismiss listener that clears the
 * field and restores full alpha, so it should be preferred over plain `show()`. Submitting hands
 * non-empty text to `onItemClickCallBack`, and cancelling dismisses.
 */
package com.brinonor.android.view.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha
import com.brinonor.android.global.toast

@SuppressLint("ViewConstructor")
class InputPwdDialog(context: Context, var type: Int) : Dialog(context, R.style.ConfirmDialog) {

    var onItemClickCallBack: ((String) -> Unit)? = null
    /**
     * A distinct JVM name is required because the `var` above already generates a setter with the
     * same JVM signature.
     */
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_input_pwd)
        val window = this.window
        val wl = window?.attributes
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)

        // The sizes come from the screen width only, so on a 1080 px wide screen the dialog is 896
        // by 594 px.
        wl?.width = (point.x * 0.83).toInt()
        wl?.height = (point.x * 0.55).toInt()
        window?.attributes = wl
        // Neither the back key nor an outside touch closes the dialog, so it ends only through the
        // cancel button or a `dismiss()` call.
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)

        findViewById<EditText>(R.id.livePwdEV).setText("")


        if(type == 1){
            findViewById<TextView>(R.id.tip).text = "直播间密码"
        }else{
            findViewById<TextView>(R.id.tip).text = "视频密码"
        }


        //确定
        findViewById<TextView>(R.id.submitTV).setOnClickListener {
            val text = findViewById<EditText>(R.id.livePwdEV).text?.toString()
            // A null or empty field is rejected, but whitespace-only text passes through.
            if (text.isNullOrEmpty()) {
                if(type == 1){
                    toast("请输入直播间密码")
                }else{
                    toast("请输入视频密码")
                }
                return@setOnClickListener
            }else{
                // Submitting does not dismiss the dialog, and with no callback set the click does
                // nothing.
                onItemClickCallBack?.invoke(text)
            }
        }

        //取消
        findViewById<TextView>(R.id.cancelTV).setOnClickListener {
            dismiss()
        }
    }

    fun show(activity: Activity) {
        setBackAlpha(activity, 0.65f)
        // This replaces any earlier dismiss listener and is re-registered on every call.
        setOnDismissListener {
            findViewById<EditText>(R.id.livePwdEV).setText("")
            setBackAlpha(activity, 1f)
        }
        show()
    }
}
