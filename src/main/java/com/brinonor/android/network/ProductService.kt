/*
 * Declares the product, article and comment endpoints of the main shop API as a Retrofit
 * interface, whose implementation is generated by ServiceManager's main Retrofit instance and
 * reached through the lazy companion property get. Each call returns a cold RxJava Observable that
 * sends nothing until subscribed and then emits one Resp wrapper parsed by Gson. Callers must
 * check isSuccess() on that wrapper, because a nonzero returnValue still arrives through onNext.
 * The paged calls share the page_start and page_size pair.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.Banner
import com.brinonor.android.bean.CommentProductReq
import com.brinonor.android.bean.GetArticleDetailReturnInfo
import com.brinonor.android.bean.GetArticleListReturnInfo
import com.brinonor.android.bean.GetProductCategoryListReturnInfo
import com.brinonor.android.bean.GetProductCommentCount
import com.brinonor.android.bean.GetProductCommentListReturnInfo
import com.brinonor.android.bean.GetProductDetailReturnInfo
import com.brinonor.android.bean.GetProductListByCategoryIdReturnInfo
import com.brinonor.android.bean.GetProductShareUrlReturnInfo
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.bean.NoThingReturnInfo

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProductService {
    @GET("prod/getBannerList")
    fun getBannerList(@Query("banner_kind") banner_kind: Int): Observable<Resp<ArrayList<Banner>>>

    @GET("prod/getProductCategoryList")
    fun getProductCategoryList(): Observable<Resp<ArrayList<GetProductCategoryListReturnInfo>>>

    /**
     * A caller that leaves out page_size sends 20 through the Kotlin default. Passing null
     * explicitly makes Retrofit drop the page_size parameter, which leaves the page size to the
     * server.
     */
    @GET("prod/getProductListByCategoryId")
    fun getProductListByCategoryId(
        @Query("category_id") category_id: Int,
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetProductListByCategoryIdReturnInfo>>>

    /**
     * Decodes into the same item type as getRecommendProductPage, so both result lists hold
     * GetRecommendProductPageReturnInfo.
     */
    @GET("prod/getProductList")
    fun getProductList(
        @Query("keywords") keywords: String,
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetRecommendProductPageReturnInfo>>>

    @GET("prod/getRecommendProductPage")
    fun getRecommendProductPage(
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetRecommendProductPageReturnInfo>>>

    @GET("prod/getProductDetail")
    fun getProductDetail(
        @Query("product_id") product_id: Int
    ): Observable<Resp<GetProductDetailReturnInfo>>

    @GET("prod/getProductShareUrl")
    fun getProductShareUrl(
        @Query("product_id") product_id: Int
    ): Observable<Resp<GetProductShareUrlReturnInfo>>

    @GET("prod/getArticleList")
    fun getArticleList(): Observable<Resp<ArrayList<GetArticleListReturnInfo>>>

    @GET("prod/getProductCommentList")
    fun getProductCommentList(
        @Query("product_id") product_id: Int,
        @Query("level") level: Int,
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetProductCommentListReturnInfo>>>

    @GET("prod/getProductCommentCount")
    fun getProductCommentCount(
        @Query("product_id") product_id: Int
    ): Observable<Resp<GetProductCommentCount>>

    @GET("prod/getArticleDetail")
    fun getArticleDetail(
        @Query("article_id") article_id: Int
    ): Observable<Resp<GetArticleDetailReturnInfo>>

    /**
     * Posts the CommentProductReq as a Gson JSON body to an ord path, yet still goes through this
     * product interface and its base URL.
     */
    @POST("ord/orderComment")
    fun orderComment(
        @Body orderCommentProductReq: CommentProductReq
    ): Observable<Resp<NoThingReturnInfo>>

    companion object {
        // Built on first access by the default synchronized lazy, which also runs ServiceManager's
        // init on that first use; later reads reuse the same proxy.
        val get by lazy { ServiceManager.createService(ProductService::class.java) }
    }
}
