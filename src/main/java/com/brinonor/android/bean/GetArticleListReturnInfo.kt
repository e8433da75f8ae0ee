package com.brinonor.android.bean

/**
 * @param name 文章标题
 * */
data class GetArticleListReturnInfo(val article_id: Int, val image_url: String, val name: String)
