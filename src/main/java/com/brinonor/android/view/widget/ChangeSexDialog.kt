/*
 * Bottom-sheet picker for one of two choices, reported to the caller as the string "1" for
 * manLayout or "2" for woManLayout. The caller sets the callback and then calls show, which shows
 * the sheet synchronously so the view exists before the current value is marked. onStart stretches
 * the sheet to full width on a transparent background. onViewCreated makes it non-cancelable and
 * wires the close button and both rows, each of which updates the marks, invokes the callback and
 * dismisses.
 */
package com.brinonor.android.view.widget

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brinonor.android.R
import kotlinx.android.synthetic.main.layout_choose_gender.view.*

class ChangeSexDialog : BottomSheetDialogFragment() {
    var onItemClickCallBack: ((String) -> Unit)? = null
    // JvmName gives this function a JVM name distinct from the setter the var property generates,
    // so the two signatures do not clash.
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_choose_gender, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog

        if (null != dialog) {
            // Any exception here, including activity!! when detached, is printed, and the sheet
            // keeps its default size and background.
            try {
                val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
                val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
                val metrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                dialog.setCanceledOnTouchOutside(false)
                dialog.window?.setLayout(width, height)
                dialog.window?.setBackgroundDrawable(ColorDrawable(0))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun show(fragmentManager: FragmentManager, type: Int) {
        // showNow commits immediately, so requireView in showByType finds a created view.
        showNow(fragmentManager, "ChangeSex")
        // The Int is turned into a String to compare against "1": show(fm, 1) marks the first row,
        // while any other value, such as 0 or 2, marks the second.
        showByType(type.toString())
    }

    private fun showByType(sex: String) {
        if (sex == "1") {
            requireView().selectIV1.isSelected = true
            requireView().selectIV2.isSelected = false
        } else {
            requireView().selectIV1.isSelected = false
            requireView().selectIV2.isSelected = true
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With isCancelable false, back and outside touches do nothing, leaving the close button
        // and the two rows as the only ways out.
        isCancelable = false
        requireView().closeIV.setOnClickListener {
            dismiss()
        }
        requireView(). manLayout.setOnClickListener {
            requireView(). selectIV1.isSelected = true
            requireView(). selectIV2.isSelected = false
            // The value is passed as the String "1" rather than an Int, matching what showByType
            // compares against.
            onItemClickCallBack?.invoke("1")
            dismiss()
        }
        requireView(). woManLayout.setOnClickListener {
            requireView(). selectIV1.isSelected = false
            requireView(). selectIV2.isSelected = true
            onItemClickCallBack?.invoke("2")
            dismiss()
        }
    }
}
