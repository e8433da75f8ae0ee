/*
 * Declares Retrofit endpoints for customer orders and for store and agent management. Customer
 * calls use ord/ paths: preview, submit, pay, list, fetch, delete, cancel and confirm receipt.
 * Store and agent calls use store/ paths for opening a store, balances, daily summaries, store
 * updates, shipping, order checks and store lists. GET calls pass ids and paging as query
 * parameters, and POST calls send one request object as the body. Each returns an RxJava
 * Observable of Resp, and the companion's get builds the single implementation lazily through
 * ServiceManager.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.AddStoreReq
import com.brinonor.android.bean.AddStoreReturnInfo
import com.brinonor.android.bean.AgentStoreInfo
import com.brinonor.android.bean.CancelOrderReq
import com.brinonor.android.bean.ChangeToCompanyReq
import com.brinonor.android.bean.CheckOrderReq
import com.brinonor.android.bean.DeleteOrderReq
import com.brinonor.android.bean.GetAgentBalancePage
import com.brinonor.android.bean.GetAgentTodaySummaryReturnInfo
import com.brinonor.android.bean.GetMyOrderReturnInfo
import com.brinonor.android.bean.GetStoreSummary
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.OrderPreviewReq
import com.brinonor.android.bean.OrderPreviewReturnInfo
import com.brinonor.android.bean.OrderSubmitReq
import com.brinonor.android.bean.PayOrderReq
import com.brinonor.android.bean.PayOrderReturnInfo
import com.brinonor.android.bean.PayOrderWXReturnInfo
import com.brinonor.android.bean.ReceiveOrderReq
import com.brinonor.android.bean.SendGoodsReq
import com.brinonor.android.bean.StoreInfoUpdateReq
import com.brinonor.android.bean.SubmitOrderReturnInfo

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Default network api
 */
interface OrderService {
    /**
     * 订单预览
     * API: /ord/orderPreview
     * 参数: OrderPreviewReq
     * 返回: OrderPreviewReturnInfo
     */
    @POST("ord/orderPreview")
    fun orderPreview(@Body orderPreviewReq: OrderPreviewReq)
            : Observable<Resp<OrderPreviewReturnInfo>>
    /**
     * 订单提交
     * API: /ord/orderSubmit
     * 参数: OrderSubmitReq
     * 返回: SubmitOrderReturnInfo
     */
    @POST("ord/orderSubmit")
    fun orderSubmit(@Body orderSubmitReq: OrderSubmitReq)
            : Observable<Resp<SubmitOrderReturnInfo>>
    /**
     * 订单付款
     * API: /ord/payOrder
     * 参数: PayOrderReq
     * 返回: PayOrderReturnInfo
     */
    @POST("ord/payOrder")
    fun payOrder(@Body payOrderReq: PayOrderReq)
            : Observable<Resp<PayOrderReturnInfo>>

    /**
     * Posts to the same ord/payOrder path with the same PayOrderReq as payOrder. It differs only
     * in parsing the reply into PayOrderWXReturnInfo, so the caller picks the method whose type
     * matches the reply the server will send.
     */
    @POST("ord/payOrder")
    fun payWXOrder(@Body payOrderReq: PayOrderReq)
            : Observable<Resp<PayOrderWXReturnInfo>>

