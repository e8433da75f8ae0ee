/*
 * Shows the customer-service contacts: on create it loads the system parameters through
 * MiscService, caches them in PreferenceUtil and fills the two phone fields, the email field and
 * the website field.
 */
package com.brinonor.android.view

import android.os.Bundle
import com.brinonor.android.BuildConfig
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import kotlinx.android.synthetic.main.activity_customer_service.*

class CustomerServiceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)

        topBar.setOnLeftClickCallBack {
            finish()
        }

        // The code depends on the build's API_ENV, with "normal" builds asking for "test" and all
        // others for "yyb".
        val code = if (BuildConfig.API_ENV == "normal") "test" else "yyb"
        MiscService.get.getSysParam(code, "1.8")
            .bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    // Stored before the fields are filled, even when data is null.
                    PreferenceUtil.sysParam = it.data
                    beforePhone.text = it.data?.sq_phone
                    afterPhone.text = it.data?.sh_phone
                    email.text = it.data?.sh_email
                    web.text = it.data?.company_url
                } else {
                    toast(it.errMsg)
                }
            }, {
                // Request errors are only logged, and the fields keep their layout defaults.
                it.printStackTrace()
            })
    }
}
