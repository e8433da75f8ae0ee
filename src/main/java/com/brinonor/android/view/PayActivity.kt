/*
 * Lets the user pay an existing order, identified by the OrderId extra, with WeChat or Alipay.
 * Tapping pay asks OrderService for payment data for the selected channel. That data goes either
 * to the WeChat SDK, whose result later arrives as a WeChatPayEvent on RxBus, or to Alipay's
 * PayTask on a worker thread, whose result comes back through mHandler. Both result handlers end
 * by opening OrderDetailActivity for the same order and finishing. Backing out goes through a
 * confirm dialog that leads to the same screen.
 */
package com.brinonor.android.view

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AliPayResult
import com.brinonor.android.bean.PayOrderReq
import com.brinonor.android.bean.PayOrderReturnInfo
import com.brinonor.android.bean.PayOrderWXReturnInfo
import com.brinonor.android.bean.WXPayReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.RxBus
import com.brinonor.android.global.WeChatPayEvent
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.Resp
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import io.reactivex.functions.Consumer

class PayActivity : BaseActivity() {

    /**
     * Filled from the OrderId extra in onCreate; a pay tap does nothing while it is empty, and it
     * is passed on to OrderDetailActivity.
     */
    var orderId = ""

    /**
     * 1 means WeChat and 2 means Alipay; it starts at 1 to match the WeChat row preselected in
     * onCreate.
     */
    var currentSelect = 1

    /**
     * Built once in onCreate, shown by both the top bar back button and the system back, and
     * dismissed in onDestroy.
     */
    var confirmDialog: ConfirmDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        // Preselects WeChat so the check marks agree with currentSelect = 1.
        findViewById<ImageView>(R.id.weChatSelectIV).isSelected = true

        orderId = intent.getStringExtra("OrderId")

