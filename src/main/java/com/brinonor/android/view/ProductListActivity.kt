/*
 * Shows recommended products in a paged two-column grid, with pull-to-refresh, load-more and a
 * search started by the Enter key. page and currentContent hold the query state for every request.
 * Refresh, search and the first load set page to 0, and load-more increments it. getData fetches
 * that page and then either replaces or extends adapter.data; a failed load-more moves page back.
 * Tapping an item opens ProductDetailActivity, and the add-to-cart button goes through addToCart.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.ProductAdapter
import com.brinonor.android.view.widget.TopActionBar

/**
推荐商品列表页
 **/

class ProductListActivity : BaseActivity(), View.OnKeyListener {
    /**
     * Zero-based page index sent to getProductList; it is decremented after a failed load-more so
     * the next attempt asks for the same page.
     */
    private var page: Int = 0
    /**
     * Search text sent with every request; it stays empty until Enter is pressed and is kept
     * across refresh and load-more.
     */
    private var currentContent: String = ""
    private lateinit var adapter: ProductAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
        // With no logged-in user the adapter gets level 0.
        val vipLevel = PreferenceUtil.userInfo?.vip_level ?:0
        adapter = ProductAdapter(vipLevel)
        findViewById<RecyclerView>(R.id.productRV).layoutManager = GridLayoutManager(this, 2)
        adapter.setOnItemClickCallback {
            startActivity(
                Intent(
                    this,
                    ProductDetailActivity::class.java
                ).putExtra("ProductId", it.product_id)
            )
        }
        adapter.setOnAddCartClickCallBack {
            // Items whose product_id is null are ignored by the add-to-cart button.
            it.product_id?.let { product_id ->
                addToCart(
                    product_id
                )
            }
        }
        findViewById<RecyclerView>(R.id.productRV).adapter = adapter
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }

        findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshFooter(ClassicsFooter(this))
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnRefreshListener {
            page = 0
            getData()
        }
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnLoadMoreListener {
            page++
            getData()
        }
        findViewById<EditText>(R.id.searchEV).setOnKeyListener(this)
        getData()
    }

    private fun getData() {
        ProductService.get
            .getProductList(currentContent, page)
            .bindThreadAndLifeCycle(this)
            .subscribe({ resp ->
                if (resp.isSuccess) {
                    val data = resp.data
                    // An empty first page clears the grid; an empty result on any page marks that
                    // no more data remains.
                    if (data.isNullOrEmpty()) {
                        if (page == 0) {
                            adapter.data = null
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                        }
                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                    } else {
                        if (page == 0) {
                            adapter.data = data
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                            // A first page of fewer than 20 items ends paging (e.g. 12 items). A
                            // full page re-enables load-more, which an earlier short search may
                            // have switched off.
                            if (data.size < 20) {
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                            } else {
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).setNoMoreData(false)
                            }
                        } else {
                            // Builds a new list of the old items plus the new ones, e.g. 20 + 7 =
                            // 27 items; because 7 < 20, load-more then stops.
                            val list = arrayListOf<GetRecommendProductPageReturnInfo>()
                            adapter.data?.apply { list.addAll(this) }
                            list.addAll(data)
                            adapter.data = list
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                            if (data.size < 20) {
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                            }
                        }

                    }

                } else {
                    // For an unsuccessful response, a first-page request only ends the refresh,
                    // while a later page also moves page back by one.
                    toast(resp.errMsg)
                    if (page == 0)
                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                    else {
                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                        page--
                    }
                }
            }, { e ->
                if (page == 0)
                    // Request errors are rolled back the same way as an unsuccessful response, but
                    // with no toast.
                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                else {
                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                    page--
                }
                e.printStackTrace()
            })
    }

    /**
     * Without a stored user, opens LoginActivity instead of sending anything. Otherwise it adds
     * one unit of the product and toasts either "添加购物车成功" or the server message.
     */
    private fun addToCart(product_id: Int) {
        val userInfo = PreferenceUtil.userInfo
        if (userInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            UserService.get.saveCustomerCart(
                SaveCustomerCartReq(
                    user_id = userInfo.user_id,
                    product_id = product_id,
                    count = 1
                )
            )
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (resp.isSuccess) {
                        toast("添加购物车成功")
                    } else {
                        toast(resp.errMsg)
                    }
                }, { e -> e.printStackTrace() })
        }
    }

    /**
     * Only the Enter key's ACTION_DOWN starts a search and consumes the event. It resets page to 0
     * so the results replace the list; all other keys return false.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            if (KeyEvent.ACTION_DOWN == event!!.action) {
                val searchEV = findViewById<EditText>(R.id.searchEV)
                currentContent = searchEV.text.toString()
                page = 0
                getData()
                return true
            }
        }
        return false
    }
}
