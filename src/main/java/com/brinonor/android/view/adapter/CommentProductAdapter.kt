package com.brinonor.android.view.adapter

import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.bean.CommentProduct
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder
import kotlinx.android.synthetic.main.item_comment_product.view.*

class CommentProductAdapter: CommonAdapter<CommentProduct>(R.layout.item_comment_product) {

    var onAddImgCallback: ((position: Int, CommentProduct) -> Unit)? = null
    @JvmName("setOnAddImgCallbackFn") fun setOnAddImgCallback(callback: (position: Int, CommentProduct) -> Unit) { onAddImgCallback = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.run {
            val product = this[position]
            holder.itemView.apply {
                GlideApp.with(holder.context).load(product.cover).into(productCover)
                productName.text = product.productName
                // The watcher of an earlier bind goes first, so neither restoring the text nor typing
                // writes into the product this row showed before.
                (commentEV.tag as? TextWatcher)?.let { commentEV.removeTextChangedListener(it) }
                // The text is restored from the item, so a recycled row shows its own description.
                commentEV.setText(this@run[position].desc)
                val addImgAdapter = AddImgAdapter()
                addImgRV.apply {
                    layoutManager = LinearLayoutManager(holder.context, LinearLayoutManager.HORIZONTAL, false)
                    // A null fakeImages shows an empty list. That empty list is not stored back on
                    // product.
                    val mediaList = product.fakeImages ?: arrayListOf()
                    addImgAdapter.setData(mediaList)
                    addImgAdapter.setOnAddImgCallback {
                        // Row position and product are passed so the caller knows which item the
                        // images belong to.
                        onAddImgCallback?.invoke(position, product)
                    }
                    // Deleting edits product.fakeImages in place and then reloads the inner list.
                    // When fakeImages is null, nothing changes.
                    addImgAdapter.setOnDelCallback {
                        val fakeImages = product.fakeImages
                        if (fakeImages != null) {
                            fakeImages.remove(it)
                            addImgAdapter.setData(fakeImages)
                        }
                    }
                    adapter = addImgAdapter
                }
                // The rating is truncated, so 3.5 is stored as 3. The listener is set before the
                // stars, so restoring them does not reach the product this row showed before.
                ratingBar.setOnRatingChangeListener { _, rating ->
                    this@run[position].star_num = rating.toInt()
                }
                // The stars are restored from the item, like the text, so a rebind keeps them.
                ratingBar.rating = product.star_num.toFloat()


                commentEV.tag = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?,start: Int,count: Int,after: Int) {}

                    override fun onTextChanged(s: CharSequence?,start: Int,before: Int,count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable is stored as an empty string.
                        this@run[position].desc = s?.toString() ?: ""
                    }
                }
                commentEV.addTextChangedListener(commentEV.tag as TextWatcher)
            }
        }

    }

}