        confirmDialog = ConfirmDialog(this, "您确定要放弃支付吗？")
        // Confirming abandonment does not simply close the screen; it sends the user to the
        // order's detail screen.
        confirmDialog?.setOnItemClickCallBack {
            startActivity(
                Intent(
                    this,
                    OrderDetailActivity::class.java
                ).putExtra("OrderId", orderId)
            )
            finish()
        }
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            // Shows the dialog only when it is not already on screen, so repeated back taps don't
            // show it again.
            if (confirmDialog == null || confirmDialog?.isShowing == false) {
                confirmDialog?.show(this)
            }
        }

        findViewById<TextView>(R.id.payTV).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The tap does nothing when no user_id is stored or orderId is empty; `it` is the
                // user id sent with the order.
                PreferenceUtil.userInfo?.user_id?.let {
                    if (orderId.isNotEmpty()){
                        if (currentSelect == 1){
                            // The third argument tells the server the channel. The WeChat reply
                            // carries a structured WXPayReq in pay_info, while the Alipay reply
                            // carries a string.
                            val payOrderReq = PayOrderReq(it,orderId,"weixin")
                           OrderService.get.payWXOrder(payOrderReq).bindThreadAndLifeCycle(this@PayActivity).subscribe(
                               object : Consumer<Resp<PayOrderWXReturnInfo>>{
                                   override fun accept(resp: Resp<PayOrderWXReturnInfo>) {
                                       // A successful reply with null data does nothing; a failed
                                       // reply shows the server's errMsg.
                                       if (resp.isSuccess){
                                           resp.data?.let {
                                               payByWx(it.pay_info)
                                           }
                                       }else{
                                           resp.errMsg.toast()
                                       }
                                   }
                               }
                           ,object : Consumer<Throwable>{
                                   // Request errors are only logged, so the user sees no message.
                                   override fun accept(t: Throwable) {
                                       t.printStackTrace()
                                   }
                               })
                        }else{
                            val payOrderReq = PayOrderReq(it,orderId,"alipay")
                            OrderService.get.payOrder(payOrderReq).bindThreadAndLifeCycle(this@PayActivity).subscribe(
                               object : Consumer<Resp<PayOrderReturnInfo>>{
                                   override fun accept(resp: Resp<PayOrderReturnInfo>) {
                                       if (resp.isSuccess){
                                           resp.data?.let {
                                               payByAlipay(it.pay_info)
                                           }
                                       }else{
                                           resp.errMsg.toast()
                                       }
                                   }
                               }
                           ,object : Consumer<Throwable>{
                                   override fun accept(t: Throwable) {
                                       t.printStackTrace()
                                   }
                               })
                        }

                    }
                }
            }
        })

        // Each row sets both check marks and currentSelect together, keeping the three in step.
        findViewById<ConstraintLayout>(R.id.wechatLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                findViewById<ImageView>(R.id.weChatSelectIV).isSelected = true
                findViewById<ImageView>(R.id.aliSelectIV).isSelected = false
                currentSelect = 1
            }
        })

        findViewById<ConstraintLayout>(R.id.aliLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                findViewById<ImageView>(R.id.weChatSelectIV).isSelected = false
                findViewById<ImageView>(R.id.aliSelectIV).isSelected = true
                currentSelect = 2
            }
        })

        // WeChat's payment result comes back asynchronously as a WeChatPayEvent on RxBus; any
        // other event type is ignored.
        RxBus.toObservable().bindThreadAndLifeCycle(this).subscribe(object : Consumer<Any> {
            override fun accept(event: Any) {
                when (event) {
                    is WeChatPayEvent -> {
                        when (event.errCode) {
                            // 0 is shown as paid, -2 as cancelled and -4 as refused; any other
                            // code shows no toast.
                            0 -> {
                                "付款成功！".toast()
                                finish()
                            }
                            -2 ->
                                "付款取消！".toast()

                            -4 ->
                                "拒绝付款！".toast()
                        }
                        // Runs for every WeChatPayEvent whatever its code, so the user always
                        // lands on the order detail screen.
                        startActivity(
                            Intent(
                                this@PayActivity,
                                OrderDetailActivity::class.java
                            ).putExtra("OrderId", orderId)
                        )
                        finish()
                    }
                }
            }
        })
    }

    // Receives the Alipay result posted from the payment thread
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        // The Handler is built without a Looper while the activity is being constructed on the
        // main thread, so messages from the payment thread are handled on the UI thread, where
        // toasts and startActivity are allowed.
        override fun handleMessage(msg: Message) {
            // msg.obj is the Map that payV2 returned; AliPayResult pulls the resultStatus out of
            // it.
            val payResult = AliPayResult(msg.obj as Map<String, String>)
            val resultInfo = payResult.getResult()
            val resultStatus = payResult.getResultStatus()
            // "9000" is treated as paid, "8000" as still being confirmed, and anything else as
            // failed; every branch then falls through to the order detail screen.
            if (TextUtils.equals(resultStatus, "9000")) {
                "支付成功".toast()
                finish()
            } else if (TextUtils.equals(resultStatus, "8000")) {
                "支付结果确认中".toast()
            } else {
                "支付失败".toast()
            }
            startActivity(
                Intent(
                    this@PayActivity,
                    OrderDetailActivity::class.java
                ).putExtra("OrderId", orderId)
            )
            finish()
        }
    }

    internal fun payByAlipay(charge: String) {
        // payV2 blocks until Alipay returns, so it runs on a new thread and hands its result to
        // mHandler.
        val payRunnable = Runnable {
            val alipay = PayTask(this@PayActivity)
            val result = alipay.payV2(charge, true)
            val msg = Message()
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    internal fun payByWx(wxPayReq: WXPayReq) {
        // A WeChat API is created and registered on each call. sendReq only launches WeChat; the
        // outcome arrives later through the RxBus subscription.
        val api = WXAPIFactory.createWXAPI(this@PayActivity, null)
        api.registerApp("YOUR_WECHAT_APP_ID")
        // Every field is copied unchanged from the server's WXPayReq, because WeChat checks sign
        // against these exact values.
        val req = PayReq()
        req.appId = wxPayReq.appid
        req.partnerId = wxPayReq.partnerid
        req.prepayId = wxPayReq.prepayid
        req.packageValue = wxPayReq.`package`
        req.nonceStr = wxPayReq.noncestr
        req.timeStamp = wxPayReq.timestamp
        req.sign = wxPayReq.sign
        api.sendReq(req)
    }

    /**
     * super is never called, so system back cannot leave directly; leaving takes confirming the
     * dialog.
     */
    override fun onBackPressed() {
        if (confirmDialog == null || confirmDialog?.isShowing == false) {
            confirmDialog?.show(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog's window from outliving the activity.
        confirmDialog?.dismiss()
    }


}
