/*
 * Builds two Retrofit instances: one for the shop API, whose Gson registers AddressGsonAdapter for
 * GetPoiListReturnInfo, and one for the Agora REST API, whose client adds a Basic Authorization
 * header to every request. Both use RxJava2 call adapters and share one logging interceptor and a
 * 120-second read timeout. Service interfaces obtain implementations through createService or
 * createAgoraService, and touching the object runs init once before the first proxy is made.
 */
package com.brinonor.android.network

import android.util.Base64
import android.util.Log

import com.google.gson.GsonBuilder
import com.orhanobut.logger.Logger
import com.brinonor.android.bean.GetPoiListReturnInfo

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Both Retrofit instances are built once, in init. Their base URLs (settings brinonor.api and
 * brinonor.agora, by default the real services) are read only at that point, so
 * later changes to the vars have no effect.
 */
object ServiceManager {
    /**
     * Property initializers run in declaration order before the init block, so these must stay
     * above it. System.getProperty returns null when the setting is unset, and the elvis then
     * falls back to the default.
     */
    private var baseAPIURL = System.getProperty("brinonor.api") ?: "https://api.shop-backend.example/api/"
    private var agoraAPIURL = System.getProperty("brinonor.agora") ?: "https://api.agora.io/"
    private val retrofit: Retrofit
    private val agoraRetrofit: Retrofit

    init {
        // log拦截器
        val logInterceptor: HttpLoggingInterceptor =
            HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    // A message that begins with { and ends with } is treated as a JSON body and
                    // pretty-printed by Logger.json; any other line goes to logcat at error level.
                    if (message.startsWith("{") && message.endsWith("}")) {
                        Logger.json(message)
                    } else {
                        Log.e("BrinoNor", "║ $message")
                    }
                }
            })
        with(logInterceptor) {
            // At level NONE the interceptor passes requests through without calling log, so
            // nothing above is printed until this level is raised.
            level = HttpLoggingInterceptor.Level.NONE
        }

        // OkHttpClient
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(120000L, TimeUnit.MILLISECONDS)
            .addInterceptor(logInterceptor)
            .retryOnConnectionFailure(true)
            .build()

        val gson = GsonBuilder()
            .registerTypeAdapter(GetPoiListReturnInfo::class.java, AddressGsonAdapter())
            .create()

        retrofit = Retrofit.Builder()
            .baseUrl(baseAPIURL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        with(OkHttpClient.Builder()) {
            readTimeout(120000L, TimeUnit.MILLISECONDS)
            addInterceptor(logInterceptor)
            retryOnConnectionFailure(true)
            // Basic auth header for the Agora REST API
            val base64Credentials = "Basic " + Base64.encodeToString(
                ("YOUR_CUSTOMER_ID" + ":" + "YOUR_CUSTOMER_SECRET").toByteArray(),
                Base64.NO_WRAP or Base64.URL_SAFE
            )
            // Interceptors run in the order they are added, so this header is attached after the
            // logging interceptor has already seen the request.
            addInterceptor(Interceptor { chain ->
                val newRequest = chain.request().newBuilder()
                    .addHeader("Authorization", base64Credentials)
                    .build()
                chain.proceed(newRequest)
            })
            // Uses a plain GsonConverterFactory, so AddressGsonAdapter does not apply to Agora
            // responses.
            agoraRetrofit = Retrofit.Builder()
                .baseUrl(agoraAPIURL)
                .client(build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        }
    }

    fun <T> createService(clz: Class<T>): T = retrofit.create(clz)

    fun <T> createAgoraService(clz: Class<T>): T = agoraRetrofit.create(clz)
}
