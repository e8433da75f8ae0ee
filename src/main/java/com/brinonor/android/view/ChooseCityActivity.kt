/*
 * Shows a city list loaded from the server alongside the device's current city from an AMap
 * location fix, and returns whichever one the user taps as the CityName result extra. onCreate
 * starts the list request and the location client together. The located city becomes clickable
 * only after a fix with error code 0 arrives, and resetTV asks for a new fix. The client runs in
 * background-location mode with a notification from buildNotification, and onDestroy leaves that
 * mode and stops and destroys the client.
 */
package com.brinonor.android.view

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.umeng.socialize.utils.ContextUtil
import com.brinonor.android.App
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.view.adapter.CityAdapter
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_choose_city.*

class ChooseCityActivity : BaseActivity() {
    // Created in onCreate on App.instance and released in onDestroy.
    var mLocationClient: AMapLocationClient? = null
    private var cityAdapter = CityAdapter()
    // Filled in onCreate before it is passed to the client through setLocationOption.
    val mLocationOption = AMapLocationClientOption()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_city)
        topBar.setOnLeftClickCallBack {
            finish()
        }
        cityRV.setLayoutManager(LinearLayoutManager(this))
        // Tapping a list entry returns its name and closes the screen.
        cityAdapter.setOnItemClickCallback {
            val intent = Intent()
            intent.putExtra("CityName", it.name)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        cityRV.setAdapter(cityAdapter)
        // 设置悬浮框颜色
        cityRV.setOverlayStyle_MaterialDesign(resources.getColor(R.color.green))
        // 加载数据
        MiscService.get.getCityList().bindThreadAndLifeCycle(this).subscribe(Consumer {
            if (it.isSuccess) {
                // The list stays empty until this succeeds. A failed response only shows a toast.
                cityAdapter.setDatas(it.data)
            } else {
                toast(it.errMsg)
            }
        }, Consumer {
            it.printStackTrace()
        })
        // 定位当前城市
        val listener = AMapLocationListener { location ->
            if (null != location) {
                // A nonzero error code is only logged, and the label keeps its previous text.
                if (location.errorCode == 0) {
                    cityName.text = location.city
                    currentPosition.setOnClickListener {
                        val intent = Intent()
                        intent.putExtra("CityName", location.city)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + location.errorCode + ", errInfo:"
                            + location.errorInfo)
                }
            }
        }
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption.isLocationCacheEnable = true
        //初始化定位
        mLocationClient = AMapLocationClient(App.instance)
        //给定位客户端对象设置定位参数
        mLocationClient?.setLocationListener(listener)
        mLocationClient?.setLocationOption(mLocationOption)
        // 2001 is the id of the notification shown while background location is enabled.
        mLocationClient?.enableBackgroundLocation(2001, buildNotification())
        // 开始定位
        mLocationClient?.stopLocation()
        mLocationClient?.startLocation()

        resetTV.setOnClickListener {
            // Asks for another fix, which the listener then shows and makes clickable.
            mLocationClient?.startLocation()
        }
    }

    // Builds the notification needed for background location. On Android O and later, it first
    // creates a channel whose id is the package name.
    private fun buildNotification(): Notification {
        val notification: Notification
        val builder: Notification.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = this
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            val channelId = ContextUtil.getPackageName()
            // isCreateChannel belongs to this activity instance, so each new instance calls
            // createNotificationChannel again. Android treats a repeat with the same id as an
            // update, not as a new channel.
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.setShowBadge(true)
                notificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            builder = Notification.Builder(App.instance, channelId)
        } else {
            builder = Notification.Builder(App.instance)
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("优生活+")
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis())

        // Android versions below JELLY_BEAN use the older getNotification call instead of build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build()
        } else {
            notification = builder.getNotification()
        }
        return notification
    }

    // These are declared after buildNotification but set at construction, so they hold their
    // values before onCreate runs.
    private var notificationManager: NotificationManager? = null
    var isCreateChannel = false
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"


    override fun onDestroy() {
        super.onDestroy()
        // 关闭后台定位
        mLocationClient?.disableBackgroundLocation(true)
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
    }
}