    /**
     * order_status has a default but comes before page_start, which has none. A call that skips
     * order_status must therefore pass page_start by name. With the default, order_status is sent
     * as an empty parameter.
     */
    @GET("ord/getCustomerOrderPage")
    fun getCustomerOrderPage(@Query("user_id") user_id: Int,
                           @Query("keywords") keywords: String,
                           @Query("order_status") order_status: String = "",
                           @Query("page_start") page_start: Int,
                           @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetMyOrderReturnInfo>>>

    /**
     * Uses a store/ path and a store_id, yet returns the same GetMyOrderReturnInfo list as
     * getCustomerOrderPage. The same positional rule applies to order_status and page_start.
     */
    @GET("store/getStoreOrderPage")
    fun getStoreOrderPage(@Query("store_id") store_id: Int,
                             @Query("keywords") keywords: String,
                             @Query("order_status") order_status: String = "",
                             @Query("page_start") page_start: Int,
                             @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetMyOrderReturnInfo>>>

    /**
     * order_id is a String here, while every other id in this interface is an Int.
     */
    @GET("ord/getCustomerOrder")
    fun getCustomerOrder(@Query("order_id") order_id: String
    ): Observable<Resp<GetMyOrderReturnInfo>>

    @POST("ord/deleteOrder")
    fun deleteOrder(@Body deleteOrderReq: DeleteOrderReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * The Kotlin name cancelOrder maps to the customerCancelOrder path.
     */
    @POST("ord/customerCancelOrder")
    fun cancelOrder(@Body cancelOrderReq: CancelOrderReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * The Kotlin name receiveOrder maps to the customerConfirmReceipt path.
     */
    @POST("ord/customerConfirmReceipt")
    fun receiveOrder(@Body receiveOrderReq: ReceiveOrderReq)
            : Observable<Resp<NoThingReturnInfo>>



    /**
     * 申请开通小便利店
     * API: /store/addStore
     * 参数: AddStoreReq
     * 返回: AddStoreReturnInfo
     */
    @POST("store/addStore")
    fun addStore(@Body addStoreReq: AddStoreReq)
            : Observable<Resp<AddStoreReturnInfo>>

    /**
     * Paged by agent_id. A null page_size is omitted from the URL, while omitting the argument
     * sends 20.
     */
    @GET("store/getAgentBalancePage")
    fun getAgentBalancePage(@Query("agent_id") agent_id: Int,
                     @Query("page_start") page_start: Int,
                     @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetAgentBalancePage>>>

    /**
     * Keyed by user_id rather than agent_id, although getAgentBalancePage and getAgentStoreList
     * take an agent_id.
     */
    @GET("store/getAgentTodaySummary")
    fun getAgentTodaySummary(@Query("user_id") user_id: Int
    )
            : Observable<Resp<GetAgentTodaySummaryReturnInfo>>

    /**
     * Takes the same user_id query as getAgentTodaySummary but parses a different type,
     * GetStoreSummary.
     */
    @GET("store/getStoreTodaySummary")
    fun getStoreTodaySummary(@Query("user_id") user_id: Int
    )
            : Observable<Resp<GetStoreSummary>>

    /**
     * Store changes go in the StoreInfoUpdateReq body, and the reply is NoThingReturnInfo, as for
     * the other store write calls below.
     */
    @POST("store/storeInfoUpdate")
    fun storeInfoUpdate(@Body storeInfoUpdateReq: StoreInfoUpdateReq)
            : Observable<Resp<NoThingReturnInfo>>

    @POST("store/sendGoods")
    fun sendGoods(@Body sendGoodsReq: SendGoodsReq)
            : Observable<Resp<NoThingReturnInfo>>

    @POST("store/checkOrder")
    fun checkOrder(@Body checkOrderReq: CheckOrderReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * Posts a ChangeToCompanyReq body and, like the other store writes, parses NoThingReturnInfo.
     */
    @POST("store/changeToCompany")
    fun changeToCompany(@Body changeToCompanyReq: ChangeToCompanyReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * Pages stores by agent_id with the same paging rules as getAgentBalancePage.
     */
    @GET("store/getAgentStoreList")
    fun getAgentStoreList(@Query("agent_id") agent_id: Int,
                                 @Query("page_start") page_start: Int,
                                 @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<AgentStoreInfo>>>


    companion object {
        // Kotlin's lazy is synchronized by default, so only one OrderService is created even if
        // several threads read get first, and every read returns that instance.
        val get: OrderService by lazy {
            ServiceManager.createService(OrderService::class.java)
        }
    }
}
