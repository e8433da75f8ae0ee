package com.brinonor.android.bean

/**
 * 城市
 */
data class City(val name: String)
