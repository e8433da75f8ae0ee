/*
 * Bottom sheet that collects a text remark and can only be closed by its two buttons. The close
 * icon dismisses without calling back, and confirm passes the current text to the callback and
 * then dismisses. To prefill the text, use showWithContent, which writes into the view after
 * showing.
 */
package com.brinonor.android.view.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brinonor.android.R
import kotlinx.android.synthetic.main.layout_remark.view.*

class RemarkDialog : BottomSheetDialogFragment() {
    var onItemClickCallBack: ((String) -> Unit)? = null
    // JvmName gives this function a JVM name that differs from the property's generated setter,
    // which has the same name and parameter type and would otherwise clash.
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_remark, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            try {
                val metrics = DisplayMetrics()
                val windowManager = activity!!.windowManager
                windowManager.defaultDisplay.getMetrics(metrics)
                // Taps outside the sheet are ignored.
                dialog.setCanceledOnTouchOutside(false)

                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-cancelable DialogFragment also ignores the back key, so closeIV and confirmTV are
        // the only ways out.
        isCancelable = false
        requireView().closeIV.setOnClickListener {
            dismiss()
        }
        requireView().confirmTV.setOnClickListener {
            // The text is read when the button is tapped; an empty field is passed as an empty
            // string.
            onItemClickCallBack?.invoke(requireView().remarkEV.text.toString())
            dismiss()
        }
    }

    fun showWithContent(fragmentManager: FragmentManager, content: String) {
        // showNow commits the transaction at once, so the view exists on the next line; after a
        // plain show() the view would not exist yet and requireView would throw.
        showNow(fragmentManager, "Remark")
        requireView().remarkEV.setText(content)
    }
}
