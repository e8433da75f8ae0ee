/*
 * Holds an inflated list item view together with the context it came from. createViewHolder
 * inflates the layout against the parent without attaching it, because RecyclerView attaches item
 * views itself.
 */
package com.brinonor.android.global

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SimpleViewHolder(val context: Context, convertView: View)
  : RecyclerView.ViewHolder(convertView) {
  companion object {
    fun createViewHolder(parent: ViewGroup, layoutId: Int): SimpleViewHolder {
      val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
      return SimpleViewHolder(parent.context, itemView)
    }
  }
}
