/*
 * Lets the user search products, page through them in a two-column grid and return the selected
 * ones to the caller under "SelectProducts". The page number and search text are shared state:
 * pull-to-refresh and Enter in the search box reset page to 0, load-more increments it, and
 * getData fetches that page for the current text. Page 0 replaces the grid's data while later
 * pages are appended, and a failed load-more steps page back so the next attempt asks for the same
 * page.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetRecommendProductPageReturnInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.view.adapter.ChooseProductAdapter

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_choose_product.*

class ChooseProductActivity : BaseActivity(), View.OnKeyListener {

    private lateinit var adapter: ChooseProductAdapter
    private var page: Int = 0
    private var currentContent = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_product)
        // Falls back to level 0 when no user info is stored.
        adapter = ChooseProductAdapter(PreferenceUtil.userInfo?.vip_level ?: 0)
        productRV.layoutManager = GridLayoutManager(this, 2)
        productRV.adapter = adapter

        topBar.setOnLeftClickCallBack { finish() }
        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))

        //下拉刷新
        freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        //上拉加载
        freshLayout.setOnLoadMoreListener {
            page++
            getData()
        }
        searchEV.setOnKeyListener(this)
        getData()
        confirmTV.setOnClickListener {
            val intent = Intent()
            intent.putExtra("SelectProducts", adapter.getSelectData())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun getData() {
        ProductService.get.getProductList(currentContent, page).bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    val data = it.data
                    // An empty page ends loading: on page 0 the grid is cleared as well, and on
                    // later pages the items already shown stay.
                    if (data.isNullOrEmpty()) {
                        if (page == 0) {
                            adapter.data = null
                            freshLayout.finishRefresh()
                        }
                        freshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        if (page == 0) {
                            adapter.data = data
                            freshLayout.finishRefresh()
                            // Fewer than 20 items is taken as the last page, e.g. 13 results on
                            // page 0 turn off load-more at once.
                            if (data.size < 20) {
                                freshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                // Turns load-more back on after an earlier short or empty result
                                // had turned it off.
                                freshLayout.setNoMoreData(false)
                            }
                        } else {
                            // A fresh list holding the old and new items is assigned, e.g. 20
                            // shown plus 8 fetched gives 28.
                            val list = ArrayList<GetRecommendProductPageReturnInfo>()
                            adapter.data?.let { list.addAll(it) }
                            list.addAll(data)
                            adapter.data = list
                            freshLayout.finishLoadMore()
                            if (data.size < 20) {
                                freshLayout.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                } else {
                    toast(it.errMsg)
                    if (page == 0) {
                        freshLayout.finishRefresh()
                    } else {
                        freshLayout.finishLoadMore()
                        // Undoes the increment from load-more so the failed page is requested
                        // again.
                        page--
                    }
                }
            }, {
                if (page == 0) {
                    freshLayout.finishRefresh()
                } else {
                    freshLayout.finishLoadMore()
                    page--
                }
                it.printStackTrace()
            })
    }


    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                // Enter sends a down and an up event; acting only on down runs one search per
                // press, and the up event falls through to return false.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    // Kept for later refreshes and load-mores, which reuse this text until the
                    // next Enter.
                    currentContent = searchEV.text.toString()
                    // 新的搜索从第一页开始
                    page = 0
                    getData()
                    return true
                }
            }
        }
        return false

    }


}
