package com.brinonor.android.view.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brinonor.android.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.layout_video_comment.view.*

/**
 * 写评论: the typed comment goes to the callback.
 */
class VideoCommentDialog : BottomSheetDialogFragment() {
    var onItemClickCallBack: ((String) -> Unit)? = null
    @JvmName("setOnItemClickCallBackFn") fun setOnItemClickCallBack(callback: (String) -> Unit) { onItemClickCallBack = callback }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layout_video_comment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.sendTV.setOnClickListener {
            val comment = view.commentEV.text.toString().trim()
            if (comment.isNotEmpty()) {
                onItemClickCallBack?.invoke(comment)
                dismiss()
            }
        }
    }
}
