/*
 * Builds one bottom-bar entry by inflating item_bottom into itself with the given label and icon
 * resource. setSelectStatus then switches the label between a dark and a light grey color and sets
 * the icon's selected state to match.
 */
package com.brinonor.android.view.widget

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinonor.android.R
import kotlinx.android.synthetic.main.item_bottom.view.*

class BottomItemView(context: Context, name: String, iconDrawable: Int) :
    ConstraintLayout(context) {
    init {
        val root = LayoutInflater.from(context).inflate(R.layout.item_bottom, this, true)
        root.bottomTV.text = name
        root.bottomIcon.setImageResource(iconDrawable)
    }

    // Text color and the icon's selected flag change together, so the label and the icon never
    // disagree.
    fun setSelectStatus(isSelect: Boolean) {
        if (isSelect) {
            bottomTV.setTextColor(Color.parseColor("#333333"))
        } else {
            bottomTV.setTextColor(Color.parseColor("#AFAFAF"))
        }
        bottomIcon.isSelected = isSelect
    }


}
