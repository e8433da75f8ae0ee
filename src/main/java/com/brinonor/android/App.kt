/*
 * Sets up process-wide services when the application starts. It stores itself in the companion for
 * global access and adds a pretty-printing log adapter tagged "BrinoNor". It then initializes the
 * RTC and RTM managers, analytics, WeChat sharing and crash reporting. onTerminate releases the
 * two managers.
 */
package com.brinonor.android

import android.app.Application

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

import io.agora.sdk.manager.RtcManager
import io.agora.sdk.manager.RtmManager

class App : Application() {
    companion object{
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        /**
         * The JVM name instanceOf keeps this function from clashing with the getInstance getter
         * that Kotlin generates for the property.
         */
        @JvmName("instanceOf") fun getInstance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        App.instance = this
        //Logger初始化
        val formatStrategy = PrettyFormatStrategy.newBuilder().tag("BrinoNor").build()
        Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))

        RtcManager.instance().init(this,"YOUR_AGORA_APP_ID")
        RtmManager.instance().init(this,"YOUR_AGORA_APP_ID")
        RtmManager.instance().leaveChannel()
        RtcManager.instance().leaveChannel()
        // 友盟统计初始化
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Android", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET")
        //友盟微信分享
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        CrashReport.setIsDevelopmentDevice(this,false)
    }

    override fun onTerminate() {
        super.onTerminate()
        RtcManager.instance().release()
        RtmManager.instance().release()
    }
}
