/*
 * Shows one customer order fetched by its id and offers only the actions its current status
 * allows. onCreate reads the id from the launching intent and builds the two confirmation dialogs.
 * onResume then calls getData, so the order is reloaded each time the screen comes back into view.
 * getData sends the response to a branch keyed on order_status, which sets the title, panel
 * visibility and button handlers, and then fills the fields shared by all statuses. Cancel and
 * receive go through a confirmation dialog before calling OrderService, and the review button
 * hands the products to goToComment.
 */
package com.brinonor.android.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinonor.android.R
import com.brinonor.android.StoreDetailActivity
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CancelOrderReq
import com.brinonor.android.bean.CommentProduct
import com.brinonor.android.bean.OrderPreviewProduct
import com.brinonor.android.bean.ReceiveOrderReq
import com.brinonor.android.bean.toCommentProduct
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.OrderProductAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_order_detail.*
import java.math.BigDecimal

/**
 * Only orderId and the two dialogs persist across loads; getData rebuilds everything else from
 * each response.
 */
class OrderDetailActivity : BaseActivity() {
    /**
     * Filled from the "OrderId" intent extra. getData does nothing while it is empty, and
     * orderIdTV shows this value rather than the order_id in the response.
     */
    var orderId = ""

    /**
     * Created once in onCreate and reused on every tap. Its confirm callback is replaced on each
     * tap, just before the dialog is shown.
     */
    private var cancelDialog: ConfirmDialog? = null
    private var receiveDialog: ConfirmDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // Must be set before onResume runs getData, which reads this id.
        orderId = intent.getStringExtra("OrderId")
        cancelDialog = ConfirmDialog(this, "您确认要取消该订单么？")
        receiveDialog = ConfirmDialog(this, "您确认要签收么？")
        topBar.setOnLeftClickCallBack {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the order whenever the user returns from a
        // screen this one opened without finishing, such as the express or store pages.
        getData()
    }

