/*
 * Shows one store's orders in a paged, pull-to-refresh list and lets the user submit a check code
 * against an order from a dialog. getMyOrder is the single loader, triggered by onResume,
 * pull-to-refresh, load-more, the search field's Enter key and a successful check. All of these
 * share the page counter and the current search text. Each response either replaces the list (page
 * 0) or appends to it, drops orders whose status is "close", and sets the footer's no-more-data
 * state by whether a full page of 20 rows came back.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CheckOrderReq
import com.brinonor.android.bean.GetMyOrderReturnInfo
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.StoreOrderAdapter
import com.brinonor.android.view.widget.InputCheckCodeDialog
import com.brinonor.android.view.widget.TopActionBar

class StoreOrderActivity : BaseActivity(), View.OnKeyListener {
    private val adapter = StoreOrderAdapter()
    /**
     * Zero-based page index sent as page_start. It is reset to 0 for fresh loads, raised before a
     * load-more, and lowered again when that load fails.
     */
    var page = 0
    /**
     * Search text sent with every load; it changes only when Enter is pressed, so typing alone
     * does not alter the results.
     */
    private var currentContent = ""
    var inputCheckCodeDialog: InputCheckCodeDialog? = null
    /**
     * Stays -1 when the intent has no "StoreId" extra, in which case getMyOrder never issues a
     * request.
     */
    var storeId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_order)
        storeId = intent.getIntExtra("StoreId", -1)
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshFooter(ClassicsFooter(this))
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnRefreshListener {
            page = 0
            getMyOrder()
        }
        // The page is raised before the request; the failure branches in getMyOrder undo it.
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnLoadMoreListener {
            page++
            getMyOrder()
        }
        findViewById<RecyclerView>(R.id.orderRV).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter.setOnItemClickCallback {
            startActivity(Intent(this, StoreOrderDetailActivity::class.java).putExtra("OrderId", it.order_id))
        }
        adapter.setOnCheckClickCallBack { info ->
            if (inputCheckCodeDialog?.isShowing != true) {
                inputCheckCodeDialog = InputCheckCodeDialog(this)
                inputCheckCodeDialog?.setOnItemClickCallBack {
                    // Sends the clicked order's store and order ids together with the value the
                    // dialog's callback supplies.
                    OrderService.get.checkOrder(CheckOrderReq(info.store_id, info.order_id, it))
                            .bindThreadAndLifeCycle(this)
                            .doFinally {
                                // Runs on success and on error, so the dialog closes either way.
                                inputCheckCodeDialog?.dismiss()
                            }
                            .subscribe({ resp ->
                                if (resp.isSuccess()) {
                                    // Reloads from the first page so the list reflects the order's
                                    // state after the check.
                                    page = 0
                                    getMyOrder()
                                    toast("核销成功")
                                } else {
                                    toast(resp.errMsg)
                                }
                            }, {
                                it.printStackTrace()
                            })
                }
                inputCheckCodeDialog?.show(this)
            }
        }
        adapter.setOnSeeSendInfoClickCallBack {order->
            startActivity(Intent(this, ExpressActivity::class.java).putExtra("ExpressUrl",order.express_url))
        }
        findViewById<RecyclerView>(R.id.orderRV).adapter = adapter
        findViewById<EditText>(R.id.searchEV).setOnKeyListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the foreground, which also covers the first load after
        // onCreate.
        page = 0
        getMyOrder()
    }

    fun getMyOrder() {
        if (storeId == -1)
            return
        OrderService.get.getStoreOrderPage(storeId, currentContent, page_start = page)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // doFinally runs after the result handlers, so the empty label reflects the
                    // list as just updated.
                    if (adapter.data.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.noDataTV)?.visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.noDataTV)?.visibility = View.GONE
                    }
                }
                .subscribe({ resp ->
                    if (resp.isSuccess()) {
                        // An empty page ends both indicators and blocks further load-more; only a
                        // first-page empty result clears the list.
                        if (resp.data.isNullOrEmpty()) {
                            if (page == 0) {
                                adapter.data = null
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                            } else {
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            if (page == 0) {
                                resp.data?.let {
                                    // closed orders are not listed
                                    adapter.data = it.filterTo(ArrayList()) { it.order_status != "close" }
                                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                    // The full-page test counts the server's rows, not the kept
                                    // ones. For example, 20 rows with 3 closed show 17 items but
                                    // still allow load-more.
                                    if (it.size < 20) {
                                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                                    } else {
                                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                        // Re-enables load-more in case an earlier load marked the
                                        // list as finished.
                                        findViewById<SmartRefreshLayout>(R.id.freshLayout).setNoMoreData(false)
                                    }
                                }
                            } else {
                                // Builds a new list of the current items plus the filtered new
                                // ones and assigns it, rather than adding into adapter.data.
                                val allOrders = arrayListOf<GetMyOrderReturnInfo>()
                                adapter.data?.let {
                                    allOrders.addAll(it)
                                }
                                resp.data?.let {
                                    allOrders.addAll(it.filter { it.order_status != "close" })
                                }
                                adapter.data = allOrders
                                // For example, a later page returning 7 rows marks the list
                                // finished; exactly 20 leaves load-more open.
                                if ((resp.data?.size ?: 0) < 20) {
                                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                                } else {
                                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                                }
                            }
                        }
                    } else {
                        toast(resp.errMsg)
                        // Rolls the counter back so the next load-more asks for the same page
                        // again. For example, if page 3 fails, page returns to 2.
                        if (page > 0) {
                            page--
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                        }
                    }
                }, {
                    it.printStackTrace()
                    // Applies the same rollback when the request errors instead of returning a
                    // failure response.
                    if (page > 0) {
                        page--
                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.freshLayout).finishRefresh()
                    }
                })
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            // Acts only on the key-down event, so one Enter press starts one search. Returning
            // true consumes it; other keys return false and reach the EditText as usual.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                val editText = findViewById<EditText>(R.id.searchEV)
                currentContent = editText.text.toString()
                page = 0
                getMyOrder()
                return true
            }
        }
        return false
    }
}
