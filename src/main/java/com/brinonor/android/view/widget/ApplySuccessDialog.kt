package com.brinonor.android.view.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.brinonor.android.R
import kotlinx.android.synthetic.main.layout_apply_success.view.*

/**
 * 申请已提交: closing it hands over to the callback.
 */
class ApplySuccessDialog : DialogFragment() {
    var onItemClickCallback: (() -> Unit)? = null
    @JvmName("setOnItemClickCallbackFn") fun setOnItemClickCallback(callback: () -> Unit) { onItemClickCallback = callback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layout_apply_success, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
        view.confirmTV.setOnClickListener {
            onItemClickCallback?.invoke()
            dismiss()
        }
    }
}
