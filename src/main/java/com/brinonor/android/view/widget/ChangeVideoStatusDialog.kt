/*
 * Shows a bottom sheet with an up row and a down row. The Int state passed to show becomes a row
 * mark, and the user's pick comes back as the string "active" or "inactive". show adds the
 * fragment synchronously before marking, so the synthetic views exist when showByType runs.
 * onStart gives the window full width, wrapped height and a transparent background. The try block
 * first reads display metrics through the host activity. If that throws, the exception is printed
 * and the rest of the window setup in the block is skipped.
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
import kotlinx.android.synthetic.main.layout_choose_class_status.*

class ChangeVideoStatusDialog : BottomSheetDialogFragment() {

    var onItemClickCallBack: ((String) -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_choose_class_status, container, false)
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

        showByType(type)
    }

    private fun showByType(type: Int) {
        // Input and output use different codes: show takes 1 for the up row and any other Int for
        // the down row, while clicks report strings, so "active" corresponds to 1 here.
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

        upLayout.setOnClickListener {
            selectIV1.isSelected = true
            selectIV2.isSelected = false

            onItemClickCallBack?.invoke("active")
            dismiss()
        }

        downLayout.setOnClickListener {
            selectIV1.isSelected = false
            selectIV2.isSelected = true

            onItemClickCallBack?.invoke("inactive")
            dismiss()
        }
    }
}
