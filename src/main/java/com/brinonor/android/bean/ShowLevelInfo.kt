/*
 * Holds three mutable, nullable text fields that each start out empty.
 */
package com.brinonor.android.bean

/**
 *  显示级别相关数据
 * */
class ShowLevelInfo {
    var first: String? = ""
    var second: String? = ""
    var third: String? = ""
}
