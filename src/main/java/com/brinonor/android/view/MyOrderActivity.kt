/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh, load-more and a search
 * box, and turns each row action into navigation or a confirmed server call. Every load goes
 * through getMyOrder, which reads the shared page and currentContent fields and either replaces or
 * extends the adapter's data. Refresh, search, onResume and each successful cancel, delete or
 * receive reset page to 0 before calling it, while load-more increments it first. The three
 * ConfirmDialog fields are created once in onCreate and reused for every row.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CancelOrderReq
import com.brinonor.android.bean.DeleteOrderReq
import com.brinonor.android.bean.GetMyOrderReturnInfo
import com.brinonor.android.bean.OrderPreviewProduct
import com.brinonor.android.bean.ReceiveOrderReq
import com.brinonor.android.bean.toCommentProduct
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.MyOrderAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import kotlinx.android.synthetic.main.activity_my_order.*

class MyOrderActivity : BaseActivity(), View.OnKeyListener {

    // Holds the current list; getMyOrder appends to or replaces its data, and the empty view's
    // visibility is decided from it.
    private val adapter = MyOrderAdapter()
    // Zero-based page index sent as page_start; a failed load-more steps it back so the same page
    // is asked for again.
    var page = 0

    // Search text taken from searchEV on Enter and sent with every later load, including
    // pull-to-refresh and load-more, until another search replaces it.
    private var currentContent = ""

