/*
 * Lets the user edit a nickname passed in the "NickName" extra and returns the new text under the
 * same key with RESULT_OK. The back icon finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast

class NickNameActivity: BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_nick_name)
    val nickName = intent.getStringExtra("NickName")
    findViewById<EditText>(R.id.liveNameEV).setText(nickName)
    findViewById<TextView>(R.id.confirmTV).setOnClickListener {
      // Empty input shows a toast and keeps the screen open. Text is not trimmed, so
      // whitespace-only input is accepted.
      if (findViewById<EditText>(R.id.liveNameEV).text?.toString().isNullOrEmpty()) {
        "请输入用户名".toast()
      } else {
        val resultIntent = Intent()
        resultIntent.putExtra("NickName", findViewById<EditText>(R.id.liveNameEV).text?.toString())
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
      }
    }
    findViewById<ImageView>(R.id.backIV).setOnClickListener {
      finish()
    }
  }
}
