/*
 * Lets the user edit a live name, prefilled from the launching intent's "LiveName" extra, and
 * returns the typed text to the caller under the "LiveTheme" extra with RESULT_OK.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast
import kotlinx.android.synthetic.main.activity_input_live_name.*

class InputLiveNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_live_name)


        val liveName = intent.getStringExtra("LiveName")

        liveNameEV.setText(liveName)

        confirmTV.setOnClickListener {
            val liveTheme = liveNameEV.text?.toString()
            // Empty input only shows a toast and keeps the screen open, so no result is set.
            if (liveTheme.isNullOrEmpty()) {
                toast("请输入直播主题")
            } else {
                val data = Intent()
                data.putExtra("LiveTheme", liveTheme)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

        // Back finishes without calling setResult, so the caller receives RESULT_CANCELED.
        backIV.setOnClickListener { finish() }
    }
}
