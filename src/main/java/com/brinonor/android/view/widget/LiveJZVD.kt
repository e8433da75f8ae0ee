/*
 * A `JzvdStd` player with its own layout and no visible fullscreen button. It enters the playing
 * state as soon as it is prepared. Its `onTouch` returns true without calling the base handler, so
 * the base class's touch gestures never run.
 */
package com.brinonor.android.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import cn.jzvd.JzvdStd

import com.brinonor.android.R

class LiveJZVD: JzvdStd {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun init(context: Context) {
        super.init(context)
        fullscreenButton.visibility = View.INVISIBLE
    }

    override fun onPrepared() {
        super.onPrepared()
        onStatePlaying()
    }

    override fun getLayoutId(): Int {
        return R.layout.my_jz_layout_std
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

}
