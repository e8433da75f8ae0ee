/*
 * Binds each comment image as a square thumbnail sized from the screen width and loaded from its
 * small image URL. A tap reports only the item's position through previewImgCallBack, and
 * CommentAdapter wraps that callback to add the owning comment.
 */
package com.brinonor.android.view.adapter

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.CommentImage
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.layout_comment_img.view.*

class CommentImgAdapter: CommonAdapter<CommentImage>(R.layout.layout_comment_img) {

    var previewImgCallBack: ((position: Int) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.run {
            val commentImage = this[position]

            // thumbnails are square, a quarter of the screen width
            val wm = holder.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val point = Point()
            display.getSize(point)
            // On a 1080-pixel-wide display both sides come to 270.0, which is truncated to 270
            // when the layout params are set.
            val width = point.x * 0.25
            val height = point.x * 0.25

            holder.itemView.apply {
                // Width and height are equal, so their order in this constructor call makes no
                // difference.
                commentIV.layoutParams = ConstraintLayout.LayoutParams(height.toInt(), width.toInt())
                GlideApp.with(holder.context).load(commentImage.small_image_url).into(commentIV)
                setOnClickListener {
                    // Nothing happens if no callback is set.
                    previewImgCallBack?.invoke(position)
                }
            }
        }
    }
}
