/*
 * Video player view built on JzvdStd that reports two events to its host. The back button first
 * runs the player's own backPress and then the optional back callback. Each video size change is
 * passed on after the parent handles it.
 */
package com.brinonor.android.view.widget

import android.content.Context
import android.util.AttributeSet
import cn.jzvd.JzvdStd

class OrientationJZVD(context: Context, attrs: AttributeSet) : JzvdStd(context, attrs) {

    var onSizeChangeCallback: ((width: Int, height: Int) -> Unit)? = null
    var onBackClickCallback:(() -> Unit)? = null

    override fun init(context: Context?) {
        super.init(context)
        backButton.setOnClickListener {
            backPress()
            onBackClickCallback?.invoke()
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        super.onVideoSizeChanged(width, height)
        onSizeChangeCallback?.invoke(width, height)
    }
}
