/*
 * Shows a paged list of records. With no AgentId extra it shows the logged-in user's points,
 * otherwise that agent's balance. Pull-to-refresh resets page to 0, load-more raises it, and
 * onResume also reloads page 0; each of these calls getData. getData picks the service by agentId,
 * then replaces or appends rows in the adapter. It treats a page of fewer than 20 rows as the last
 * one and rolls page back when a load-more fails. After each request ends, the empty hint is shown
 * or hidden to match the adapter.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetAgentBalancePage
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.BalanceAdapter
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_balance_list.*
import java.util.ArrayList

class BalanceListActivity : BaseActivity() {
    /**
     * Zero-based page index sent to the server; it is raised before a load-more request and
     * lowered again if that request fails.
     */
    var page = 0
    /**
     * -1 means no agent was passed; this picks points mode for both the title and getData.
     */
    var agentId = -1
    /**
     * Holds the rows gathered across all pages; page 0 replaces them and later pages append to
     * them.
     */
    var adapter = BalanceAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_list)
        agentId = intent.getIntExtra("AgentId", -1)
        if (agentId == -1) {
            topBar.setTitle("积分明细")
        } else {
            topBar.setTitle("余额明细")
        }
        topBar.setOnLeftClickCallBack { finish() }


        pointRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        pointRV.adapter = adapter


        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        // Resetting to page 0 before fetching makes the response replace the list instead of being
        // appended to it.
        freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        freshLayout.setOnLoadMoreListener {
            // Raised before the request so getData asks for the next page; the failure paths undo
            // this.
            page++
            getData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the first page on every resume, not only on first open.
        page = 0
        getData()
    }

    private fun getData() {
        if (agentId == -1) {
            // Points mode needs the stored user's id; without it no request is sent and the list
            // stays unchanged.
            val userId = PreferenceUtil.userInfo?.user_id
            if (userId != null) {
                UserService.get.getCustomerJifenPage(userId, page)
                    .bindThreadAndLifeCycle(this)
                    .doFinally {
                        // show the empty hint when the list has no items
                        runOnUiThread {
                            // The doFinally block runs when the request ends or is disposed.
                            // runOnUiThread keeps this view change on the main thread, whichever
                            // thread the block runs on.
                            if (adapter.data.isNullOrEmpty()) {
                                noDataTV?.visibility = View.VISIBLE
                            } else {
                                noDataTV?.visibility = View.GONE
                            }
                        }
                    }
                    .subscribe(
                        Consumer {
                            if (it.isSuccess) {
                                // An empty page clears the list only at page 0; in every case the
                                // footer is switched to no more data. For example, if page 3
                                // returns nothing, the existing rows stay and load-more stops.
                                if (it.data.isNullOrEmpty()) {
                                    if (page == 0) {
                                        adapter.setData(null)
                                        freshLayout.finishRefresh()
                                    }
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                } else {
                                    if (page == 0) {
                                        adapter.setData(it.data)
                                        freshLayout.finishRefresh()
                                        // Fewer than 20 rows marks the last page: 7 rows shows
                                        // them and stops load-more. Exactly 20 calls
                                        // setNoMoreData(false), which also clears a no-more state
                                        // left from an earlier load.
                                        if (it.data!!.size < 20) {
                                            freshLayout.finishLoadMoreWithNoMoreData()
                                        } else {
                                            freshLayout.setNoMoreData(false)
                                        }
                                    } else {
                                        // Appends by copying the old rows and then the new ones
                                        // into a fresh list: 20 old plus 13 new gives 33 rows.
                                        // Because 13 is under 20, load-more then stops.
                                        val data = ArrayList<GetAgentBalancePage>()
                                        adapter.data?.let { old -> data.addAll(old) }
                                        data.addAll(it.data!!)
                                        adapter.setData(data)
                                        freshLayout.finishLoadMore()
                                        if (it.data!!.size < 20) {
                                            freshLayout.finishLoadMoreWithNoMoreData()
                                        }
                                    }
                                }
                            } else {
                                toast(it.errMsg)
                                // Rolls back the load-more increment so the same page is asked for
                                // again next time; a failed refresh at page 0 ends the refresh.
                                if (page > 0) {
                                    page--
                                    freshLayout.finishLoadMore()
                                } else freshLayout.finishRefresh()
                            }
                        }, Consumer {
                            // A request error is handled like a failed response but without a
                            // toast: load-more rolls page back, and a refresh at page 0 is ended.
                            it.printStackTrace()
                            if (page > 0) {
                                page--
                                freshLayout.finishLoadMore()
                            } else freshLayout.finishRefresh()
                        })
            }
        } else {
            // Balance mode follows the same paging, merging and rollback rules as points mode, but
            // uses the agent's balance endpoint with agentId.
            OrderService.get
                .getAgentBalancePage(agentId, page)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // show the empty hint when the list has no items
                    runOnUiThread {
                        if (adapter.data.isNullOrEmpty()) {
                            noDataTV?.visibility = View.VISIBLE
                        } else {
                            noDataTV?.visibility = View.GONE
                        }
                    }
                }
                .subscribe(
                    Consumer {
                        if (it.isSuccess) {
                            if (it.data.isNullOrEmpty()) {
                                if (page == 0) {
                                    // A refresh that returns nothing empties the list, and the
                                    // doFinally block then shows noDataTV.
                                    adapter.setData(null)
                                    freshLayout.finishRefresh()
                                }
                                freshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                if (page == 0) {
                                    adapter.setData(it.data)
                                    freshLayout.finishRefresh()
                                    if (it.data!!.size < 20) {
                                        freshLayout.finishLoadMoreWithNoMoreData()
                                    } else {
                                        freshLayout.setNoMoreData(false)
                                    }
                                } else {
                                    val data = ArrayList<GetAgentBalancePage>()
                                    adapter.data?.let { old -> data.addAll(old) }
                                    data.addAll(it.data!!)
                                    adapter.setData(data)
                                    freshLayout.finishLoadMore()
                                    if (it.data!!.size < 20) {
                                        freshLayout.finishLoadMoreWithNoMoreData()
                                    }
                                }
                            }
                        } else {
                            toast(it.errMsg)
                            if (page > 0) {
                                page--
                                freshLayout.finishLoadMore()
                            } else freshLayout.finishRefresh()
                        }
                    }, Consumer {
                        it.printStackTrace()
                        if (page > 0) {
                            page--
                            freshLayout.finishLoadMore()
                        } else freshLayout.finishRefresh()
                    })
        }
    }
}