    fun getData() {
        // Read once per load and captured by the cancel and receive callbacks. Both actions are
        // silently skipped when no user info is stored.
        val userId = PreferenceUtil.getUserInfo()?.user_id
        if (orderId.isNotEmpty()) {
            OrderService.get.getCustomerOrder(orderId).bindThreadAndLifeCycle(this)
                .subscribe(Consumer {
                    // A failed response only shows a toast with its message, and the layout keeps
                    // whatever it showed before.
                    if (it.isSuccess) {
                        // A null data field leaves the screen unchanged with no message. An
                        // order_status that matches none of the branches below sets no title or
                        // buttons, but the shared fields after the when are still filled.
                        it.data?.let { orderDetail ->
                            // Layout, title and button actions depend on the order status
                            when (orderDetail.order_status) {
                                "pending_pay" -> {
                                    // Unpaid order: the bottom button row offers cancel and pay,
                                    // and the check code panel and bottom layout are hidden.
                                    topButtonLayout.visibility = View.VISIBLE
                                    topBar.setTitle("待付款")
                                    payTypeLayout.visibility = View.GONE
                                    val builder =
                                        SpannableStringBuilder("请在5分钟内完成支付，过时订单将会取消")
                                    // The span runs from index 2 up to, but not including, index
                                    // 3, so only the single character "5" is coloured. Rewording
                                    // the tip text means moving these indexes.
                                    builder.setSpan(
                                        ForegroundColorSpan(Color.parseColor("#85c226")),
                                        2,
                                        3,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    tipTV.text = builder
                                    buttonLayout.visibility = View.VISIBLE
                                    checkCodeLayout.visibility = View.GONE
                                    bottomLayout.visibility = View.GONE
                                    leftTV.text = "取消订单"
                                    rightTV.text = "去支付"
                                    leftTV.setOnClickListener {
                                        // The isShowing check stops a second tap from reopening a
                                        // dialog that is already open. If the dialog were null the
                                        // check would pass, but the ?. calls below would do
                                        // nothing.
                                        if (cancelDialog?.isShowing != true) {
                                            // The callback is set again on each tap, so it
                                            // captures the orderDetail from the load that attached
                                            // this listener.
                                            cancelDialog?.setOnItemClickCallBack {
                                                userId?.let {
                                                    // Runs only after the user confirms. On success the
                                                    // screen closes instead of reloading. An error
                                                    // response shows a toast and keeps the screen open,
                                                    // and a request failure is only printed.
                                                    OrderService.get.cancelOrder(
                                                        CancelOrderReq(
                                                            userId,
                                                            orderDetail.order_id
                                                        )
                                                    )
                                                        .bindThreadAndLifeCycle(this)
                                                        .subscribe(Consumer {
                                                            // Here it is the cancel response, which shadows the
                                                            // parameter of userId?.let.
                                                            if (it.isSuccess) {
                                                                toast("取消成功")
                                                                finish()
                                                            } else {
                                                                toast(it.errMsg)
                                                            }
                                                        }, Consumer {
                                                            it.printStackTrace()
                                                        })
                                                }
                                            }
                                            cancelDialog?.show(this)
                                        }
                                    }
                                    rightTV.setOnClickListener {
                                        startActivity(
                                            Intent(
                                                this,
                                                PayActivity::class.java
                                            ).putExtra("OrderId", orderDetail.order_id)
                                        )
                                        // This screen closes once PayActivity starts, so onResume
                                        // will not reload it after payment.
                                        finish()
                                    }
                                }
                                "pending_send" -> {
                                    // Paid but not yet sent. For order_type 1, topButtonLayout,
                                    // hidden a few lines up, is turned back on with the button row
                                    // hidden and the check code shown.
                                    topButtonLayout.visibility = View.GONE
                                    payTypeLayout.visibility = View.VISIBLE
                                    payTimeLayout.visibility = View.VISIBLE
                                    bottomLayout.visibility = View.GONE
                                    payTimeTV.text = orderDetail.add_time
                                    if (orderDetail.order_type == 1) {
                                        topBar.setTitle("待核销")
                                        topButtonLayout.visibility = View.VISIBLE
                                        buttonLayout.visibility = View.GONE
                                        checkCodeLayout.visibility = View.VISIBLE
                                        codeTV.text = orderDetail.check_code
                                    } else {
                                        topBar.setTitle("待发货")
                                    }
                                }
                                "sended" -> {
                                    topButtonLayout.visibility = View.GONE
                                    payTypeLayout.visibility = View.VISIBLE
                                    payTimeLayout.visibility = View.VISIBLE
                                    payTimeTV.text = orderDetail.add_time
                                    topBar.setTitle("待收货")
                                    // The tracking link is visible only for send_type 2, but its
                                    // click listener below is attached in either case.
                                    if (orderDetail.send_type == 2) {
                                        seeSendDetailTV.visibility = View.VISIBLE
                                    } else {
                                        seeSendDetailTV.visibility = View.GONE
                                    }
                                    bottomLayout.visibility = View.VISIBLE
                                    seeSendDetailTV.setOnClickListener {
                                        startActivity(
                                            Intent(
                                                this,
                                                ExpressActivity::class.java
                                            ).putExtra("ExpressUrl", orderDetail.express_url)
                                        )
                                    }
                                    receiveTV.setOnClickListener {
                                        if (receiveDialog?.isShowing != true) {
                                            receiveDialog?.setOnItemClickCallBack {
                                                userId?.let {
                                                    // Unlike cancel, this request carries no user id,
                                                    // yet userId?.let still skips it when no user info
                                                    // is stored. On success getData reloads in place, so
                                                    // the layout is rebuilt from whatever status the
                                                    // server now returns.
                                                    OrderService.get.receiveOrder(
                                                        ReceiveOrderReq(
                                                            orderDetail.order_id
                                                        )
                                                    )
                                                        .bindThreadAndLifeCycle(this)
                                                        .subscribe(Consumer {
                                                            if (it.isSuccess) {
                                                                toast("签收成功")
                                                                getData()
                                                            } else {
                                                                toast(it.errMsg)
                                                            }
                                                        }, Consumer {
                                                            it.printStackTrace()
                                                        })
                                                }
                                            }
                                            receiveDialog?.show(this)
                                        }
                                    }
                                }
                                "received" -> {
                                    // Received but not yet reviewed. The left button opens
                                    // MainActivity with Position 1 and closes this screen, and the
                                    // right button opens the review flow.
                                    payTypeLayout.visibility = View.VISIBLE
                                    payTimeLayout.visibility = View.VISIBLE
                                    checkTimeLayout.visibility = View.VISIBLE
                                    topButtonLayout.visibility = View.VISIBLE
                                    buttonLayout.visibility = View.VISIBLE
                                    checkCodeLayout.visibility = View.GONE
                                    bottomLayout.visibility = View.GONE
                                    payTimeTV.text = orderDetail.add_time
                                    tipTV.text = "感谢您的光临悦邻购+"
                                    topBar.setTitle("待评价")
                                    leftTV.text = "再来一单"
                                    rightTV.text = "评价"
                                    leftTV.setOnClickListener {
                                        startActivity(
                                            Intent(this, MainActivity::class.java)
                                                .putExtra("Position", 1)
                                        )
                                        finish()
                                    }
                                    rightTV.setOnClickListener {
                                        // Passes the activity's orderId, not orderDetail.order_id,
                                        // together with the products captured from this load.
                                        goToComment(orderId, orderDetail.products)
                                    }
                                }
                                "complete" -> {
                                    // Finished order: the review button is hidden. checkTimeTitle
                                    // is relabelled, and the completion time is shown in
                                    // checkTimeTitleTV.
                                    payTypeLayout.visibility = View.VISIBLE
                                    payTimeLayout.visibility = View.VISIBLE
                                    checkTimeLayout.visibility = View.VISIBLE
                                    tipTV.text = "感谢您的光临悦邻购+"
                                    topButtonLayout.visibility = View.VISIBLE
                                    buttonLayout.visibility = View.VISIBLE
                                    checkCodeLayout.visibility = View.GONE
                                    bottomLayout.visibility = View.GONE
                                    leftTV.text = "再来一单"
                                    rightTV.visibility = View.GONE
                                    payTimeTV.text = orderDetail.add_time
                                    checkTimeTitle.text = "签收时间"
                                    checkTimeTitleTV.text = orderDetail.complete_time
                                    leftTV.setOnClickListener {
                                        startActivity(
                                            Intent(
                                                this,
                                                MainActivity::class.java
                                            ).putExtra("Position", 1)
                                        )
                                        finish()
                                    }
                                    if (orderDetail.order_type == 1) {
                                        topBar.setTitle("已核销")
                                    } else {
                                        topBar.setTitle("已完成")
                                    }
                                }
                                "cancel" -> {
                                    // Only the title, top buttons and pay time change here. Any
                                    // view not set in this branch keeps its layout default or the
                                    // state an earlier load left it in.
                                    topButtonLayout.visibility = View.GONE
                                    payTimeLayout.visibility = View.VISIBLE
                                    payTimeTV.text = orderDetail.add_time
                                    topBar.setTitle("已取消")
                                }
                            }
                            // From here on, fields are filled the same way for every status.
                            orderIdTV.text = orderId
                            addressTV.text = orderDetail.store_name
                            addressDetailTV.text = orderDetail.store_address
                            chooseTypeLayout.setOnClickListener {
                                startActivity(
                                    Intent(
                                        this,
                                        StoreDetailActivity::class.java
                                    ).putExtra("StoreId", orderDetail.store_id)
                                )
                            }
                            // For order_type 1 the shipping address is hidden. Otherwise the five
                            // address parts are joined with no separators: province "A", city "B",
                            // district "C", address "D" and door "E" show as "ABCDE".
                            if (orderDetail.order_type == 1) {
                                addressLayout.visibility = View.GONE
                            } else {
                                addressLayout.visibility = View.VISIBLE
                                receiveAddressTV.text =
                                    orderDetail.shipping_province + orderDetail.shipping_city + orderDetail.shipping_district + orderDetail.shipping_address + orderDetail.shipping_door_no
                                receiveAddressDetailTV.text =
                                    orderDetail.shipping_name + " " + orderDetail.shipping_phone
                            }
                            // A new adapter is created on every load, which replaces the rows and
                            // click handler of the previous one.
                            val adapter = OrderProductAdapter()
                            adapter.setOnItemClickCallback {
                                startActivity(
                                    Intent(
                                        this,
                                        ProductDetailActivity::class.java
                                    ).putExtra("ProductId", it.product_id)
                                )
                            }
                            // The layout manager is also reassigned on each load, along with the
                            // adapter.
                            orderRV.layoutManager = LinearLayoutManager(this)
                            orderRV.adapter = adapter
                            val products = orderDetail.products
                            adapter.setData(products)
                            // The item count is the sum of each product's count, not the number of
                            // rows. Two rows with counts 2 and 3 show 5.
                            var totalCount = 0
                            products.forEach { product ->
                                totalCount += product.count
                            }
                            productNumTV.text = "共${totalCount}件商品"
                            payPriceTV.text = "￥${orderDetail.total_price}"
                            // BigDecimal comparison ignores scale, so 0.00 counts as zero and
                            // hides the panel, while 0.50 shows "积分抵扣0.50元".
                            if (orderDetail.paid_jifen_rmb > BigDecimal.ZERO) {
                                pointLayout.visibility = View.VISIBLE
                                pointTV.text = "积分抵扣${orderDetail.paid_jifen_rmb}元"
                            } else {
                                pointLayout.visibility = View.GONE
                            }
                            orderTimeTitleTV.text = orderDetail.add_time
                            sendFee.text = "¥${orderDetail.shipping_price}"
                            // This overrides the payTypeLayout visibility set in the status
                            // branches: a null or empty payment_type hides it whatever the status.
                            // A value other than the three handled below keeps the layout visible
                            // but leaves the previous text and icon in place.
                            val payType = orderDetail.payment_type
                            if (payType.isNullOrEmpty()) {
                                payTypeLayout.visibility = View.GONE
                            } else {
                                payTypeLayout.visibility = View.VISIBLE
                                when (payType) {
                                    "jifen" -> {
                                        payTypeTV.text = "积分支付"
                                        payTypeIV.visibility = View.GONE
                                    }
                                    "alipay" -> {
                                        payTypeIV.visibility = View.VISIBLE
                                        payTypeTV.text = "支付宝"
                                        payTypeIV.setImageResource(R.drawable.icon_alipay)
                                    }
                                    "weixin" -> {
                                        payTypeIV.visibility = View.VISIBLE
                                        payTypeTV.text = "微信支付"
                                        payTypeIV.setImageResource(R.drawable.icon_wechat_pay)
                                    }
                                }
                            }
                            // The order's comment field fills the remark view. It is set last,
                            // after the payment panel.
                            remarkTV.text = orderDetail.comment
                        }
                    } else {
                        // The server's error message is shown as a toast, and the previous layout
                        // stays on screen.
                        toast(it.errMsg)
                    }
                }, Consumer {
                    // Request errors are only printed, and the user gets no message.
                    it.printStackTrace()
                })
        }
    }

    /**
     * Converts each previewed product with toCommentProduct and sends the list as the "Products"
     * extra. That goes through the Serializable putExtra overload, so each CommentProduct must be
     * serializable when the intent is sent. With an empty list nothing happens and this screen
     * stays open; otherwise the screen closes after starting CommentProductActivity.
     */
    fun goToComment(
        orderId: String,
        previewProducts: ArrayList<OrderPreviewProduct>
    ) {
        val products = arrayListOf<CommentProduct>()
        previewProducts.forEach {
            products.add(it.toCommentProduct())
        }
        // Only an empty product list skips the review screen, and no message is shown in that
        // case.
        if (products.isNotEmpty()) {
            startActivity(
                Intent(this, CommentProductActivity::class.java).putExtra(
                    "Products",
                    products
                ).putExtra("OrderId", orderId)
            )
            finish()
        }
    }
}
