/*
 * Shows a bottom sheet for choosing between a stop row and an open row, and reports "1" for stop
 * or "0" for open as strings through onItemClickCallBack. Open it through show, which adds the
 * fragment synchronously with showNow and then turns its Int argument into a string to mark the
 * current row. onStart stretches the window to full width on a transparent background. Each row
 * click updates the selection marks, fires the callback and then dismisses.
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
import kotlinx.android.synthetic.main.layout_choose_store_status.*

class ChangeStoreStatusDialog : BottomSheetDialogFragment() {

    var onItemClickCallBack: ((String) -> Unit)? = null
    // JvmName is needed because the property's own generated setter has the same JVM name and
    // parameter type; without it the two declarations would clash.
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_choose_store_status, container, false)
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
        showNow(fragmentManager, "ChangeSex")

        // For example, type 1 becomes "1" and marks the stop row, while 0 or 2 becomes a string
        // other than "1" and marks the open row.
        showByType(type.toString())
    }

    // The value is is_close: "1" (closed) marks the stop row, every other value the open row.
    private fun showByType(isClose: String) {
        if (isClose != "1") {
            selectIV1.isSelected = false
            selectIV2.isSelected = true
        } else {
            selectIV1.isSelected = true
            selectIV2.isSelected = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This also stops the back button from closing the sheet, so the close icon and the two
        // rows are the only ways to dismiss it.
        isCancelable = false

        closeIV.setOnClickListener {
            dismiss()
        }

        stopLayout.setOnClickListener {
            selectIV1.isSelected = true
            selectIV2.isSelected = false

            onItemClickCallBack?.invoke("1")
            dismiss()
        }

        openLayout.setOnClickListener {
            selectIV1.isSelected = false
            selectIV2.isSelected = true

            onItemClickCallBack?.invoke("0")
            dismiss()
        }
    }
}
