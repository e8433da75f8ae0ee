/*
 * Collects a store account string and returns it to the calling screen. The confirm button accepts
 * only input of exactly 11 characters and sends it back under the "StoreAccount" extra with
 * RESULT_OK. The back icon closes the screen without setting a result.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast

/**
账号验证
 */
class StoreAccountActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_account)

        findViewById<TextView>(R.id.confirmTV).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                var inputText = findViewById<EditText>(R.id.addressEV).getText()?.toString()
                // Empty or null text fails the first check, and anything else must be exactly 11
                // characters. For example, a 10-character entry shows the toast and the screen
                // stays open.
                if(TextUtils.isEmpty(inputText) || inputText?.length != 11){
                    toast("请输入正确的账号")
                }else{

                    var resultIntent:Intent = Intent()
                    resultIntent.putExtra("StoreAccount", inputText)

                    // The caller reads the value in onActivityResult; closing through backIV
                    // leaves the default RESULT_CANCELED.
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        })

        findViewById<ImageView>(R.id.backIV).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })

    }
}
