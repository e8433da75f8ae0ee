/*
 * Binds each product comment to a row showing avatar, nickname, time, star rating, text and an
 * image count, plus a nested horizontal list of its images. A tap on any nested image is passed up
 * through previewImgCallBack together with the whole comment, so the caller learns both which
 * comment and which image index were chosen.
 */
package com.brinonor.android.view.adapter

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.GetProductCommentListReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.layout_comment.view.*

class CommentAdapter : CommonAdapter<GetProductCommentListReturnInfo>(R.layout.layout_comment) {

    var previewImgCallBack: ((data: GetProductCommentListReturnInfo, position: Int) -> Unit)? = null
    @JvmName("setPreviewImgCallBackFn") fun setPreviewImgCallBack(callback: (data: GetProductCommentListReturnInfo, position: Int) -> Unit) { previewImgCallBack = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.run {
            val comment = this[position]
            holder.itemView.apply {
                comment.apply {
                    findViewById<RecyclerView>(R.id.commentImgRV).apply {
                        layoutManager = LinearLayoutManager(holder.context, LinearLayoutManager.HORIZONTAL, false)
                        // A fresh CommentImgAdapter is built on every bind, so its callback
                        // captures this row's comment and never one from a recycled row.
                        adapter = CommentImgAdapter().apply {
                            previewImgCallBack = { idx ->
                                this@CommentAdapter.previewImgCallBack?.invoke(comment, idx)
                            }
                            setData(comment.images)
                        }
                    }
                    GlideApp.with(holder.context).load(avatar_url).into(avatarIV)
                    timeTV.text = add_time
                    if (images.isNullOrEmpty()) {
                        imgNumTV.visibility =View.GONE
                    } else {
                        imgNumTV.visibility =View.VISIBLE
                        // For example, three images show 共3张, while null or empty images hide the
                        // label instead.
                        imgNumTV.text = "共${images?.size}张"
                    }

                    nickNameTV.text = nickname
                    // A missing star_num shows zero stars.
                    ratingBar.rating = (star_num ?: 0).toFloat()
                    commentContent.text = desc
                }
            }
        }
    }

}
