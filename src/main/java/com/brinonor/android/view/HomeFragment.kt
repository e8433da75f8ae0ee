/*
 * Shows the home screen of a shop: a rotating banner, a horizontal article list, a two-column
 * product grid that loads further pages on pull-up, the chosen store and a two-state order-type
 * switch. onViewCreated wires the views and listeners and fetches banners and articles once per
 * view. When no store is saved, it asks for location permission and runs a location fix, and the
 * nearest store from that fix becomes the current one. onResume resets paging to page 0 and
 * reloads products, so the grid is rebuilt each time the screen comes back. The chosen store and
 * the order type are kept in PreferenceUtil and StoreManager, and onDestroy releases the location
 * client and dismisses both dialogs.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.jaeger.library.StatusBarUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.utils.ContextUtil
import com.brinonor.android.App
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.bean.FarmLoginReq
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.ChooseSortEvent
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.RxBus
import com.brinonor.android.global.StoreManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.setViewPager
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.ArticleAdapter
import com.brinonor.android.view.adapter.BannerAdapter
import com.brinonor.android.view.adapter.ProductAdapter
import com.brinonor.android.view.widget.ChooseStoreDialog
import com.brinonor.android.view.widget.ConfirmPrivacyDialog

import io.reactivex.functions.Consumer

import me.relex.circleindicator.CircleIndicator

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager

class HomeFragment : BaseFragment() {


    /**
     * Created in onViewCreated because it needs the user's vip_level; onResume reads it through
     * loadProductData, which works because onViewCreated runs first in the fragment lifecycle.
     */
    private lateinit var productAdapter: ProductAdapter
    private val articleAdapter = ArticleAdapter()
    /**
     * Filled in onViewCreated, but handed to the client only when no store is saved yet.
     */
    val mLocationOption = AMapLocationClientOption()
    /**
     * Replaced on each onViewCreated and released in onDestroy; it is built on the application
     * instance, not the activity.
     */
    var mLocationClient: AMapLocationClient? = null
    /**
     * Zero-based page of recommended products. onResume resets it to 0, load-more raises it, and a
     * failed load lowers it again.
     */
    private var page = 0
    /**
     * Holds 1 or 2. The toggle flips it, and loadProductData overwrites it from
     * StoreManager.orderType, so StoreManager holds the value that lasts.
     */
    private var orderType = 1
    /**
     * Request code for ChooseStoreActivity, matched again in onActivityResult.
     */
    private val CHOOSE_STORE = 17
    /**
     * Kept so a second copy is not built while one is showing, and so onDestroy can dismiss it.
     */
    private var chooseStoreDialog: ChooseStoreDialog? = null
    private var confirmPrivacyDialog: ConfirmPrivacyDialog? = null


    /**
     * Visible name of the notification channel that buildNotification creates on API 26 and later.
     */
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"

    private var notificationManager:NotificationManager?=null
    /**
     * Set once the channel exists, so buildNotification registers the channel at most once per
     * fragment instance.
     */
    var isCreateChannel=false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarUtil.setColor(activity, Color.parseColor("#85c226"), 0)
        val userInfo = PreferenceUtil.getUserInfo()
        // A signed-out user is passed -1 in place of a vip_level.
        productAdapter =
            if (userInfo == null) ProductAdapter(-1) else ProductAdapter(userInfo.vip_level)

        val sysParam = PreferenceUtil.getSysParam()
        // The game card and its title show only when the stored system parameter has is_open_farm
        // equal to 1; a missing parameter hides both.
        if (sysParam != null && sysParam.is_open_farm == 1) {
            requireView().findViewById<CardView>(R.id.gameIV)
                .visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.gameTitleLayout)
                .visibility = View.VISIBLE
        } else {
            requireView().findViewById<CardView>(R.id.gameIV)
                .visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.gameTitleLayout)
                .visibility = View.GONE
        }

        // A tap needs a logged-in user. It asks the server for a farm login and opens GameActivity
        // with the returned farm_url as "GameUrl", or toasts the server's error message.
        requireView().findViewById<CardView>(R.id.gameIV).setOnClickListener {
            val loginInfo = PreferenceUtil.getUserInfo()
            if (loginInfo == null) {
                startActivity(Intent(activity, LoginActivity::class.java))
            } else {
                UserService.get
                    .farmLogin(FarmLoginReq(loginInfo.user_id))
                    .bindThreadAndLifeCycle(this)
                    .subscribe(Consumer {
                        if (it.isSuccess) {
                            startActivity(
                                Intent(requireActivity(), GameActivity::class.java).putExtra(
                                    "GameUrl",
                                    it.data?.farm_url
                                )
                            )
                        } else {
                            toast(it.errMsg)
                        }
                    }, Consumer {
                        it.printStackTrace()
                    })
            }
        }

        // A product without a product_id is ignored when its cart button is tapped.
        productAdapter.setOnAddCartClickCallBack {
            it.product_id?.let { productId ->
                addToCart(productId)
            }
        }

        productAdapter.setOnItemClickCallback {
            startActivity(
                Intent(
                    activity,
                    ProductDetailActivity::class.java
                )
                    .putExtra("ProductId", it.product_id)
            )
        }
        requireView().findViewById<RecyclerView>(R.id.newThingRV).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        articleAdapter.setOnItemClickCallback {
            startActivity(
                Intent(
                    context,
                    ArticleActivity::class.java
                )
                    .putExtra("ArticleId", it.article_id)
            )
        }
        requireView().findViewById<RecyclerView>(R.id.newThingRV).adapter = articleAdapter
        requireView().findViewById<RecyclerView>(R.id.productRV).layoutManager =
            GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.productRV).adapter = productAdapter

        //加载Banner
        ProductService.get.getBannerList(1)
            .bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (it.isSuccess) {
                    // The banner is built only when data arrived and the fragment still has a
                    // context. That context is captured once, so the click callback keeps using
                    // the same non-null one.
                    if (it.data != null && context != null) {
                        val availableContext = context!!
                        val pagerAdapter = BannerAdapter(availableContext, it.data!!)
                        pagerAdapter.setOnItemClickCallback { banner ->
                            when (banner.type) {
                                1 -> availableContext.startActivity(
                                    Intent(
                                        availableContext,
                                        ProductDetailActivity::class.java
                                    )
                                        .putExtra("ProductId", banner.product_id)
                                )
                                2 -> RxBus.send(ChooseSortEvent(banner.category_id))
                                3 -> availableContext.startActivity(
                                    Intent(
                                        availableContext,
                                        ArticleActivity::class.java
                                    )
                                        .putExtra("ArticleId", banner.article_id)
                                )
                            }

                        }
                        requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner)
                            .adapter = pagerAdapter
                        requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner)
                            .startAutoScroll()
                        // Pages rotate every 5000 ms; onPause stops the rotation and onResume
                        // starts it again.
                        requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner)
                            .interval = 5000L
                        // The indicator is given the banner count, so it shows one dot per banner.
                        requireView().findViewById<CircleIndicator>(R.id.indicator)
                            .setViewPager(
                                requireView().findViewById(R.id.homeBanner),
                                it.data!!.size
                            )
                    }
                } else {
                    toast(it.errMsg)
                }
            }, Consumer {
                it.printStackTrace()
            })
        //加载文章列表
        ProductService.get.getArticleList()
            .bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (it.isSuccess) {
                    articleAdapter.setData(it.data)
                } else {
                    toast(it.errMsg)
                }

            }, Consumer {
                it.printStackTrace()
            })

        //选择门店
        requireView().findViewById<ConstraintLayout>(R.id.chooseTypeLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    goToChooseStore()
                }
            })
        //切换订单类型
        requireView().findViewById<ConstraintLayout>(R.id.orderTypeLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Flips between 1 and 2 and stores the value in StoreManager, so the next
                    // loadProductData reads the same value back; then the thumb moves.
                    orderType = if (orderType == 1) 2 else 1
                    StoreManager.orderType = orderType
                    changePositionByOrderTypeLayout()
                }
            })


        requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
            .setRefreshFooter(ClassicsFooter(activity))

        // Pull-down refresh is off because onResume reloads page 0; only pull-up, for the next
        // page, stays active.
        requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
            .setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {

                    // The page is raised before the request, and loadProductData lowers it again
                    // on failure, so the same page is asked for next time.
                    page += 1

                    loadProductData()
                }

            })

        //定位回调监听
        val locationListener =
            object : AMapLocationListener {
                // Only errorCode 0 counts as a fix. A fix looks up nearby stores for its
                // coordinates and city, while a failure is only logged and leaves the store unset.
                override fun onLocationChanged(location: AMapLocation?) {

                    if (null != location) {
                        //errCode等于0代表定位成功，其他的为定位失败，具体的可以参照官网定位错误码说明
                        if (location.errorCode == 0) {
                            val latitude =
                                location.latitude //获取纬度
                            val longitude =
                                location.longitude //获取经度
                            getLatestStore(longitude, latitude, location.city)
                        } else {
                            Log.e(
                                "AmapError",
                                "location Error, ErrCode:" + location.errorCode + ", errInfo:" + location.errorInfo
                            )
                        }
                    }
                }
            }
        //设置定位参数
        mLocationOption.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption.interval = 5000
        mLocationOption.isLocationCacheEnable = true
        // Requests a single high-accuracy fix and allows a cached one.
        mLocationOption.isOnceLocation = true
        // A client from an earlier view of this fragment is released before it is replaced.
        mLocationClient?.run { disableBackgroundLocation(true); stopLocation(); onDestroy() }
        mLocationClient =  AMapLocationClient(App.getInstance())
        mLocationClient?.setLocationListener(locationListener)
        val currentStore = PreferenceUtil.getStore()
        // A saved store is shown at once and location is skipped; the client starts only when no
        // store is saved.
        if (currentStore != null) {
            requireView().findViewById<TextView>(R.id.addressTV).text = currentStore.name
            requireView().findViewById<TextView>(R.id.addressDetailTV).text =
                currentStore.address.toString()
        } else {
            //启动定位
            mLocationClient?.let { lClient->
                lClient.setLocationOption(mLocationOption)
                // Background location is switched on with the notification from buildNotification
                // before permission is even asked.
                lClient.enableBackgroundLocation(2001, buildNotification())


                RxPermissions(this)
                    .request(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ).bindThreadAndLifeCycle(this)
                    .subscribe(Consumer {
                        if (it) {
                            // After permission is granted, the client is stopped and started
                            // again, so each grant requests a fresh fix.
                            lClient.stopLocation()
                            lClient.startLocation()
                        } else {
                            toast("您拒绝了授权")
                        }
                    }, Consumer {
                        it.printStackTrace()
                    })
            }

        }

        requireView().findViewById<ConstraintLayout>(R.id.moreLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(activity, ProductListActivity::class.java))
                }
            })

        val isAgree = PreferenceUtil.isAgree()
        // A missing consent value counts as not agreed.
        if (isAgree == null || !isAgree) {
            // Guards against stacking a second privacy dialog over a visible one.
            if (confirmPrivacyDialog == null || !confirmPrivacyDialog!!.isShowing) {
                confirmPrivacyDialog = ConfirmPrivacyDialog(requireActivity())
                confirmPrivacyDialog?.setGoToPrivacyCallback {
                    startActivity(
                        Intent(requireContext(), PrivacyActivity::class.java)
                            .putExtra("Type", 1)
                    )
                }
                confirmPrivacyDialog?.setGoToUserCallback {
                    startActivity(
                        Intent(requireContext(), PrivacyActivity::class.java)
                            .putExtra("Type", 2)
                    )
                }
                // Declining the privacy terms closes the host activity.
                confirmPrivacyDialog?.setOnCancelClickCallBack {
                    requireActivity().finish()
                }
                // Agreeing saves consent and offers the store-choice dialog, then closes itself.
                // onResume skips the store prompt while this dialog is showing, so on a first run
                // the prompt comes from here.
                confirmPrivacyDialog?.setOnItemClickCallBack {
                    PreferenceUtil.setAgree(true)
                    if (chooseStoreDialog == null || !chooseStoreDialog!!.isShowing) {
                        activity?.let {
                            chooseStoreDialog = ChooseStoreDialog(
                                it
                            )
                            chooseStoreDialog?.setOnItemClickCallBack {
                                chooseStoreDialog?.dismiss()
                                goToChooseStore()
                            }
                            chooseStoreDialog?.show(it)
                        }
                    }
                    confirmPrivacyDialog?.dismiss()
                }
                confirmPrivacyDialog?.show(requireActivity())
            }
        }
    }

    /**
     * Both location permissions must be granted before ChooseStoreActivity opens. Its result
     * returns to onActivityResult under CHOOSE_STORE; a refusal only toasts.
     */
    fun goToChooseStore() {
        RxPermissions(this)
            .request(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ).bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (it) {
                    startActivityForResult(
                        Intent(activity, ChooseStoreActivity::class.java),
                        CHOOSE_STORE
                    )
                } else {
                    toast("您拒绝了授权")
                }

            }, Consumer {
                it.printStackTrace()
            })
    }

    /**
     * Builds the foreground notification used for background location. On API 26 and later it
     * needs a channel whose id is the package name, created once under isCreateChannel; older
     * versions use the builder without a channel. activity!! means the fragment must be attached
     * when this runs.
     */
    private fun buildNotification(): Notification {

        val builder: Notification.Builder;

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            val channelId = ContextUtil.getPackageName()
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.setShowBadge(true)
                notificationManager!!.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            builder = Notification.Builder(App.getInstance(), channelId)
        } else {
            builder = Notification.Builder(App.getInstance())
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("优生活+")
            .setContentText("正在后台运行")
            .setWhen(System.currentTimeMillis());

        // build() exists from API 16, and older versions fall back to getNotification().
        if (Build. VERSION.SDK_INT >= Build. VERSION_CODES.JELLY_BEAN) {
            return builder.build()
        } else {
            return  builder.getNotification()
        }
    }

    /**
     * Sends the coordinates as strings together with the city. The first store of the returned
     * list becomes current: it is shown and saved, so later launches skip location. An empty list
     * leaves the store unset, and onResume keeps offering the store dialog.
     */
    fun getLatestStore(lng: Double, lat: Double, city: String) {
        UserService.get
            .getNearbyStoreList(
                lng.toString(),
                lat.toString(),
                city,
                "", 0, null
            ).bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (it.isSuccess) {
                    if (it.data != null && !it.data.isNullOrEmpty()) {
                        val currentStoreInfo = it.data!![0]
                        requireView().findViewById<TextView>(R.id.addressTV).text =
                            currentStoreInfo.name
                        requireView().findViewById<TextView>(R.id.addressDetailTV).text =
                            currentStoreInfo.address.toString()
                        PreferenceUtil.setStore(
                            currentStoreInfo
                        )
                    }
                } else {
                    toast(it.errMsg)
                }
            }, Consumer {
                it.printStackTrace()
            })
    }


    override fun onResume() {
        super.onResume()
        // Resets paging before the reload, so coming back to the screen replaces the grid with
        // page 0 instead of appending to it.
        page = 0
        loadProductData()
        requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner).startAutoScroll()
        // With no saved store the user is prompted to choose one, unless the privacy dialog is up.
        // The early return only skips this prompt, because the product load and the banner have
        // already run above.
        if (PreferenceUtil.getStore() == null) {
            if (confirmPrivacyDialog != null && confirmPrivacyDialog!!.isShowing) {
                return
            }
            if (chooseStoreDialog == null || !chooseStoreDialog!!.isShowing) {
                activity?.let {
                    chooseStoreDialog = ChooseStoreDialog(
                        it
                    )
                    chooseStoreDialog?.setOnItemClickCallBack {
                        chooseStoreDialog?.dismiss()
                        goToChooseStore()
                    }
                    chooseStoreDialog?.show(it)
                }
            }
        }

    }

    /**
     * Fetches the current page and merges it into the adapter, then sets the load-more footer from
     * the result. For example, page 0 replaces the list. Page 2 with 12 items is appended and ends
     * paging, while a failure on page 3 sets page back to 2.
     */
    private fun loadProductData() {
        ProductService.get.getRecommendProductPage(page)
            .bindThreadAndLifeCycle(this)
            .subscribe(Consumer {
                if (it.isSuccess) {
                    // A null or empty page ends paging: the footer shows no more data and the
                    // adapter is left as it was.
                    if (it.data.isNullOrEmpty()) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
                            .finishLoadMoreWithNoMoreData()
                    } else {
                        val oldData = productAdapter.getData()
                        // Page 0 replaces the list. Later pages are appended to the adapter's
                        // current list, and that same list is passed back to the adapter.
                        if (page == 0) {
                            productAdapter.setData(it.data)
                        } else if (oldData != null) {
                            oldData.addAll(it.data!!)
                            productAdapter.setData(oldData)
                        } else {
                            productAdapter.setData(oldData)
                        }
                        // A page shorter than 20 items is taken as the last one. If page 1 returns
                        // 20 items, more pages are allowed; if it returns 12, they are appended
                        // and the footer locks.
                        if (it.data!!.size < 20) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
                                .finishLoadMoreWithNoMoreData()
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
                                .finishLoadMore()
                        }

                    }
                } else {
                    toast(it.errMsg)
                    // Undoes the raise from onLoadMore, so the next pull-up asks for the same page
                    // again.
                    page -= 1
                    requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
                        .finishLoadMore()
                }
            }, Consumer {
                it.printStackTrace()
                // A network or parsing error is handled like a server failure: the page is stepped
                // back and the footer is released.
                page -= 1
                requireView().findViewById<SmartRefreshLayout>(R.id.freshLayout)
                    .finishLoadMore()
            })

        // Runs right after subscribing, not after the response. It re-reads orderType from
        // StoreManager and redraws the toggle to match.
        orderType = StoreManager.orderType
        changePositionByOrderTypeLayout()


    }

    /**
     * Clones the live constraints of orderTypeLayout, changes only thumbIV and applies the set
     * back. 0 is ConstraintSet.PARENT_ID, so the thumb is pinned to the parent's top and bottom
     * and to its start for type 1 or its end for type 2. The opposite side is cleared, because
     * keeping both sides would centre the thumb. The chosen label takes the status-bar color and
     * the other one turns white.
     */
    private fun changePositionByOrderTypeLayout() {
        val constraintSet = ConstraintSet()
        constraintSet
            .clone(requireView().findViewById<ConstraintLayout>(R.id.orderTypeLayout))
        if (orderType == 1) {
            constraintSet.connect(R.id.thumbIV, ConstraintSet.TOP, 0, ConstraintSet.TOP)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.START, 0, ConstraintSet.START)
            constraintSet.clear(R.id.thumbIV, ConstraintSet.END)
            requireView().findViewById<TextView>(R.id.selectLeftTV)
                .setTextColor(Color.parseColor("#85c226"))
            requireView().findViewById<TextView>(R.id.selectRightTV)
                .setTextColor(Color.parseColor("#ffffff"))
        } else {
            constraintSet.connect(R.id.thumbIV, ConstraintSet.TOP, 0, ConstraintSet.TOP)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.END, 0, ConstraintSet.END)
            constraintSet.clear(R.id.thumbIV, ConstraintSet.START)
            requireView().findViewById<TextView>(R.id.selectLeftTV)
                .setTextColor(Color.parseColor("#ffffff"))
            requireView().findViewById<TextView>(R.id.selectRightTV)
                .setTextColor(Color.parseColor("#85c226"))
        }
        constraintSet
            .applyTo(requireView().findViewById(R.id.orderTypeLayout))
    }

    override fun onPause() {
        super.onPause()
        // Stops the banner rotation while the screen is hidden; onResume starts it again.
        requireView().findViewById<AutoScrollViewPager>(R.id.homeBanner).stopAutoScroll()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for CHOOSE_STORE with a "StoreInfo" parcelable changes the store. A
        // cancel or a missing extra keeps the current one.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_STORE) {
                val currentStore =
                    data?.getParcelableExtra<GetNearbyStoreListReturnInfo>("StoreInfo")
                if (currentStore != null) {
                    requireView().findViewById<TextView>(R.id.addressTV).text =
                        currentStore.name
                    requireView().findViewById<TextView>(R.id.addressDetailTV).text =
                        currentStore.address.toString()
                    PreferenceUtil.setStore(
                        currentStore
                    )
                }

            }
        }

    }

    /**
     * Signed-out users are sent to LoginActivity. Otherwise one unit of the product is saved to
     * the user's cart, and the result is shown as a toast.
     */
    private fun addToCart(productId: Int) {
        val userInfo = PreferenceUtil.getUserInfo()
        if (userInfo == null) {
            startActivity(Intent(activity, LoginActivity::class.java))
        } else {
            UserService.get
                .saveCustomerCart(SaveCustomerCartReq(userInfo.user_id, productId, 1))
                .bindThreadAndLifeCycle(this)
                .subscribe(Consumer {
                    if (it.isSuccess) {
                        toast("添加购物车成功")
                    } else {
                        toast(it.errMsg)
                    }
                }, Consumer {
                    it.printStackTrace()
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tears the location client down in reverse order of setup: first background mode, then
        // the running request, then the client. Both dialogs are then dismissed so neither stays
        // on screen after the fragment is gone.
        mLocationClient?.disableBackgroundLocation(true);
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
        chooseStoreDialog?.dismiss()
        confirmPrivacyDialog?.dismiss()

    }
}
