/*
 * Edits a course password that is prefilled from the "ClassPwd" extra. Confirm returns non-empty
 * text under the same key with RESULT_OK, and back closes the screen without setting a result.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast
import kotlinx.android.synthetic.main.activity_input_class_pwd.*

class InputClassPwdActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_class_pwd)
        val pwd = intent.getStringExtra("ClassPwd")
        livePwdEV.setText(pwd)

        confirmTV.setOnClickListener {
            val text = livePwdEV.text?.toString()
            // Empty or null input keeps the screen open with a toast, so a result is only set with
            // a non-empty password.
            if (text.isNullOrEmpty()) {
                "请输入课程密码".toast()
                return@setOnClickListener
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("ClassPwd",text))
            finish()
        }
        backIV.setOnClickListener {
            finish()
        }
    }
}
