/*
 * Shows a paged list of stores for the agent id taken from the launching intent, with
 * pull-to-refresh and load-more. The page field is shared state: onResume and refresh set it to 0,
 * load-more adds one, and getData reads it to choose between replacing and appending rows, and
 * rolls it back on failure. Tapping a row opens ModifyStoreActivity with that store's id, and the
 * add button opens AddStoreActivity with the agent id. After each request an empty-state view is
 * shown or hidden from the adapter's contents.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AgentStoreInfo
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.AgentStoreAdapter
import kotlinx.android.synthetic.main.activity_store_list.*

class StoreListActivity : BaseActivity() {

    // Zero-based page index sent to getAgentStoreList; a failed load-more subtracts the increment
    // again, so after page 2 fails the next load-more asks for page 2 again.
    var page = 0
    // Stays -1 when the intent has no AgentId extra, and is passed on unchanged to the request and
    // to AddStoreActivity.
    var agentId: Int = -1
    var adapter = AgentStoreAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_list)
        agentId = intent.getIntExtra("AgentId", -1)
        topBar.setOnLeftClickCallBack { finish() }
        storeRV.layoutManager = LinearLayoutManager(this@StoreListActivity, LinearLayoutManager.VERTICAL, false)
        adapter.setOnItemClickCallback {
            startActivity(Intent(this@StoreListActivity, ModifyStoreActivity::class.java).putExtra("StoreId",  it.store_id))
        }
        storeRV.adapter = adapter
        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        freshLayout.setOnLoadMoreListener {
            page += 1
            getData()
        }
        addStoreTV.setOnClickListener {
            startActivity(Intent(this@StoreListActivity, AddStoreActivity::class.java).putExtra("AgentId", agentId))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first page each time the screen returns to the foreground, such as after
        // coming back from the add or modify screens.
        page = 0
        getData()
    }

    private fun getData() {
        OrderService.get.getAgentStoreList(agentId, page).bindThreadAndLifeCycle(this)
                .doFinally {
                    // Runs after both success and error, so the empty-state text follows whatever
                    // the adapter holds at the end, including rows kept from earlier pages when a
                    // load-more fails.
                    if (adapter.getData().isNullOrEmpty()) {
                        noDataTV?.visibility = View.VISIBLE
                    } else {
                        noDataTV?.visibility = View.GONE
                    }
                }
                .subscribe({
                    if (it.isSuccess) {
                        if (it.data.isNullOrEmpty()) {
                            // An empty page 0 clears the list; an empty later page keeps the
                            // existing rows and only marks the footer as having no more data.
                            if (page == 0) {
                                adapter.setData(null)
                                freshLayout.finishRefresh()
                            }
                            freshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            // A page shorter than 20 items is the last one
                            if (page == 0) {
                                adapter.setData(it.data)
                                freshLayout.finishRefresh()
                                if (it.data.size < 20) {
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                } else {
                                    // Re-enables load-more, which an earlier short or empty page
                                    // may have switched off.
                                    freshLayout.setNoMoreData(false)
                                }
                            } else {
                                // Builds a new list of old rows plus the new page, e.g. 20
                                // existing rows and a page of 7 give 27 rows, and 7 < 20 then ends
                                // loading.
                                val allData = arrayListOf<AgentStoreInfo>()
                                adapter.getData()?.let { old -> allData.addAll(old) }
                                allData.addAll(it.data)
                                adapter.setData(allData)
                                freshLayout.finishLoadMore()
                                if (it.data.size < 20) {
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    } else {
                        toast(it.errMsg)
                        // Rolls the page index back so the next load-more asks for the same page
                        // again; a failed first page ends the refresh.
                        if (page > 0) {
                            page -= 1
                            freshLayout.finishLoadMore()
                        } else freshLayout.finishRefresh()
                    }
                }, {
                    // Errors from the request stream are printed without a toast, then get the
                    // same page rollback as a server-reported failure.
                    it.printStackTrace()
                    if (page > 0) {
                        page -= 1
                        freshLayout.finishLoadMore()
                    } else freshLayout.finishRefresh()
                })
    }
}
