/*
 * Bottom-sheet picker for one of two choices, reported to the caller as 1 for the vertical row or
 * 2 for the horizontal row. The caller sets the callback and then calls show, which shows the
 * sheet synchronously so the view exists before the current choice is marked. onStart stretches
 * the sheet to full width on a transparent background. onViewCreated makes the sheet
 * non-cancelable and wires the close button and both rows. Each row updates the marks, invokes the
 * callback and dismisses.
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
import kotlinx.android.synthetic.main.layout_choose_live_orientaion.view.*

class ChangeOrientationDialog : BottomSheetDialogFragment() {
    var onItemClickCallBack: ((Int) -> Unit)? = null
    // JvmName gives this function a JVM name distinct from the setter the var property generates,
    // so the two signatures do not clash.
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (Int) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_choose_live_orientaion, container, false)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog

        if (null != dialog) {
            // Any exception here, including activity!! when the fragment is detached, is printed,
            // and the sheet keeps its default size and background.
            try {
                val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
                val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
                val metrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                dialog.setCanceledOnTouchOutside(false)
                dialog.window?.setLayout(width, height)
                // ColorDrawable(0) is fully transparent, so only the inflated layout's own
                // background shows.
                dialog.window?.setBackgroundDrawable(ColorDrawable(0))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun show(fragmentManager: FragmentManager, type: Int) {
        // showNow commits the transaction immediately, so requireView in showByType finds a
        // created view.
        showNow(fragmentManager, "ChangeOrientation")
        showByType(type)
    }

    // Only 2 marks the second row; any other value, such as 0 or 1, marks the first.
    private fun showByType(orientation: Int) {
        if (orientation == 2) {
            requireView().selectIV1.isSelected = false
            requireView().selectIV2.isSelected = true
        } else {
            requireView().selectIV1.isSelected = true
            requireView().selectIV2.isSelected = false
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
        requireView(). verticalLayout.setOnClickListener {
            requireView(). selectIV1.isSelected = true
            requireView(). selectIV2.isSelected = false
            // The callback runs before dismiss; when no callback is set, the row only updates its
            // mark and closes.
            onItemClickCallBack?.invoke(1)
            dismiss()
        }
        requireView(). horizontalLayout.setOnClickListener {
            requireView(). selectIV1.isSelected = false
            requireView(). selectIV2.isSelected = true
            onItemClickCallBack?.invoke(2)
            dismiss()
        }
    }
}
