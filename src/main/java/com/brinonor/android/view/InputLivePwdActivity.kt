/*
 * Lets the user edit a room password, prefilled from the launching intent's "LivePwd" extra, and
 * hands the non-empty text back under the same key with RESULT_OK.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast
import kotlinx.android.synthetic.main.activity_input_live_pwd.*

class InputLivePwdActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_live_pwd)

        val pwd = intent.getStringExtra("LivePwd")

        livePwdEV.setText(pwd)

        confirmTV.setOnClickListener {
            // This pwd shadows the prefilled one, so the check uses the current field text, not
            // the extra.
            val pwd = livePwdEV.text?.toString()
            if (pwd.isNullOrEmpty()) {
                toast("请输入房间密码")
            } else {
                val data = Intent()
                data.putExtra("LivePwd", pwd)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

        // Back finishes with no result set, which the caller receives as RESULT_CANCELED.
        backIV.setOnClickListener { finish() }
    }
}
