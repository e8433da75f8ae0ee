package com.brinonor.android.bean

/**
 * 描述： 文章详细 返回信息
 */
data class GetArticleDetailReturnInfo(val name: String, val type: Int, val content: String, val url: String)
