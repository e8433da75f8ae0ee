/*
 * Shows a non-cancelable consent dialog whose fixed message holds two tappable spans that forward
 * to caller-provided callbacks for the privacy policy and the user agreement. Callers must assign
 * the link callbacks before the first show(activity), because onCreate copies them into the spans
 * when it runs. The agree button only runs its callback and leaves closing to the caller, while
 * cancel dismisses first and then runs its callback. show(activity) calls setBackAlpha on the
 * activity and restores it on dismiss.
 */
package com.brinonor.android.view.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.global.setBackAlpha

class ConfirmPrivacyDialog(context: Context) : Dialog(context, R.style.ConfirmDialog) {
    var onItemClickCallBack: (() -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: () -> Unit) { onItemClickCallBack = callback }
    var onCancelClickCallBack: (() -> Unit)? = null
    @JvmName("setOnCancelClickCallBackFn") fun setOnCancelClickCallBack(callback: () -> Unit) { onCancelClickCallBack = callback }

    var goToPrivacyCallback: (() -> Unit)? = null
    @JvmName("setGoToPrivacyCallbackFn") fun setGoToPrivacyCallback(callback: () -> Unit) { goToPrivacyCallback = callback }
    var goToUserCallback: (() -> Unit)? = null
    @JvmName("setGoToUserCallbackFn") fun setGoToUserCallback(callback: () -> Unit) { goToUserCallback = callback }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_confirm_privacy)
        val params = window?.attributes

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val display: Display = windowManager.defaultDisplay
        display.getSize(size)
        // The width is fixed at 83% of screen width, while the height wraps the content so the
        // long message sets the dialog height.
        params?.width = (size.x * 0.83).toInt()
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params


        setCancelable(false)
        setCanceledOnTouchOutside(false)

        val content = "欢迎使用优生活+客户端！\n" +
                "为了更好的为您提供相关服务，我们会根据您使用服务的具体功能需要，收集必要的用户信息。您可通过阅读《隐私政策》和《用户协议》了解我们收集、使用、存储、分享个人信息的情况，以及对您个人隐私的保护措施。如您同意，请点击”同意”开始接受我们的服务"

        // The spans cover 《隐私政策》 and 《用户协议》 in the text above
        val spanString = SpannableString(content)
        // Clickable stores the callback's current value, so setting goToPrivacyCallback after
        // onCreate has run never reaches this span.
        val privacySpan = Clickable(context, goToPrivacyCallback)
        // The offsets are fixed character indices into content, with the end exclusive, so any
        // edit to the message text means recomputing both ranges.
        spanString.setSpan(privacySpan, 61, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val userAgreementSpan = Clickable(context, goToUserCallback)
        spanString.setSpan(userAgreementSpan, 68, 74, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.confirmContent).apply {
            text = spanString
            // Without LinkMovementMethod the TextView does not route taps to
            // ClickableSpan.onClick, so the links would do nothing.
            movementMethod = LinkMovementMethod.getInstance()
        }


        findViewById<TextView>(R.id.submitTV).run {
            // There is no dismiss here, so the dialog stays open until the callback or the caller
            // closes it.
            setOnClickListener {
                onItemClickCallBack?.run {
                    invoke()
                }
            }
        }
        findViewById<TextView>(R.id.cancelTV).run {
            setOnClickListener {
                // Dismissing first triggers the alpha restore before the cancel callback runs.
                dismiss()
                onCancelClickCallBack?.invoke()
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


    /**
     * Forwards a tap to onItemClick; a null callback makes the tap a no-op.
     */
    class Clickable(val context: Context, var onItemClick: (() -> Unit)?) : ClickableSpan() {
        override fun onClick(widget: View) {
            onItemClick?.run {
                invoke()
            }
        }

        /**
         * super is not called, so this color and the missing underline replace the default link
         * styling.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#1492E6")    // 设置文本颜色
            ds.isUnderlineText = false      // 设置下划线
        }
    }
}
