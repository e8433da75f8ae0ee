/*
 * Declares the user-side endpoints of the main shop API, covering farmLogin, stores, addresses,
 * the customer cart, user info, VIP level, agent joining and the paged getCustomerJifenPage. Reads
 * pass identifiers as query parameters, while writes send a request bean as a Gson JSON body.
 * Every call returns an Observable of Resp that does nothing until subscribed. The implementation
 * comes from ServiceManager's main Retrofit instance through the lazy companion get, in the same
 * way as ProductService.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.AddAddressReq
import com.brinonor.android.bean.AddAddressReturnInfo
import com.brinonor.android.bean.DeleteAddressListReq
import com.brinonor.android.bean.DeleteCartReq
import com.brinonor.android.bean.FarmLoginReq
import com.brinonor.android.bean.FarmLoginReturnInfo
import com.brinonor.android.bean.GetAddressReturnInfo
import com.brinonor.android.bean.GetAgentBalancePage
import com.brinonor.android.bean.GetCustomerCartListReturnInfo
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.bean.GetStoreDetailReturnInfo
import com.brinonor.android.bean.GetUserVipLevelInfo
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.bean.TobeAgentReq
import com.brinonor.android.bean.UpdateAddressReq
import com.brinonor.android.bean.UpdateUserInfoReq

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {
    @POST("user/farmLogin")
    fun farmLogin(
        @Body req: FarmLoginReq
    ): Observable<Resp<FarmLoginReturnInfo>>

    @GET("user/getStoreDetail")
    fun getStoreDetail(
        @Query("store_id") store_id: Int
    ): Observable<Resp<GetStoreDetailReturnInfo>>

    /**
     * keywords has a default but sits before page_start, which has none, so callers who skip
     * keywords must pass page_start by name. The empty default is still sent as an empty keywords
     * parameter, unlike a null page_size, which Retrofit drops.
     */
    @GET("user/getNearbyStoreList")
    fun getNearbyStoreList(
        @Query("lng") lng: String,
        @Query("lat") lat: String,
        @Query("city") city: String,
        @Query("keywords") keywords: String = "",
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetNearbyStoreListReturnInfo>>>

    @POST("user/addAddress")
    fun addAddress(
        @Body addAddressReq: AddAddressReq
    ): Observable<Resp<AddAddressReturnInfo>>

    @GET("user/getCustomerCartList")
    fun getCustomerCartList(
        @Query("user_id") userId: Int
    ): Observable<Resp<ArrayList<GetCustomerCartListReturnInfo>>>

    @POST("user/saveCustomerCart")
    fun saveCustomerCart(
        @Body saveCustomerCartReq: SaveCustomerCartReq
    ): Observable<Resp<NoThingReturnInfo>>

    /**
     * Decodes into the same AddAddressReturnInfo type that addAddress returns.
     */
    @POST("user/updateAddress")
    fun updateAddress(
        @Body updateAddressReq: UpdateAddressReq
    ): Observable<Resp<AddAddressReturnInfo>>

    /**
     * Unlike the other list-style calls, this decodes data as one GetAddressReturnInfo object
     * rather than an ArrayList.
     */
    @GET("user/getAddressList")
    fun getAddressList(
        @Query("user_id") user_id: Int
    ): Observable<Resp<GetAddressReturnInfo>>

    @POST("user/deleteCustomerCartList")
    fun deleteCustomerCartList(
        @Body deleteCartReq: DeleteCartReq
    ): Observable<Resp<NoThingReturnInfo>>

    @POST("user/deleteAddressList")
    fun deleteAddressList(
        @Body deleteAddressListReq: DeleteAddressListReq
    ): Observable<Resp<NoThingReturnInfo>>

    @POST("user/userInfoUpdate")
    fun updateUserInfo(
        @Body updateUserInfoReq: UpdateUserInfoReq
    ): Observable<Resp<NoThingReturnInfo>>

    @GET("user/getUserVipLevelInfo")
    fun getUserVipLevelInfo(
        @Query("user_id") user_id: Int
    ): Observable<Resp<GetUserVipLevelInfo>>

    @POST("user/submitAgentJoin")
    fun submitAgentJoin(
        @Body tobeAgentReq: TobeAgentReq
    ): Observable<Resp<NoThingReturnInfo>>

    /**
     * Paged with the same page_start and default page_size of 20 as the product lists, and decodes
     * each item as GetAgentBalancePage.
     */
    @GET("user/getCustomerJifenPage")
    fun getCustomerJifenPage(
        @Query("user_id") user_id: Int,
        @Query("page_start") page_start: Int,
        @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetAgentBalancePage>>>

    companion object {
        // Created on first read and then cached; that first read also runs ServiceManager's init
        // if no other service has done so already.
        val get by lazy { ServiceManager.createService(UserService::class.java) }
    }
}
