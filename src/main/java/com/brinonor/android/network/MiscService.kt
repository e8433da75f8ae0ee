/*
 * Declares Retrofit endpoints for app-wide services: version checks, SMS and voice codes, system
 * parameters, file upload, registration, login, password reset, and lookups of couriers, users,
 * VIP levels, cities and points of interest. Each method returns an RxJava Observable of Resp
 * around its reply type. register and login both parse RegisterReturnInfo. Paths resolve against
 * the base URL, except uploadFile's leading slash, which makes Retrofit resolve it from the host
 * root and drop any base path segment. The companion's get builds the single implementation lazily
 * through ServiceManager.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.CheckNewVersionReturnInfo
import com.brinonor.android.bean.City
import com.brinonor.android.bean.ForgetPasswordReq
import com.brinonor.android.bean.GetExpressCompanyListReturnInfo
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.bean.GetSysParam
import com.brinonor.android.bean.GetVipLevelInfoReturnInfo
import com.brinonor.android.bean.LoginReq
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.RegisterReq
import com.brinonor.android.bean.RegisterReturnInfo
import com.brinonor.android.bean.UploadFileReturnInfo
import com.brinonor.android.bean.UserInfo

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Default network api
 */
interface MiscService {
    /*
    * 检测是否有新版
    * API: /misc/checkNewVersion
    * 参数: local_version
    * 返回: CheckNewVersionReturnInfo
    */
    @GET("misc/checkNewVersion")
    fun checkNewVersion(@Query("local_version") local_version: String)
    : Observable<Resp<CheckNewVersionReturnInfo>>

    /**
     * All three values travel in the query string of a GET request. smstype is passed through as
     * an integer, and the reply type is NoThingReturnInfo.
     */
    @GET("misc/getSmsCode")
    fun getSmsCode(@Query("cellphone") cellphone: String,
                   @Query("smstype") smstype: Int,
                   @Query("authcode") authcode: String)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * Mirrors getSmsCode parameter for parameter, with voicetype under the key where getSmsCode
     * has smstype.
     */
    @GET("misc/getVoiceCode")
    fun getVoiceCode(@Query("cellphone") cellphone: String,
                     @Query("voicetype") voicetype: Int,
                     @Query("authcode") authcode: String)
            : Observable<Resp<NoThingReturnInfo>>


    /**
     * Both platform and version are plain strings sent as query parameters, and the reply is a
     * single GetSysParam rather than a list.
     */
    @GET("misc/getSysParam")
    fun getSysParam(@Query("platform") platform: String,
                    @Query("version") version: String)
            : Observable<Resp<GetSysParam>>
    /**
     * 上传文件
     * API: /file/uploadfile
     * 参数: upload Multipart-Formdata
     * 返回: UploadFileReturnInfo
     */
    @Multipart
    @POST("/file/uploadfile")
    fun uploadFile(@Part upload: MultipartBody.Part
    ): Observable<Resp<UploadFileReturnInfo>>
    /**
     * 注册
     * API: /user/register
     * 参数: RegisterReq
     * 返回: RegisterReturnInfo
     */
    @POST("user/register")
    fun register(@Body registerReq: RegisterReq)
            : Observable<Resp<RegisterReturnInfo>>

    /**
     * The reset data travels in the ForgetPasswordReq body, and the reply is NoThingReturnInfo,
     * not the RegisterReturnInfo that register and login parse.
     */
    @POST("user/passwordForget")
    fun passwordForget(@Body forgetPasswordReq: ForgetPasswordReq)
            : Observable<Resp<NoThingReturnInfo>>
    /**
     * 登录
     * API: /user/login
     * 参数: LoginReq
     * 返回: RegisterReturnInfo
     */
    @POST("user/login")
    fun login(@Body loginReq: LoginReq)
    : Observable<Resp<RegisterReturnInfo>>

    /**
     * Takes no arguments and returns the complete list in one response, with no paging parameters.
     */
    @GET("misc/getExpressCompanyList")
    fun getExpressCompanyList()
            : Observable<Resp<ArrayList<GetExpressCompanyListReturnInfo>>>
    /**
     * 获取用户信息
     * API: /user/getUserInfo
     * 参数: user_id, target_user_id
     * 返回: UserInfo
     */
    @GET("user/getUserInfo")
    fun getUserInfo(@Query("user_id") user_id: Int,
                    @Query("target_user_id") target_user_id: Int)
            : Observable<Resp<UserInfo>>

    /**
     * 获取会员等级信息
     * API: /misc/getVipLevelInfo
     * 参数: 无
     * 返回：GetVipLevelInfoReturnInfo
     */
    @GET("misc/getVipLevelInfo")
    fun getVipLevelInfo()
            : Observable<Resp<GetVipLevelInfoReturnInfo>>

    /**
     * 获取城市列表
     * API: /misc/getCityList
     * 参数: 无
     * 返回：City: ArrayList<City>
     */
    @GET("misc/getCityList")
    fun getCityList()
            : Observable<Resp<ArrayList<City>>>

    /**
     * Here page_size is a non-null Int, unlike the nullable page_size of the other services. The
     * parameter is therefore always sent, as 20 or an explicit value. An empty keywords string is
     * still sent as an empty parameter.
     */
    @GET("user/getPoiList")
    fun getPoiList(@Query("city") city: String,
                        @Query("keywords") keywords: String,
                        @Query("page_start") page_start: Int,
                        @Query("page_size") page_size: Int = 20
    ): Observable<Resp<ArrayList<GetPoiListReturnInfo>>>

    /*
   ** 首次访问get时才创建的MiscService单例
   */
    companion object {
        // Kotlin's lazy is synchronized by default, so only one MiscService is created even if
        // several threads read get first. Later reads return that instance.
        val get: MiscService by lazy {
            ServiceManager.createService(MiscService::class.java)
        }
    }


}
