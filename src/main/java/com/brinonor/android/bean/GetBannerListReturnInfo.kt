package com.brinonor.android.bean

/**
 * @param type 1、跳转至商品详情
2、显示大图
3、跳转至页面
 *
 * @param sort 排序
 * @param name url链接
 * @param product_id 商品id
 * */
data class GetBannerListReturnInfo(
    val id: Int,
    val type: Int,
    val sort: Int,
    val image_url: String,
    val name: String,
    val product_id: Int,
    val category_id: Int,
    val article_id: Int
)
