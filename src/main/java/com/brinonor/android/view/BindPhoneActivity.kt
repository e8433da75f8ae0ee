/*
 * Only inflates the phone-binding layout; no views, listeners or requests are wired up.
 */
package com.brinonor.android.view

import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity

class BindPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)

    }
}
