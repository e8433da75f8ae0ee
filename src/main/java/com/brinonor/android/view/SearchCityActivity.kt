/*
 * Lets the user search points of interest by keyword within a city and hands the tapped result
 * back to the calling screen. The city label is filled by the device location client or by a city
 * picked in ChooseCityActivity, and getData reads that label as the city for every query. Each
 * edit of the search field resets page to 0 and queries again, while the load-more footer raises
 * page and appends the next batch to the adapter. The location client is set up in onCreate with a
 * notification from buildNotification and released in onDestroy.
 */
package com.brinonor.android.view

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.umeng.socialize.utils.ContextUtil
import com.brinonor.android.App
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetPoiListReturnInfo
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.view.adapter.SearchCityAdapter
import com.brinonor.android.view.widget.TopActionBar

import io.reactivex.functions.Consumer

class SearchCityActivity : BaseActivity() {

    /**
     * Created in onCreate and used until onDestroy, which is why it is nullable.
     */
    var mLocationClient: AMapLocationClient? = null

    val mLocationOption = AMapLocationClientOption()

    /**
     * Request code for ChooseCityActivity, matched again in onActivityResult.
     */
    var SELECT_CITY = 4

    var adapter = SearchCityAdapter()

    /**
     * Zero-based page index; 0 means a fresh search whose results replace the list, and any higher
     * value appends.
     */
    var page = 0

    /**
     * Latest search text; while empty, getData sends no request.
     */
    var keyWords = ""

    /**
     * Makes buildNotification register the notification channel only once per activity instance.
     */
    var isCreateChannel = false

    private var notificationManager: NotificationManager? = null

    private val NOTIFICATION_CHANNEL_NAME: String = "BackgroundLocation"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_city)

        findViewById<RecyclerView>(R.id.searchResultRV).apply {
            layoutManager = LinearLayoutManager(this@SearchCityActivity, RecyclerView.VERTICAL, false)
            adapter = this@SearchCityActivity.adapter.also {
                // The tapped item goes back under the "CityInfo" key with RESULT_OK, and the
                // screen closes.
                it.setOnItemClickCallback { poi ->
                    val intent = Intent()
                    intent.putExtra("CityInfo",poi)
                    this@SearchCityActivity.setResult(RESULT_OK, intent)
                    this@SearchCityActivity.finish()
                }
            }
        }

        findViewById<TopActionBar>(R.id.topBar).run {
            setOnLeftClickCallBack {
                this@SearchCityActivity.finish()
            }
        }

        val mAMapLocationListener = object : AMapLocationListener {
            override fun onLocationChanged(loc: AMapLocation?) {
                if (null != loc) {
                    //解析定位结果
                    if(loc.errorCode == AMapLocation.LOCATION_SUCCESS){
                        // Each successful fix overwrites the city label, so later searches use the
                        // located city.
                        findViewById<TextView>(R.id.cityName).run {
                            text = loc.city
                        }
                    }else{
                        Log.e("AmapError","location Error, ErrCode:" + loc.errorCode + ", errInfo:" + loc.errorInfo);
                    }
                }
            }
        }

        mLocationOption.locationPurpose =
            AMapLocationClientOption.AMapLocationPurpose.SignIn;

        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

        mLocationOption.isLocationCacheEnable = true

        // Built on the application context rather than the activity.
        mLocationClient = AMapLocationClient(App.instance)
        mLocationClient?.setLocationListener(mAMapLocationListener)

        mLocationClient?.run {
            setLocationOption(mLocationOption)
            // The notification has to be built before this call, because background location is
            // tied to it.
            enableBackgroundLocation(2001, buildNotification())
            // Stopping first makes the client restart with the option set above.
            stopLocation()
            startLocation()
        }


        findViewById<ConstraintLayout>(R.id.selectCityLayout).run {
            setOnClickListener(object :View.OnClickListener{

                override fun onClick(v: View?) {
                    this@SearchCityActivity.startActivityForResult(Intent(this@SearchCityActivity,ChooseCityActivity::class.java),SELECT_CITY)
                }

            })
        }

        findViewById<SmartRefreshLayout>(R.id.freshLayout).run {
            // Pull-to-refresh is off, so only the load-more footer drives paging.
            setEnableRefresh(false)
            setRefreshFooter(ClassicsFooter(this@SearchCityActivity))
            setOnLoadMoreListener {
                // The page is raised before the request, so getData asks for the next page.
                page++
                getData()
            }
        }

        findViewById<EditText>(R.id.searchEV).run {
            addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                    keyWords = s.toString()
                    // Every text change starts over at page 0, so each keystroke sends a new
                    // first-page request with the current text.
                    page = 0
                    getData()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
        }

    }

    fun getData() {
        if (keyWords.isEmpty()){
            return
        }
        // The city comes from the label's current text, so it matches the last location fix or
        // picked city.
        MiscService.get.getPoiList(findViewById<TextView>(R.id.cityName).text.toString(),keyWords,page)
            .bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if(it.isSuccess){
                    // A first page replaces the list. Fewer than 20 items, counting null data as
                    // 0, marks the end: for example, 12 results disables further loading, while 20
                    // keeps loading enabled.
                    if (page == 0){
                        adapter.setData(it.data)
                        if (it.data?.size ?: 0 < 20)
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                        else
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).setNoMoreData(false)
                    } else {
                        // Later pages are added to the adapter's existing list, which is then
                        // passed back to setData. If the response has no data, nothing is
                        // appended.
                        it.data?.let { dataList ->
                            adapter.getData()?.addAll(dataList)
                            adapter.setData(adapter.getData())
                        }
                        // The same threshold of 20 ends paging. A full page only closes the
                        // current load-more animation.
                        if (it.data?.size ?: 0 < 20)
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                        else
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                    }
                } else {
                    // Failed responses show the server message as a toast; the list stays
                    // unchanged.
                    it.errMsg.toast()
                }
            },Consumer<Throwable>{
                // Stream errors are only logged, so the footer is not finished here.
                it.printStackTrace()
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                SELECT_CITY -> {
                    // The picked name replaces the city label. No new search runs until the text
                    // changes or more items load.
                    data?.getStringExtra("CityName")?.let {
                        findViewById<TextView>(R.id.cityName).text = it
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Background mode is turned off and location is stopped before the client is destroyed.
        mLocationClient?.let {
            mLocationClient?.disableBackgroundLocation(true)
            mLocationClient?.stopLocation()
            mLocationClient?.onDestroy()
        }
    }

    private fun buildNotification(): Notification {
        val builder: Notification.Builder?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager is fetched lazily and then reused.
            if (notificationManager == null) {
                notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
            }
            // The package name serves as the channel id and is also passed to the Android O
            // builder.
            val channelId = ContextUtil.getPackageName()
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(channelId,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true) //是否开启通知指示灯
                notificationChannel.lightColor = Color.BLUE //指示灯颜色
                notificationChannel.setShowBadge(true) //是否在桌面图标上展示角标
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
        // Below Jelly Bean the notification comes from the builder's notification field instead of
        // build().
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.build()
        } else {
            builder.notification
        }
    }
}
