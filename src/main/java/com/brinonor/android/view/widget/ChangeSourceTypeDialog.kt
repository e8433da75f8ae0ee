/*
 * Shows a bottom sheet with two rows, cameraLayout and fileLayout, and reports the user's pick as
 * 1 or 2 through onItemClickCallBack. Callers open it with show, which adds the fragment
 * synchronously and then marks the current row, so the layout views exist by the time they are
 * touched. onStart widens the window to full width on a transparent background. Each row click
 * updates the two marks, fires the callback and dismisses.
 */
package com.brinonor.android.view.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brinonor.android.R
import kotlinx.android.synthetic.main.layout_choose_live_source.*

class ChangeSourceTypeDialog : BottomSheetDialogFragment() {

    // Receives 1 for the camera row or 2 for the file row; while it is null, a row click only
    // updates the marks and dismisses.
    var onItemClickCallBack: ((Int) -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (Int) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_choose_live_source, container, false)
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            try {
                val dm = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(dm)

                dialog.setCanceledOnTouchOutside(false)
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun show(fragmentManager: FragmentManager, type: Int) {
        // showNow runs the transaction at once, so onCreateView and onViewCreated have finished
        // before showByType reads the synthetic views; with a deferred show they would not exist
        // yet.
        showNow(fragmentManager, "ChangeLiveSource")

        showByType(type)
    }

    private fun showByType(type: Int) {
        // Only 1 marks the first row; any other value, such as 2 or 0, marks the second.
        if (type == 1) {
            selectIV1.isSelected = true
            selectIV2.isSelected = false
        } else {
            selectIV1.isSelected = false
            selectIV2.isSelected = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isCancelable = false

        closeIV.setOnClickListener {
            dismiss()
        }

        cameraLayout.setOnClickListener {
            selectIV1.isSelected = true
            selectIV2.isSelected = false

            onItemClickCallBack?.invoke(1)
            dismiss()
        }

        fileLayout.setOnClickListener {
            selectIV1.isSelected = false
            selectIV2.isSelected = true

            onItemClickCallBack?.invoke(2)
            dismiss()
        }
    }
}
