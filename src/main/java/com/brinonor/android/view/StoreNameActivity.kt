/*
 * Edits either a store name or a store address in a single text field, chosen by the IsModifyName
 * extra. Confirming with non-empty text returns it as a StoreName or StoreAddress extra with
 * RESULT_OK and closes the screen; empty text shows a toast and keeps it open. The back button
 * closes without setting a result.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.toast
import kotlinx.android.synthetic.main.activity_store_name.*

class StoreNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_name)
        // A missing extra means name editing, so callers editing the address must pass false.
        val isModifyName = intent.getBooleanExtra("IsModifyName", true)
        val storeName = intent.getStringExtra("StoreName")
        val storeAddress = intent.getStringExtra("StoreAddress")
        if (isModifyName) {
            addressEV.setText(storeName)
            titleTV.text = "更改店铺名称"
        } else {
            addressEV.setText(storeAddress)
            titleTV.text = "更改店铺地址"
        }
        confirmTV.setOnClickListener {
            // Text made only of spaces is not empty and is returned as entered.
            val content = addressEV.text?.toString()
            if (isModifyName) {
                if (content.isNullOrEmpty()) {
                    toast("请输入店铺名称")
                } else {
                    val intent = Intent()
                    intent.putExtra("StoreName", content)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            } else {
                if (content.isNullOrEmpty()) {
                    toast("请输入店铺地址")
                } else {
                    val intent = Intent()
                    intent.putExtra("StoreAddress", content)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
        backIV.setOnClickListener {
            finish()
        }
    }
}
