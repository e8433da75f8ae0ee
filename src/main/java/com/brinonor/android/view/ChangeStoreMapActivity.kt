/*
 * Lets the user pick a point on an AMap map, either to return a new store's province, city,
 * district and coordinates, or to save an existing store's latitude and longitude to the server.
 * The start point comes from the Lat/Lng extras; when either is 0.0 the device is located instead,
 * using a location client that runs with a foreground notification. A tap moves the single marker
 * and re-arms the confirm button for that point. A place chosen in SearchCityActivity is fed
 * through the same tap handler, so searching and tapping end in the same confirm path.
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
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.umeng.socialize.utils.ContextUtil
import com.brinonor.android.App
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.bean.StoreInfoUpdateReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_change_store_map.*

class ChangeStoreMapActivity : BaseActivity() {

    // Counts successful update responses, and the activity finishes when it reaches 2 (latitude
    // and longitude both saved). It is shared across confirm presses and never reset.
    var checkSum = 0
    // Set once the notification channel is registered, so buildNotification creates it at most
    // once per activity instance.
    var isCreateChannel = false
    // Created only when no start point was passed in.
    var mLocationClient: AMapLocationClient? = null
    // The only marker on the map, added from the start point or from the first location fix. Taps
    // only move it, so until it exists a tap moves nothing.
    var marker: Marker? = null
    private var notificationManager: NotificationManager? = null

    // Request code that onActivityResult matches for the city search result.
    var CHOOSE_CITY = 291
    val mLocationOption = AMapLocationClientOption()
    // The tap handler, kept so a searched place is taken the same way as a tapped one.
    var onMapClick: AMap.OnMapClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_store_map)

        topBar.setOnLeftClickCallBack { finish() }
        // Falls back to -1 when the extra is absent; the value is passed to the update request
        // unchanged.
        val storeId = intent.getIntExtra("StoreId", -1)

        // 0.0 acts as "no start point", so a store with either coordinate exactly 0.0 is located
        // from the device instead.
        val lat = intent.getDoubleExtra("Lat", 0.0)
        val lng = intent.getDoubleExtra("Lng", 0.0)
        val isAdd = intent.getBooleanExtra("IsAdd", false)

        // Until the first tap, confirm closes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        confirmTV.setOnClickListener {
            finish()
        }

        mapView.onCreate(savedInstanceState)
        val aMap = mapView.map



        // Each tap replaces the confirm listener, so confirm always acts on the latest point. Add
        // mode reads the marker's position, while edit mode sends the tapped coordinates directly.
        val myOnMapClickListener = AMap.OnMapClickListener { latLng ->
            logE("latitude:"+latLng.latitude+",longitude"+latLng.longitude)
            marker?.position = latLng
            confirmTV.setOnClickListener {
                if (isAdd) {
                    //新增门店

                    searchAddressByLatLng()

                } else {
                    // Sends two separate requests, one per key. If both succeed, checkSum goes 0
                    // to 1 to 2 and the activity finishes with RESULT_OK.
                    updateStoreInfo(storeId, "lat", latLng.latitude.toString())
                    updateStoreInfo(storeId, "lng", latLng.longitude.toString())
                }
            }
        }
        aMap.setOnMapClickListener(myOnMapClickListener)
        onMapClick = myOnMapClickListener

        // Zoom 18 shows the passed store position at street level.
        if (lat != 0.0 && lng != 0.0) {
            val position = LatLng(lat, lng)
            marker = aMap.addMarker((MarkerOptions().position(position)));
            marker?.showInfoWindow()
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18f))
        } else {
            //初始化定位
            val mLocationListener = object : AMapLocationListener {
                override fun onLocationChanged(location: AMapLocation?) {
                    location?.let {
                        // Failed fixes are only logged, and the client keeps running until
                        // onDestroy.
                        if (it.errorCode == AMapLocation.LOCATION_SUCCESS) {
                            // Only the first fix places the marker and centres the map; later fixes
                            // leave the point the user chose.
                            if (marker != null) return
                            val position = LatLng(it.getLatitude(), it.getLongitude())
                            marker = aMap.addMarker((MarkerOptions().position(position)));
                            marker?.showInfoWindow()
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18f))
                        } else {
                            //定位失败
                            Log.e(
                                "AmapError",
                                "location Error, ErrCode:" + it.getErrorCode() + ", errInfo:" + it.getErrorInfo()
                            );
                        }
                    }
                }
            }

            //init AMapLocationClientOption
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
            // High-accuracy mode with the location cache enabled, tuned for a one-off sign-in
            // style fix.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            mLocationOption.setLocationCacheEnable(true)

            //init AMapLocationClient
            mLocationClient = AMapLocationClient(App.instance)
            //set AMapLocationListener
            mLocationClient?.setLocationListener(mLocationListener)
            //set AMapLocationClientOption
            mLocationClient?.setLocationOption(mLocationOption)
            // Runs location as a background task under notification id 2001, then stops and
            // restarts the client so the new options apply from a fresh start.
            mLocationClient?.enableBackgroundLocation(2001, buildNotification())
            mLocationClient?.stopLocation()
            //start
            mLocationClient?.startLocation()
        }



        // The chosen place comes back through onActivityResult under CHOOSE_CITY.
        searchEV.setOnClickListener {
            startActivityForResult(
                Intent(this, SearchCityActivity::class.java),
                CHOOSE_CITY
            )
        }

    }

    // Reverse-geocodes the marker position within a 20 m radius in AMap coordinates. Only result
    // code 1000 with a non-null result returns the extras and finishes; any other outcome leaves
    // the screen open. Without a marker it does nothing.
    public fun searchAddressByLatLng() {
        val latLng = marker?.position
        latLng?.let { position ->
            //逆地理编码查询条件：逆地理编码查询的地理坐标点、查询范围、坐标类型。
            val query = RegeocodeQuery(
                LatLonPoint(position.latitude, position.longitude),
                20f,
                GeocodeSearch.AMAP
            )
            val geocodeSearch = GeocodeSearch(this)
            geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                    if (rCode == 1000 && result != null) {
                        val intent = Intent()
                        intent.putExtra("Province", result.regeocodeAddress.province)
                        intent.putExtra("City", result.regeocodeAddress.city)
                        intent.putExtra("District", result.regeocodeAddress.district)
                        intent.putExtra("Lng", latLng.longitude)
                        intent.putExtra("Lat", latLng.latitude)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }

                }


                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
            })
            geocodeSearch.getFromLocationAsyn(query)
        }
    }


    // Sends one key/value change for the store. A failed response shows the server message, and a
    // thrown error is only printed.
    fun updateStoreInfo(storeId: Int, key: String, value: String) {
        OrderService.get.storeInfoUpdate(StoreInfoUpdateReq(storeId, key, value))
            .bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (!it.isSuccess) {
                    toast(it.errMsg)
                } else {
                    // Success is counted per response, and the screen only closes once the count
                    // reaches 2.
                    checkSum++
                    if (checkSum >= 2) {
                        toast("修改成功")
                        setResult(Activity.RESULT_OK)
                        finish()

                    }
                }
            }, Consumer {
                it.printStackTrace()
            })
    }


    // Only RESULT_OK replies to CHOOSE_CITY are handled; anything else is ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                CHOOSE_CITY -> {
                    val location = data?.getParcelableExtra<GetPoiListReturnInfo>("CityInfo")?.location
                    location?.let { locat ->
                        if (locat.isNotEmpty()) {
                            val split = locat.split(",")
                            if (split.size == 2) {
                                val position = LatLng(split[1].toDouble(), split[0].toDouble())
                                // Moves the marker and arms confirm as a tap there would.
                                onMapClick?.onMapClick(position)
                                mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18f))
                            }
                        }
                    }

                }
            }
        }
    }

    // Builds the notification shown while background location runs. On Android O and later it
    // needs a channel, keyed by the package name.
    private fun buildNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //如果版本高于8.0.0
            if (notificationManager == null) {
                //创建NotificationManager
                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // Channel id comes from the package name, so every builder in this app shares one
            // channel.
            val channelId: String = ContextUtil.getPackageName()
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(
                    channelId,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.enableLights(true)
                notificationChannel.setLightColor(Color.BLUE)
                //是否显示通知红点
                notificationChannel.setShowBadge(true)
                //创建Notification Channel
                notificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            // Uses the application context rather than the activity, so the notification does not
            // hold this screen.
            builder = Notification.Builder(App.instance, channelId)
        } else {
            builder = Notification.Builder(App.instance)
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("优生活+")
            .setContentText("正在后台运行")
            .setWhen(System.currentTimeMillis())

        // build() exists from Jelly Bean on; older versions read the notification field instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }
    }

    // Declared after its use but initialized at construction, which happens before onCreate can
    // call buildNotification.
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"


    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    // The location client exists only when no start point was passed; otherwise these calls do
    // nothing. The map view releases its renderer.
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        //disableBackgroundLocation(true) true：退出app时移除通知栏；false:不移除；
        mLocationClient?.disableBackgroundLocation(true)
        //stopLocation在Activity生命周期的合适位置调用即可，避免高耗电和定位资源的浪费，
        mLocationClient?.stopLocation();
        //destroy()方法：停止后台定位，销毁定位客户端。
        mLocationClient?.onDestroy()

    }

}
