/*
 * Title bar that inflates its layout into itself and sets itself up from XML attributes: title
 * text, back icon, whether the back icon shows, and the title color. A tap on the back icon goes
 * to an optional callback, and setTitle replaces the title later.
 */
package com.brinonor.android.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brinonor.android.R
import kotlinx.android.synthetic.main.layout_top_action_bar.view.*

class TopActionBar(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {
    var onLeftClickCallBack: (() -> Unit)? = null
    // JvmName keeps this function's JVM name apart from the property's generated setter, which has
    // the same signature.
    @JvmName("setOnLeftClickCallBackFn") fun setOnLeftClickCallBack(callback: () -> Unit) { onLeftClickCallBack = callback }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_top_action_bar, this, true)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TopActionBar)
        val title = ta.getString(R.styleable.TopActionBar_barTitle)
        // A custom icon is read only when the attribute is present; otherwise the default back
        // drawable is used.
        val back = if (ta.hasValue(R.styleable.TopActionBar_barUpIcon)) {
            ta.getDrawable(R.styleable.TopActionBar_barUpIcon)
        } else {
            ContextCompat.getDrawable(context, R.drawable.icon_back)
        }
        // If the attribute is absent, the back icon is shown.
        val hasBack = ta.getBoolean(R.styleable.TopActionBar_barUpVisible, true)
        val titleColor = ta.getColor(
            R.styleable.TopActionBar_barTitleColor,
            ContextCompat.getColor(context, R.color.titleColor)
        )
        // All attribute reads happen before this; the TypedArray must not be used after recycle.
        ta.recycle()
        if (hasBack) {
            backIV.visibility = View.VISIBLE
        } else {
            backIV.visibility = View.GONE
        }
        // When barTitle is not set, title is null and the TextView shows empty text.
        titleTV.text = title

        titleTV.setTextColor(titleColor)
        backIV.setImageDrawable(back)
        // The listener is set even when backIV is GONE; while the callback is null, a tap does
        // nothing.
        backIV.setOnClickListener {
            onLeftClickCallBack?.invoke()
        }
    }

    fun setTitle(title: String) {
        titleTV.text = title
    }
}
