/*
 * Lets the user pick a nearby store and hands it back to the calling activity as its result. A
 * location client gets a fix and fills in the city label, lng and lat, and getData then loads
 * pages of nearby stores from UserService, filtered by the city label text and keyWords. The
 * fields page, keyWords, lng and lat are shared by every trigger. A location fix, a city choice
 * from ChooseCityActivity and Enter in the search box each reset page to 0 before calling getData,
 * while the load-more footer increments page. Tapping an item finishes the activity, and the
 * detail callback opens StoreDetailActivity instead.
 */
package com.brinonor.android.view

import android.annotation.SuppressLint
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
import android.view.KeyEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.umeng.socialize.utils.ContextUtil
import com.brinonor.android.App
import com.brinonor.android.R
import com.brinonor.android.StoreDetailActivity
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.StoreAdapter

import kotlinx.android.synthetic.main.activity_choose_store.*

class ChooseStoreActivity : BaseActivity() ,View.OnKeyListener{
    // Filled in during onCreate, before it is passed to the location client.
    val mLocationOption: AMapLocationClientOption = AMapLocationClientOption()
    var mLocationClient: AMapLocationClient? = null
    //通知管理器
    private var notificationManager: NotificationManager? = null
    // Guards buildNotification so the notification channel is created at most once per activity
    // instance.
    var isCreateChannel = false
    // lng and lat stay null until the first successful fix, and getData will not query until both
    // are non-empty.
    var lng:String? = null
    var lat:String? = null
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"
    // Request code for ChooseCityActivity, matched again in onActivityResult.
    var SELECT_CITY = 4
    var adapter = StoreAdapter()
    // Zero-based page index: page 0 replaces the list and any higher page appends to it.
    var page = 0
    // Changes only when Enter is pressed, so typing alone does not filter the list.
    var keyWords = ""
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_store)
        searchResultRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Returns the tapped store under the "StoreInfo" extra with RESULT_OK and closes this
        // screen.
        adapter.setOnItemClickCallback {
            val intent = Intent()
            intent.putExtra("StoreInfo",it)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
        adapter.setOnSeeDetailCallBack {
            startActivity(Intent(this,StoreDetailActivity::class.java)
                    .putExtra("StoreId",it.store_id))
        }
        searchResultRV.adapter = adapter
        // Runs on every fix, and errorCode 0 means success. Each success resets to page 0 and
        // replaces the list, while a failure is only logged and leaves the list as it was.
        val mLocationListener = AMapLocationListener { amapLocation ->
            if (amapLocation != null) {
                if (amapLocation.errorCode == 0) {
                    cityName.text = amapLocation.city
                    lng = amapLocation.longitude.toString()
                    lat = amapLocation.latitude.toString()
                    page = 0
                    getData()
                } else {
                    //定位失败
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.errorCode + ", errInfo:"
                            + amapLocation.errorInfo)
                }
            }
        }
        //设置定位模式为高精度模式
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置是否使用缓存定位
        mLocationOption.isLocationCacheEnable = true

        mLocationClient = AMapLocationClient(App.instance)
        mLocationClient?.setLocationListener(mLocationListener)
        mLocationClient?.apply {
            setLocationOption(mLocationOption)
            // Background location runs with the notification from buildNotification under id 2001.
            // stopLocation before startLocation restarts the client with the options set above.
            enableBackgroundLocation(2001, buildNotification())
            stopLocation()
            startLocation()
        }

        selectCityLayout.setOnClickListener {
            startActivityForResult(Intent(this, ChooseCityActivity::class.java),SELECT_CITY)
        }

        // Pull-down refresh is off. The list starts again through a location fix, a city choice or
        // a search, and the footer loads the next page.
        freshLayout.setEnableRefresh(false)
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        freshLayout.setOnLoadMoreListener {
            page++
            getData()
        }
        searchEV.setOnKeyListener(this)
        topBar.setOnLeftClickCallBack {
            finish()
        }
    }

    fun getData(){
        // Without coordinates there is nothing to query, so the method shows a toast and returns
        // without changing the list or page.
        if(lng == null || lng!!.isEmpty() || lat == null || lat!!.isEmpty()){
            toast("获取不到当前定位数据，请确认权限后再尝试")
            return
        }
        // The city comes from the label text, which holds either the located city or the one the
        // user chose.
        UserService.get.getNearbyStoreList(lng!!, lat!!, cityName.text.toString(), keyWords, page)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // doFinally runs after success or error, so the empty view always matches what
                    // the adapter holds. The null checks on noDataTV cover a view that is already
                    // gone.
                    if(adapter.data == null || adapter.data?.isEmpty() == true){
                        if(noDataTV != null)noDataTV.visibility = View.VISIBLE
                    }else{
                        if(noDataTV != null)noDataTV.visibility = View.GONE
                    }
                }
                .subscribe({
                    if(it.isSuccess){
                        // A page shorter than 20 items is treated as the last one. For example, 12
                        // items ends loading, while 20 items calls setNoMoreData(false) to
                        // re-enable the footer after an earlier end.
                        if(page == 0){
                            adapter.data = it.data
                            if((it.data?.size ?: 0) < 20)freshLayout.finishLoadMoreWithNoMoreData() else freshLayout.setNoMoreData(false)
                        }else{
                            if(it.data != null){
                                // The fetched items are appended to the existing list, and
                                // reassigning it hands the grown list back to the adapter. If the
                                // adapter holds no list, nothing is added.
                                var data = adapter.data
                                data?.addAll(it.data!!)
                                adapter.data = data
                            }
                            if((it.data?.size ?: 0) < 20)freshLayout.finishLoadMoreWithNoMoreData() else freshLayout.finishLoadMore()
                        }
                    }else{
                        toast(it.errMsg)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    // Only RESULT_OK counts. A missing "CityName" extra keeps the current label but still reloads
    // from page 0.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                SELECT_CITY -> {
                    val selectedCity = data?.getStringExtra("CityName")
                    if(selectedCity != null){
                        cityName.text = selectedCity
                    }
                    page = 0
                    getData()
                }
            }
        }
    }

    private fun buildNotification(): Notification? {
        // Android O and later need a notification channel, here keyed by the package name. Older
        // versions use the builder without a channel id.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager) {
                notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            val channelId: String = ContextUtil.getPackageName()
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.setShowBadge(true)
                notificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            Notification.Builder(App.instance, channelId)
        } else {
            Notification.Builder(App.instance)
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("优生活+")
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis())
        // Pre-Jelly Bean devices read the notification field instead of calling build().
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }
    }

    // Disables background location, passing true so its notification is removed as well, then
    // stops and destroys the client.
    override fun onDestroy() {
        super.onDestroy()
        mLocationClient?.run {
            disableBackgroundLocation(true)
            stopLocation()
            onDestroy()
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_DOWN of Enter starts a search and consumes the event. Every other key or
        // action returns false so the view handles it normally.
        return if(KeyEvent.KEYCODE_ENTER == keyCode){
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                keyWords = searchEV.text.toString()
                page = 0
                getData()
                true
            } else {
                false
            }
        }else{
            false
        }
    }
}
