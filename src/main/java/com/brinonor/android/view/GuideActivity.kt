/*
 * Runs a full-screen onboarding pager over three drawable pages, with an indicator sized to the
 * page count. Tapping a page opens MainActivity and finishes this screen.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.setViewPager
import com.brinonor.android.view.adapter.GuideAdapter
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val mResId = arrayOf(R.drawable.first_page, R.drawable.second_page, R.drawable.third_page)
        val guideAdapter = GuideAdapter(this, mResId)
        // finish() removes the guide from the back stack, so pressing back from MainActivity does
        // not return to it.
        guideAdapter.setOnItemClickCallback {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        guideVP.adapter = guideAdapter
        indicator.setViewPager(guideVP, mResId.size)
    }
}
