/*
 * Collects a code from a text field in a non-cancelable dialog and hands it to onItemClickCallBack
 * as a String. Submit rejects an empty field with a toast and keeps the dialog open, while a
 * non-empty value goes to the callback and then the dialog dismisses. show(activity) calls
 * setBackAlpha on the activity, and its dismiss listener clears the field and restores alpha, so
 * each showing starts blank.
 */
package com.brinonor.android.view.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha
import com.brinonor.android.global.toast

class InputCheckCodeDialog(context: Context) : Dialog(context, R.style.ConfirmDialog) {
    var onItemClickCallBack: ((String) -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_check_code)
        val params = window?.attributes

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val display: Display = windowManager.defaultDisplay
        display.getSize(size)
        params?.width = (size.x * 0.83).toInt()
        params?.height = (size.x * 0.55).toInt()
        window?.attributes = params

        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // onCreate runs once per instance, on the first show, so this clear covers only that
        // showing; later showings rely on the dismiss listener.
        findViewById<EditText>(R.id.codeEV).run {
            setText("")
        }

        findViewById<TextView>(R.id.submitTV).run {
            setOnClickListener {

                // Inside the TextView's run block a bare findViewById would search the button's
                // own subtree, so the dialog receiver is named explicitly.
                this@InputCheckCodeDialog.findViewById<EditText>(R.id.codeEV).run {
                    val code = text?.toString()
                    // Only null or empty text fails; whitespace such as " " passes and is sent
                    // unchanged.
                    if (code.isNullOrEmpty()){
                        toast("请输入客户核销码")
                        // This returns from the click lambda, so the dismiss below is skipped and
                        // the user can retry.
                        return@setOnClickListener
                    } else {
                        onItemClickCallBack?.run {
                            invoke(code)
                        }
                    }

                }
                dismiss()
            }
        }
        findViewById<TextView>(R.id.cancelTV).run {
            setOnClickListener {
                dismiss()
            }
        }
    }

    fun show(activity: Activity) {
        activity.setBackAlpha(0.65f)
        setOnDismissListener {
            // Clearing here resets the field after either submit or cancel closes the dialog.
            findViewById<EditText>(R.id.codeEV).run {
                setText("")
            }
            activity.setBackAlpha(1f)
        }
        show()
    }
}
