package com.brinonor.android.bean

import me.yokeyword.indexablerv.IndexableEntity

/**
 * 城市: indexed by its name.
 */
data class City(val name: String) : IndexableEntity {
    override fun getFieldIndexBy(): String = name
}
