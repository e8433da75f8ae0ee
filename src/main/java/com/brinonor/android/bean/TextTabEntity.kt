package com.brinonor.android.bean

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * A text-only tab of CommonTabLayout.
 */
class TextTabEntity : CustomTabEntity {
    var id: Int = 0
    var name: String = ""

    override fun getTabTitle(): String = name

    override fun getTabSelectedIcon(): Int = 0

    override fun getTabUnselectedIcon(): Int = 0
}
