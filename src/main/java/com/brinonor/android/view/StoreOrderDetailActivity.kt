/*
 * Shows one order from the store's side and lets the store act on it. The order id arrives in the
 * intent, and getData fetches the order and redraws the screen according to order_status,
 * order_type and payment_type. getData runs on every resume and again after each successful
 * action, so the view follows the server's state. Actions run through four dialogs held as fields:
 * a ship dialog, a check-code dialog, and two confirm dialogs for handing over to the company or
 * delivering to the door. Each request chain passes through bindThreadAndLifeCycle(this) before
 * subscribe, and onDestroy closes any dialog still open.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinonor.android.R
import com.brinonor.android.StoreDetailActivity
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CheckOrderReq
import com.brinonor.android.bean.ChangeToCompanyReq
import com.brinonor.android.bean.SendGoodsReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.OrderProductAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.InputCheckCodeDialog
import com.brinonor.android.view.widget.InputSendDialog
import kotlinx.android.synthetic.main.activity_store_order_detial.*
import java.math.BigDecimal

/**
 * The dialog fields outlive each getData refresh, so a click handler can check whether its dialog
 * is already on screen before building or showing it again.
 */
class StoreOrderDetailActivity : BaseActivity() {
    /**
     * Stays empty until onCreate reads the intent, and getData sends no request while it is empty.
     */
    var orderId = ""
    /**
     * The check-code and send dialogs stay null until first tapped, and are rebuilt on later taps;
     * the two confirm dialogs are built once in onCreate.
     */
    var inputCheckCodeDialog: InputCheckCodeDialog? = null
    var confirmCompanyDialog: ConfirmDialog? = null
    var confirmDoorDialog: ConfirmDialog? = null
    var inputSendDialog: InputSendDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_order_detial)
        // The "OrderId" extra is required, because the !! throws when it is absent; an empty
        // string passes here but makes every getData call skip the request.
        orderId = intent.getStringExtra("OrderId")!!
        confirmCompanyDialog = ConfirmDialog(this, "确认要移交到公司么？")
        confirmDoorDialog = ConfirmDialog(this, "确认要送货上门么？")
        topBar.setOnLeftClickCallBack { finish() }
        sendTV.setOnClickListener {
            // A dialog is built only when none exists or the last one is no longer added, so a
            // second tap while it is open does nothing. For example, the first tap finds null and
            // builds one, a tap while it is shown finds isAdded true and is skipped, and a tap
            // after dismissal builds a fresh dialog.
            if (inputSendDialog == null || inputSendDialog?.isAdded != true) {
                inputSendDialog = InputSendDialog(orderId)
                // The dialog hands back the request object, and it is passed to sendGoods
                // unchanged.
                inputSendDialog?.setOnItemClickCallBack { sendReq ->
                    OrderService.get.sendGoods(sendReq)
                            .bindThreadAndLifeCycle(this)
                            .subscribe({ resp ->
                                if (resp.isSuccess()) {
                                    // The order is refreshed before the dialog is dismissed, even
                                    // when the answer comes after the state is saved. On a failed
                                    // response the dialog stays open, so the input is kept and can
                                    // be resubmitted.
                                    getData()
                                    inputSendDialog?.dismissAllowingStateLoss()
                                } else {
                                    // Transport errors reach the second lambda and are only
                                    // printed, so the dialog also stays open in that case.
                                    resp.errMsg.toast()
                                }
                            }, { error -> error.printStackTrace() })
                }

                // It is shown under the tag "InputSend" in supportFragmentManager, and the isAdded
                // check above depends on that.
                inputSendDialog?.show(supportFragmentManager, "InputSend")
            }
        }
    }

    /**
     * This also covers the first display after onCreate and any return from the store or product
     * detail screens.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    /**
     * Each call re-registers click listeners and builds a new adapter, so every lambda captures
     * the order from the latest response rather than from an earlier one.
     */
    fun getData() {
        val customerId = PreferenceUtil.getUserInfo()?.user_id
        if (orderId.isNotEmpty()) {
            OrderService.get.getCustomerOrder(orderId)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({ resp ->
                        if (resp.isSuccess()) {
                            // A successful response whose data is null leaves the screen exactly
                            // as it was.
                            val order = resp.data
                            if (order != null) {
                                // Each branch sets only some layouts, and views it does not touch
                                // keep their visibility from the layout or from an earlier
                                // refresh. An unlisted status matches no branch, but the shared
                                // fields below are still filled.
                                when (order.order_status) {
                                    "pending_pay" -> {
                                        topBar.setTitle("待付款")
                                        payTypeLayout.visibility = View.GONE
                                        bottomLayout.visibility = View.GONE
                                        payTimeLayout.visibility = View.GONE
                                    }
                                    "pending_send" -> {
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTimeLayout.visibility = View.VISIBLE
                                        bottomLayout.visibility = View.VISIBLE
                                        payTimeLayout.visibility = View.VISIBLE
                                        payTimeTV.text = order.add_time
                                        // order_type 1 takes the check-code path here and, further
                                        // down, hides the shipping address block; any other type
                                        // shows the two shipping buttons and the address.
                                        if (order.order_type == 1) {
                                            topBar.setTitle("待核销")
                                            checkCode.visibility = View.VISIBLE
                                            checkCode.setOnClickListener {
                                                // This uses isShowing instead of isAdded because
                                                // InputCheckCodeDialog is shown with the activity,
                                                // not through a fragment manager.
                                                if (inputCheckCodeDialog == null || inputCheckCodeDialog?.isShowing() != true) {
                                                    inputCheckCodeDialog = InputCheckCodeDialog(this)
                                                    // Inside this lambda, checkCode is the entered
                                                    // string and shadows the view of the same name.
                                                    inputCheckCodeDialog?.setOnItemClickCallBack { checkCode ->
                                                        OrderService.get.checkOrder(CheckOrderReq(order.store_id, order.order_id, checkCode))
                                                                .bindThreadAndLifeCycle(this)
                                                                .doFinally { inputCheckCodeDialog?.dismiss() }
                                                                .subscribe({ resp ->
                                                                    if (resp.isSuccess()) {
                                                                        "核销成功".toast()
                                                                        // A successful check changes the order's status, so
                                                                        // this refresh draws a different branch.
                                                                        getData()
                                                                    } else {
                                                                        resp.errMsg.toast()
                                                                    }
                                                                },
                                                                        { error ->
                                                                            error.printStackTrace()
                                                                        })
                                                    }
                                                    inputCheckCodeDialog?.show(this)
                                                }
                                            }
                                        } else {
                                            topBar.setTitle("待发货")
                                            sendBottomLayout.visibility = View.VISIBLE
                                            sendCompanyTV.setOnClickListener {
                                                // The dialog was built in onCreate, so only the
                                                // isShowing test can decide here. The callback is
                                                // replaced on each tap, so it uses the order from
                                                // the latest refresh.
                                                if (confirmCompanyDialog == null || confirmCompanyDialog?.isShowing() != true) {
                                                    confirmCompanyDialog?.setOnItemClickCallBack {
                                                        OrderService.get.changeToCompany(ChangeToCompanyReq(order.store_id, order.order_id))
                                                                .bindThreadAndLifeCycle(this)
                                                                .subscribe({ resp ->
                                                                    if (resp.isSuccess()) {
                                                                        "移交成功".toast()
                                                                        getData()
                                                                        // The dialog closes only after success; on failure
                                                                        // it stays open, so the user can confirm again.
                                                                        confirmCompanyDialog?.dismiss()
                                                                    } else {
                                                                        resp.errMsg.toast()
                                                                    }
                                                                },
                                                                        { error ->
                                                                            error.printStackTrace()
                                                                        })
                                                    }
                                                    confirmCompanyDialog?.show(this)
                                                }
                                            }
                                            sendDoorTV.setOnClickListener {
                                                if (confirmDoorDialog == null || confirmDoorDialog?.isShowing() != true) {
                                                    confirmDoorDialog?.setOnItemClickCallBack {
                                                        // This calls the same sendGoods endpoint as the ship
                                                        // dialog, but with a request built here from the
                                                        // captured order.
                                                        OrderService.get.sendGoods(SendGoodsReq(order.order_id, 1))
                                                                .bindThreadAndLifeCycle(this)
                                                                .subscribe({ resp ->
                                                                    if (resp.isSuccess()) {
                                                                        getData()
                                                                        confirmDoorDialog?.dismiss()
                                                                    } else {
                                                                        resp.errMsg.toast()
                                                                    }
                                                                },
                                                                        { error ->
                                                                            error.printStackTrace()
                                                                        })
                                                    }
                                                    confirmDoorDialog?.show(this)
                                                }
                                            }
                                        }
                                    }
                                    "sended" -> {
                                        topBar.setTitle("待收货")
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTimeLayout.visibility = View.VISIBLE
                                        bottomLayout.visibility = View.GONE
                                        payTimeTV.text = order.add_time
                                    }
                                    "received" -> {
                                        topBar.setTitle("待评价")
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTimeLayout.visibility = View.VISIBLE
                                        bottomLayout.visibility = View.GONE
                                        payTimeTV.text = order.add_time
                                    }
                                    "complete" -> {
                                        // Only this status shows the check-time row, and it is
                                        // filled from complete_time.
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTimeLayout.visibility = View.VISIBLE
                                        checkTimeLayout.visibility = View.VISIBLE
                                        bottomLayout.visibility = View.GONE
                                        payTimeTV.text = order.add_time
                                        checkTimeTitle.text = "签收时间"
                                        checkTimeTitleTV.text = order.complete_time
                                        if (order.order_type == 1) {
                                            topBar.setTitle("已核销")
                                        } else {
                                            topBar.setTitle("已完成")
                                        }
                                    }
                                    "cancel" -> {
                                        // payTypeLayout is not touched here, so the payment_type
                                        // switch below decides whether it shows.
                                        bottomLayout.visibility = View.GONE
                                        payTimeLayout.visibility = View.GONE
                                        topBar.setTitle("已取消")
                                    }
                                }
                                addressTV.text = order.store_name
                                addressDetailTV.text = order.store_address
                                // The number shown is the id from the intent, not a field of the
                                // response.
                                orderNOTV.text = orderId
                                chooseTypeLayout.setOnClickListener {
                                    startActivity(Intent(this, StoreDetailActivity::class.java)
                                            .putExtra("StoreId", order.store_id))
                                }
                                // For order_type 1 the shipping address block is hidden, and for
                                // any other type it is shown and filled.
                                if (order.order_type == 1) {
                                    addressLayout.visibility = View.GONE
                                } else {
                                    addressLayout.visibility = View.VISIBLE
                                    // The parts are joined with no separators; for example, a city
                                    // "B" followed by a district "C" shows as "BC".
                                    receiveAddressTV.text = order.shipping_province + order.shipping_city + order.shipping_district + order.shipping_address + order.shipping_door_no
                                    receiveAddressDetailTV.text = order.shipping_name + " " + order.shipping_phone
                                }
                                // A new layout manager and adapter are set on each refresh, and a
                                // product tap opens its detail screen with product_id.
                                orderRV.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                                val adapter = OrderProductAdapter()
                                adapter.setOnItemClickCallback {
                                    startActivity(Intent(this, ProductDetailActivity::class.java)
                                            .putExtra("ProductId", it.product_id)
                                    )
                                }
                                orderRV.adapter = adapter
                                val data = order.products
                                adapter.setData(data)
                                // The item counts are summed, not the lines; for example, lines
                                // with counts 2 and 3 give 5, and an empty list gives 0.
                                var num = 0
                                for (item in data) {
                                    num += item.count
                                }
                                productNumTV.text = "共" + num + "件商品"
                                payPriceTV.text = "￥" + order.total_price

                                // BigDecimal comparison ignores scale, so 0.00 also counts as not
                                // greater than zero and hides the row.
                                if (order.paid_jifen_rmb > BigDecimal(0)) {
                                    pointLayout.visibility = View.VISIBLE
                                    pointTV.text = "积分抵扣" + order.paid_jifen_rmb + "元"
                                } else {
                                    pointLayout.visibility = View.GONE
                                }
                                orderTimeTitleTV.text = order.add_time
                                sendFee.text = "¥" + order.shipping_price
                                // This runs after the status branch and so overrides its
                                // payTypeLayout choice. For example, a pending_pay order paid by
                                // "weixin" shows the row again, while an unknown payment type
                                // leaves it unchanged.
                                when (order.payment_type) {
                                    "weixin" -> {
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTypeTV.text = "微信支付"
                                        payTypeIV.setImageResource(R.drawable.icon_wechat_pay)
                                    }
                                    "alipay" -> {
                                        payTypeLayout.visibility = View.VISIBLE
                                        payTypeTV.text = "支付宝"
                                        payTypeIV.setImageResource(R.drawable.icon_alipay)
                                    }
                                    "jifen" -> {
                                        payTypeLayout.visibility = View.GONE
                                    }
                                }
                                remarkTV.text = order.comment
                            }
                        } else {
                            // Only the errMsg is shown, and the existing views keep their last
                            // content.
                            resp.errMsg.toast()
                        }
                    },
                            { error ->
                                error.printStackTrace()
                            })
        }
    }

    /**
     * Dialogs still open when the activity goes away are closed here, so none outlives its host.
     * The send dialog is a fragment: it goes while its fragment manager still holds it, and the
     * state may already be saved.
     */
    override fun onDestroy() {
        inputSendDialog?.dismissAllowingStateLoss()
        super.onDestroy()
        // The confirm dialogs always exist by now because onCreate built them, so only the
        // check-code dialog may still be null.
        inputCheckCodeDialog?.dismiss()
        confirmCompanyDialog?.dismiss()
        confirmDoorDialog?.dismiss()
    }
}
