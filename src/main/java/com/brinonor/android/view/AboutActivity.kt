/*
 * Shows an about screen with a fixed version label and the company name from the stored system
 * parameters, and the top bar's left button closes it.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.widget.TextView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.view.widget.TopActionBar

class AboutActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }
        findViewById<TextView>(R.id.versionNumTV).text = "版本号1.8"

        // getSysParam() may return null, and then the company TextView is given null, which leaves
        // it blank.
        val company = PreferenceUtil.getSysParam()?.company_name
        findViewById<TextView>(R.id.companyNameTV).text = company
    }
}
