/*
 * Displays one screen, built from the activity_good_class layout, each time the activity is
 * created.
 */
package com.brinonor.android.view

import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity

class GoodClassActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass's onCreate runs before the layout is attached.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_good_class)
    }
}
