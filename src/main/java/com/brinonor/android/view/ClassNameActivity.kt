/*
 * Lets the user edit a class name received in the "ClassName" extra and returns the edited text to
 * the caller under the same key with RESULT_OK. The back icon finishes without setting a result.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast
import kotlinx.android.synthetic.main.activity_class_name.*

class ClassNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_name)

        val className = intent.getStringExtra("ClassName")
        liveNameEV.setText(className)

        confirmTV.setOnClickListener {
            val className = liveNameEV.text?.toString()
            // Null or empty input keeps the screen open and shows a toast. Whitespace-only text
            // passes, since only emptiness is checked.
            if (className.isNullOrEmpty()){
                toast("请输入课程主题")
                return@setOnClickListener
            }
            val intent = Intent().apply {
                putExtra("ClassName", className)
            }
            setResult(RESULT_OK, intent)
            finish()
        }

        backIV.setOnClickListener {
            finish()
        }
    }
}
