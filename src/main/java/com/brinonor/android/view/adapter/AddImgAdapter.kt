/*
 * Shows a grid of picked images, up to nine, followed by an add tile at the end. Every row uses
 * the same layout, and onBindViewHolder switches it between image mode and add mode by showing or
 * hiding views. getItemViewType chooses the mode by asking isShowAddItem whether the position
 * equals data.size. Taps go out through two nullable callbacks, and the grid redraws only when
 * data is assigned again.
 */
package com.brinonor.android.view.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.entity.LocalMedia
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.global.SimpleViewHolder

class AddImgAdapter : RecyclerView.Adapter<SimpleViewHolder>() {

    /**
     * Assigning a new list redraws every row through notifyDataSetChanged, but changing the
     * current list in place does not.
     */
    var data: ArrayList<LocalMedia> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * This Java-facing setter has its own JVM name so it does not clash with the setData generated
     * for the data property.
     */
    @JvmName("setDataFn") fun setData(list: ArrayList<LocalMedia>) { data = list }
    private val selectMax = 9

    /**
     * Both type constants only steer onBindViewHolder, because onCreateViewHolder ignores
     * viewType.
     */
    val TYPE_CAMERA = 1

    val TYPE_PICTURE = 2

    var onAddImgCallback: ((position: Int) -> Unit)? = null
    @JvmName("setOnAddImgCallbackFn") fun setOnAddImgCallback(callback: (position: Int) -> Unit) { onAddImgCallback = callback }

    var onDelCallback: ((item: LocalMedia) -> Unit)? = null
    @JvmName("setOnDelCallbackFn") fun setOnDelCallback(callback: (item: LocalMedia) -> Unit) { onDelCallback = callback }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SimpleViewHolder {
        // Both kinds of row share layout_add_img, so a recycled holder of either kind can be bound
        // to any position.
        val viewHolder = SimpleViewHolder.createViewHolder(
            parent, R.layout.layout_add_img
        )
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        return if (isShowAddItem(position)) {
            TYPE_CAMERA
        } else {
            TYPE_PICTURE
        }
    }

    // One extra slot for the add button until the limit is reached
    override fun getItemCount(): Int {
        val count = data.size
        // With 3 images the count is 4 and position 3 is the add tile. With 9 images the count
        // stays 9, positions 0 to 8 are all images, and no add tile is shown.
        return if (count < selectMax) count + 1 else count
    }

    /**
     * This is true only for the position just past the last image, which exists only while fewer
     * than selectMax images are held.
     */
    private fun isShowAddItem(position: Int): Boolean {
        val size = data.size
        return position == size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // Each view set in one branch is set the opposite way in the other, because the holder may
        // last have shown the other mode.
        val itemViewType = getItemViewType(position)
        if (itemViewType == TYPE_PICTURE) {
            val media = data[position]
            holder.itemView.findViewById<androidx.cardview.widget.CardView>(R.id.coverCard).visibility =
                View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.addIV).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.addTV).visibility = View.GONE

            holder.itemView.findViewById<ImageView>(R.id.closeIV).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility = View.VISIBLE
            GlideApp.with(holder.context)
                .load(media.compressPath)
                .into(holder.itemView.findViewById(R.id.coverIv))
            // Tapping an image also calls onAddImgCallback, with the position captured when the
            // row was bound.
            holder.itemView.setOnClickListener {
                onAddImgCallback?.invoke(position)
            }
            holder.itemView.findViewById<ImageView>(R.id.deleteIV).setOnClickListener {
                // The callback gets the LocalMedia itself, and the grid shows its removal only
                // once data is reassigned.
                onDelCallback?.invoke(media)
            }
        } else {
            holder.itemView.findViewById<androidx.cardview.widget.CardView>(R.id.coverCard).visibility =
                View.GONE
            holder.itemView.findViewById<ImageView>(R.id.addIV).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.addTV).visibility = View.VISIBLE

            holder.itemView.findViewById<ImageView>(R.id.closeIV).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility = View.GONE

            holder.itemView.setOnClickListener { onAddImgCallback?.invoke(position) }
        }
    }
}