    var cancelDialog: ConfirmDialog? = null
    var receiveDialog: ConfirmDialog? = null
    var deleteDialog: ConfirmDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_order)
        topBar.setOnLeftClickCallBack {
            finish()
        }


        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        freshLayout.setOnRefreshListener {
            page = 0
            getMyOrder()
        }
        // Increments before loading, so the request asks for the next page; getMyOrder undoes this
        // if the request fails.
        freshLayout.setOnLoadMoreListener {
            page++
            getMyOrder()
        }

        // Built once and reused; each row tap sets the dialog's confirm action again before
        // showing it.
        cancelDialog = ConfirmDialog(this, "您确认要取消该订单么？")
        deleteDialog = ConfirmDialog(this, "您确认删除该订单么？")
        receiveDialog = ConfirmDialog(this, "您确认要签收么？")

        orderRV.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Each row callback receives the tapped order, whose order_id is passed on under the
        // "OrderId" extra.
        adapter.setOnItemClickCallback {
            startActivity(Intent(this, OrderDetailActivity::class.java).putExtra("OrderId", it.order_id))
        }

        // Opens MainActivity with Position 1 and closes this screen, so back does not return to
        // the order list.
        adapter.setOnBuyAgainCallBack {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("Position", 1)
            )
            finish()
        }
        // Read once at creation, so the cancel, delete and receive actions keep using this id and
        // send nothing when it is null.
        val userId = PreferenceUtil.getUserInfo()?.user_id

        adapter.setOnCancelCallBack {
            // The != true check also treats a null dialog as not showing, and it prevents a second
            // tap from stacking another show while one is visible.
            if (cancelDialog?.isShowing != true) {
                cancelDialog?.setOnItemClickCallBack {
                    if (userId != null) {
                        OrderService.get.cancelOrder(
                            CancelOrderReq(
                                userId,
                                it.order_id
                            )
                        )
                            .bindThreadAndLifeCycle(this)
                            .subscribe({
                                // On success the list reloads from page 0, so the changed order's
                                // new status or removal is shown. On a server error the dialog
                                // stays open with the message toasted.
                                if (it.isSuccess) {
                                    toast("取消成功")
                                    cancelDialog?.dismiss()
                                    page = 0
                                    getMyOrder()
                                } else toast(it.errMsg)

                            }, {
                                it.printStackTrace()
                                toast("取消失败")
                            })
                    }
                }
                cancelDialog?.show(this)
            }
        }

        adapter.setOnCommentCallBack {
            goToComment(it.order_id, it.products)
        }

        adapter.setOnDeleteCallBack {
            if (deleteDialog?.isShowing != true) {
                deleteDialog?.setOnItemClickCallBack {
                    if (userId != null) {
                        // Unlike cancel, the request carries only the order id, but it is still
                        // skipped when userId is null.
                        OrderService.get.deleteOrder(
                            DeleteOrderReq(
                                it.order_id
                            )
                        )
                            .bindThreadAndLifeCycle(this)
                            .subscribe({
                                if (it.isSuccess) {
                                    toast("删除成功")
                                    deleteDialog?.dismiss()
                                    page = 0
                                    getMyOrder()
                                } else toast(it.errMsg)

                            }, {
                                it.printStackTrace()
                                toast("删除失败")
                            })
                    }
                }
                deleteDialog?.show(this)
            }
        }

        adapter.setOnPayCallBack {
            startActivity(Intent(this, PayActivity::class.java).putExtra("OrderId", it.order_id))
        }

        adapter.setOnSeeSendInfoClickCallBack {
            startActivity(
                Intent(this, ExpressActivity::class.java)
                    .putExtra("ExpressUrl", it.express_url)
            )
        }

        adapter.setOnReceiveCallBack {
            // Same confirm, request and reload-from-first-page sequence as cancel and delete.
            if (receiveDialog?.isShowing != true) {
                receiveDialog?.setOnItemClickCallBack {
                    if (userId != null) {
                        OrderService.get.receiveOrder(
                            ReceiveOrderReq(
                                it.order_id
                            )
                        )
                            .bindThreadAndLifeCycle(this)
                            .subscribe({
                                if (it.isSuccess) {
                                    toast("签收成功")
                                    receiveDialog?.dismiss()
                                    page = 0
                                    getMyOrder()
                                } else toast(it.errMsg)
                            }, {
                                it.printStackTrace()
                                toast("签收失败")
                            })
                    }
                }
                receiveDialog?.show(this)
            }
        }

        orderRV.adapter = adapter

        searchEV.setOnKeyListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate on first launch and again when returning from detail, pay or express
        // screens, so the list is always reloaded from the first page here.
        page = 0
        getMyOrder()
    }

    // Does nothing when no user is stored. Otherwise it fetches the page in page for
    // currentContent, then updates the list and the refresh layout's state.
    fun getMyOrder() {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        if (userId != null) {
            OrderService.get.getCustomerOrderPage(
                userId,
                currentContent,
                page_start = page
            ).bindThreadAndLifeCycle(this).doFinally {
                // doFinally runs after both success and error, so the empty view reflects whatever
                // the adapter holds at the end of the request.
                if (adapter.data.isNullOrEmpty()) {
                    noDataTV?.visibility = View.VISIBLE
                } else {
                    noDataTV?.visibility = View.GONE
                }
            }
                .subscribe({
                    if (it.isSuccess) {
                        if (it.data.isNullOrEmpty()) {
                            // An empty first page clears the list. An empty later page keeps the
                            // rows and only marks that there is no more data.
                            if (page == 0) {
                                adapter.data = null
                                freshLayout.finishRefresh()
                                freshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                freshLayout.finishRefresh()
                                freshLayout.finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            if (page == 0) {

                                // closed orders are not listed
                                val orders = arrayListOf<GetMyOrderReturnInfo>()
                                it.data?.forEach { item ->
                                    if (item.order_status != "close") {
                                        orders.add(item)
                                    }
                                }
                                adapter.data = orders

                                freshLayout.finishRefresh()
                                // Fewer than 20 rows is taken as the last page. The count is of
                                // the raw response before closed orders are removed: 20 returned
                                // with 3 closed shows 17 rows, and load-more stays enabled.
                                if (it.data.size < 20) {
                                    freshLayout.finishRefresh()
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                } else {
                                    freshLayout.finishRefresh()
                                    // Re-enables load-more after an earlier page hit the end, so a
                                    // refresh with a full page allows paging again.
                                    freshLayout.setNoMoreData(false)
                                }
                            } else {
                                // Copies the current rows and appends the new ones, then assigns a
                                // fresh list to the adapter.
                                val orders = arrayListOf<GetMyOrderReturnInfo>()
                                adapter.data?.let { data ->
                                    orders.addAll(data)
                                }
                                it.data.forEach { item ->
                                    if (item.order_status != "close") {
                                        orders.add(item)
                                    }
                                }
                                adapter.data = orders

                                if (it.data.size < 20) {
                                    freshLayout.finishRefresh()
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                } else {
                                    freshLayout.finishLoadMore()
                                }
                            }
                        }
                    } else {
                        toast(it.errMsg)
                        // Undoes the load-more increment. For example, page 2 fails, page returns
                        // to 1, and the next load-more asks for page 2 again.
                        if (page > 0) {
                            page--
                            freshLayout.finishLoadMore()
                        } else {
                            freshLayout.finishRefresh()
                        }
                    }
                }, {
                    it.printStackTrace()
                    if (page > 0) {
                        page--
                        freshLayout.finishLoadMore()
                    } else {
                        freshLayout.finishRefresh()
                    }
                })

        }
    }

    // Converts each preview product with toCommentProduct and passes the list with the order id.
    // Navigation and finish happen only when the order has products, so an empty list keeps the
    // user here.
    fun goToComment(orderId: String, previewProducts: ArrayList<OrderPreviewProduct>) {
        val commentProducts = arrayListOf<Any>()
        for (product in previewProducts) {
            commentProducts.add(product.toCommentProduct())
        }
        if (previewProducts.isNotEmpty()) {
            startActivity(
                Intent(
                    this,
                    CommentProductActivity::class.java
                )
                    .putExtra("Products", commentProducts)
                    .putExtra("OrderId", orderId)
            )
            finish()
        }
    }

    // Only Enter is handled, and only on key down, which starts a new search from page 0 and
    // consumes the event. The key-up and every other key return false and fall through to normal
    // handling.
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            // event is assumed non-null here, and a null event for Enter would throw.
            if (KeyEvent.ACTION_DOWN == event!!.action) {
                currentContent = searchEV.text.toString()
                page = 0
                getMyOrder()
                return true
            }
        }
        return false
    }

}
