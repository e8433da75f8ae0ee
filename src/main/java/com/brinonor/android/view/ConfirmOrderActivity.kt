/*
 * Builds the order confirmation screen. It previews the passed-in products with the server, lets
 * the user switch between two order types, pick a store and a delivery address, add a remark and
 * offset the price with points, then submits the order. previewOrder fills orderPreviewData, which
 * the points watcher, the input filter and the buy button all read, so no price is shown and no
 * order is sent until a preview has succeeded. StoreManager.orderType and the store saved in
 * PreferenceUtil are shared state, read when they are needed rather than kept. Address and store
 * choices come back through onActivityResult, and the point balance is fetched again on every
 * onResume.
 */
package com.brinonor.android.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.AddressInfo
import com.brinonor.android.bean.GetNearbyStoreListReturnInfo
import com.brinonor.android.bean.OrderPreviewReq
import com.brinonor.android.bean.OrderPreviewReturnInfo
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.OrderSubmitReq
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.StoreManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import com.brinonor.android.network.OrderService
import com.brinonor.android.view.adapter.OrderProductAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.ConfirmSendTypeDialog
import com.brinonor.android.view.widget.RemarkDialog
import kotlinx.android.synthetic.main.activity_confirm_order.*
import java.math.BigDecimal
import java.math.RoundingMode

class ConfirmOrderActivity : BaseActivity() {

    /**
     * Lists the products returned by the preview, not the ones passed in the intent; clicking one
     * opens its detail page.
     */
    val adapter = OrderProductAdapter()
    /**
     * Null until the first successful preview and replaced by each later one; it holds rmb_jifen
     * and the prices that every point calculation uses.
     */
    var orderPreviewData: OrderPreviewReturnInfo? = null

    /**
     * Local copy of StoreManager.orderType; the toggle and previewOrder keep the two in step, and
     * here it only decides which side the switch thumb sits on.
     */
    var orderType = StoreManager.orderType
    /**
     * Request codes that onActivityResult uses to tell an address pick from a store pick.
     */
    val SELECT_ADDRESS = 0x01
    val CHOOSE_STORE = 0x13

    /**
     * The user's point balance as last fetched by updatePoint; the input filter caps entries at
     * this value.
     */
    private var point: Int = 0

    /**
     * Points typed into pointEV as an Int, or 0 when the field is empty or not positive; this
     * value is sent with the order unless the points cover the whole total.
     */
    var pointNum: Int = 0

    /**
     * Delivery address sent with the order. The preview's address fills it only while it is null,
     * so a choice made in AddressListActivity survives later previews. A preview without an
     * address resets it to null.
     */
    var addressInfo: AddressInfo? = null

    private var confirmDialog: ConfirmDialog? = null

    private var confirmSendTypeDialog: ConfirmSendTypeDialog? = null

    var remarkDialog: RemarkDialog? = null
    /**
     * Text saved from the remark dialog and sent as is with the order; it stays empty until the
     * user saves one.
     */
    var remarkString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_order)
        // The products and the cart flag come from the caller; IsFromCart defaults to 1 and goes
        // unchanged into the submit request.
        val products = intent.getParcelableArrayListExtra<OrderProduct>("Products")
        val isFromCart = intent.getIntExtra("IsFromCart", 1)
        val userId = PreferenceUtil.getUserInfo()?.user_id

        // Built once and reused; its confirm callback is replaced each time the all-points case
        // comes up.
        confirmDialog = ConfirmDialog(this, "是否全部用积分付款？")

        topBar.setOnLeftClickCallBack {
            this.finish()
        }
        // With no products or no stored user id, none of the ordering setup below runs; only the
        // back button and the remark row respond.
        if (!products.isNullOrEmpty() && userId != null) {
            orderRV.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
            adapter.setOnItemClickCallback {
                startActivity(Intent(this, ProductDetailActivity::class.java)
                        .putExtra("ProductId", it.product_id))
            }
            orderRV.adapter = adapter

            val store = PreferenceUtil.getStore()

            // Shows the store saved in preferences; a ChooseStoreActivity result updates these
            // views and the saved store.
            addressTV.text = store?.name
            addressDetailTV.text = store?.address.toString()

            // First preview; until it returns, orderPreviewData is null and the buy button does
            // nothing.
            previewOrder(userId, products)

            buyNowTV.setOnClickListener {
                // The store is read again at click time, here and for the dialog text, because
                // ChooseStoreActivity may have replaced it since onCreate.
                val clickedStore = PreferenceUtil.getStore()
                val storeId = clickedStore?.store_id ?: run {
                    toast("请先选择购买门店")
                    return@setOnClickListener
                }
                // Orders of type 1 need no delivery address and send 0 as its id; any other type
                // requires one.
                val addressId = if (StoreManager.orderType != 1) {
                    addressInfo?.id ?: run {
                        toast("请先选择配送地址")
                        return@setOnClickListener
                    }
                } else 0

                // A click before the preview has loaded is ignored without a message.
                orderPreviewData ?: return@setOnClickListener

                val sendType = if (StoreManager.orderType == 1) {
                    "是否前往[${clickedStore?.name}]自提"
                } else {
                    "订单由[${clickedStore?.name}]配送"
                }

                // Only one send-type dialog is shown at a time. A click while it is showing does
                // nothing; otherwise a new dialog is built with the current store name.
                if (confirmSendTypeDialog == null || confirmSendTypeDialog?.isShowing == false) {
                    confirmSendTypeDialog = ConfirmSendTypeDialog(this@ConfirmOrderActivity, sendType)
                    confirmSendTypeDialog?.setOnItemClickCallBack {
                        confirmSendTypeDialog?.dismiss()
                        // Points convert to money by dividing by rmb_jifen, cut to fen as the
                        // server does, e.g. 500 points at rmb_jifen 100 give 5.00 and 100 points at
                        // rmb_jifen 3 give 33.33. A zero rmb_jifen throws ArithmeticException.
                        val needPrice = BigDecimal(pointNum).divide(BigDecimal(orderPreviewData!!.rmb_jifen), 2, RoundingMode.DOWN)
                        // When the points are worth at least the total, the user confirms paying
                        // entirely with points and the new order opens straight in
                        // OrderDetailActivity. Otherwise the typed points are sent and the user
                        // goes on to PayActivity. For example, with a total of 12.50 at rmb_jifen
                        // 100, the first branch applies from 1250 points up.
                        if (needPrice >= orderPreviewData!!.total_price) {
                            confirmDialog?.setOnItemClickCallBack {
                                // The points sent are recomputed from the total rather than taken
                                // from the input, so no more than the order costs is spent. For
                                // example, a total of 12.50 at rmb_jifen 100 sends 1250 points.
                                // toInt drops any fraction.
                                val point = (orderPreviewData!!.total_price * BigDecimal(orderPreviewData!!.rmb_jifen)).toInt()
                                val orderSubmitReq = OrderSubmitReq(userId, storeId, StoreManager.orderType, products, point, remarkString, addressId, isFromCart)
                                OrderService.get
                                        .orderSubmit(orderSubmitReq).bindThreadAndLifeCycle(this@ConfirmOrderActivity)
                                        .subscribe({ response ->
                                            if (response.isSuccess) {
                                                // If the response carries no order id, the screen
                                                // stays open.
                                                response.data?.order_id?.let {
                                                    startActivity(Intent(this@ConfirmOrderActivity, OrderDetailActivity::class.java).putExtra("OrderId", it))
                                                    finish()
                                                }
                                            } else {
                                                toast(response.errMsg)
                                            }
                                        }, { it.printStackTrace() })
                            }
                            confirmDialog?.show(this@ConfirmOrderActivity)
                        } else {
                            val orderSubmitReq = OrderSubmitReq(userId, storeId, StoreManager.orderType, products, pointNum, remarkString, addressId, isFromCart)
                            OrderService.get
                                    .orderSubmit(orderSubmitReq).bindThreadAndLifeCycle(this@ConfirmOrderActivity)
                                    .subscribe({ response ->
                                        if (response.isSuccess) {
                                            startActivity(Intent(this@ConfirmOrderActivity, PayActivity::class.java).putExtra("OrderId", response.data?.order_id))
                                            finish()
                                        } else {
                                            toast(response.errMsg)
                                        }
                                    }, { it.printStackTrace() })
                        }
                    }
                    confirmSendTypeDialog?.show(this@ConfirmOrderActivity)
                }
            }

            // The chosen store comes back in onActivityResult under CHOOSE_STORE.
            chooseTypeLayout.setOnClickListener {
                startActivityForResult(Intent(this, ChooseStoreActivity::class.java), CHOOSE_STORE)
            }

            orderTypeLayout.setOnClickListener {
                // Switches between type 1 and 2 and saves the choice globally, then moves the
                // thumb and previews again, because the reply's prices, shipping and address
                // section depend on the type.
                orderType = if (orderType == 1) 2 else 1
                StoreManager.orderType = orderType
                changePositionByOrderTypeLayout()
                previewOrder(userId, products)
            }

            pointEV.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Emptying the field clears the discount label and pointNum but leaves priceTV
                    // showing the last discounted price.
                    if (s.isNullOrEmpty()) {
                        bottomPointTV.visibility = View.GONE
                        pointNum = 0
                    } else {
                        // Before the first preview there is no rate to convert with, so typed
                        // points are ignored and pointNum keeps its old value.
                        orderPreviewData?.also { orderData ->
                            val typedPoints = BigDecimal(s.toString())
                            if (typedPoints > BigDecimal(0)) {
                                bottomPointTV.visibility = View.VISIBLE
                                bottomPointTV.text = "积分抵扣¥${typedPoints.divide(BigDecimal(orderData.rmb_jifen), 2, RoundingMode.DOWN)}"
                                pointNum = typedPoints.toInt()
                            } else {
                                bottomPointTV.visibility = View.GONE
                                pointNum = 0
                            }


                            // The shown price is the total minus the point value cut to fen,
                            // floored at 0.00 for display. For example, 12.50 with 2000 points at
                            // rmb_jifen 100 gives -7.50, shown as 0.00.
                            val confirmPrice = orderData.total_price.subtract(
                                    typedPoints.divide(BigDecimal(orderData.rmb_jifen), 2, RoundingMode.DOWN))

                            if (confirmPrice > BigDecimal(0)) {
                                priceTV.text = "￥$confirmPrice"
                            } else {
                                priceTV.text = "￥0.00"
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        remarkLayout.setOnClickListener {
            if (remarkDialog == null || remarkDialog?.isAdded == false) {
                remarkDialog = RemarkDialog()
                remarkDialog?.setOnItemClickCallBack { remark ->
                    remarkString = remark
                    remarkTV.text = remarkString
                }
                remarkDialog?.showWithContent(supportFragmentManager, remarkTV.text.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetched on each resume so that the balance and the input cap reflect points spent
        // elsewhere.
        updatePoint()
    }

    /**
     * Fetches the user's profile and saves it on success; on failure it falls back to the stored
     * one. The input filter is installed only when this reply arrives, so until then this method
     * puts no cap on pointEV.
     */
    private fun updatePoint() {
        pointTV.visibility = View.VISIBLE
        PreferenceUtil.getUserInfo()?.let { it ->
            MiscService.get.getUserInfo(it.user_id, it.user_id).bindThreadAndLifeCycle(this).subscribe({ response ->
                var userInfo: UserInfo? = it
                if (response.isSuccess) {
                    PreferenceUtil.setUserInfo(response.data)
                    userInfo = response.data
                }
                // A missing jifen counts as 0 points, so the filter then accepts nothing above 0.
                point = userInfo?.jifen ?: 0
                pointTV.text = "共${point}积分"

                // Rejects input that would exceed the user's available points
                pointEV.filters = arrayOf(object : InputFilter {
                    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
                        // The candidate is the text as it would be after this edit, wherever it is
                        // made; an emptied field counts as 0. BigDecimal throws if it is not numeric.
                        val str = dest.toString().replaceRange(dstart, dend, source?.subSequence(start, end) ?: "").ifEmpty { "0" }
                        val enteredPoints = BigDecimal(str)

                        // Before a preview exists, every edit is rejected, so no points can be
                        // entered without prices to apply them to.
                        orderPreviewData ?: return ""

                        // An edit that would push the entry above the balance is dropped. For
                        // example, with 300 points, typing 0 after 50 gives 500 and is refused.
                        if (enteredPoints > BigDecimal(point)) {
                            return ""
                        }
                        return source ?: ""
                    }

                })
            }, { it.printStackTrace() })
        }
    }

    /**
     * Asks the server to price the products for the current StoreManager.orderType, then redraws
     * the summary, the final price and the address section from the reply. The thumb is moved
     * right away, before the reply arrives.
     */
    fun previewOrder(userId: Int, products: ArrayList<OrderProduct>) {
        val orderPreviewReq = OrderPreviewReq(userId, products, StoreManager.orderType)
        OrderService.get
                .orderPreview(orderPreviewReq).bindThreadAndLifeCycle(this)
                .subscribe({ response ->
                    if (response.isSuccess) {
                        response.data?.also {
                            orderPreviewData = it
                            adapter.setData(it.products)
                            payPriceTV.text = "￥${orderPreviewData?.total_product_price}"
                            sendFeeTV.text = "满¥${orderPreviewData?.free_shipping_price}元免配送费"
                            sendFee.text = "￥${orderPreviewData?.shipping_price}"
                            val price = it.total_price

                            // The final price uses the pointNum already typed, so a discount
                            // entered earlier is kept when the order type changes.
                            val confirmPrice = price.subtract(
                                    BigDecimal(pointNum).divide(BigDecimal(it.rmb_jifen), 2, RoundingMode.DOWN))

                            if (confirmPrice > BigDecimal(0)) {
                                priceTV.text = "￥$confirmPrice"
                            } else {
                                priceTV.text = "￥0.00"
                            }

                            // Type 1 hides the address section entirely; any other type shows
                            // either the no-address prompt or the current address.
                            if (StoreManager.orderType == 1) {
                                addressLayout.visibility = View.GONE
                            } else {
                                addressLayout.visibility = View.VISIBLE
                                // An address without a province counts as no address at all.
                                if (response.data?.address_info?.province.isNullOrEmpty()) {
                                    receiveAddressTV.visibility = View.INVISIBLE
                                    receiveAddressDetailTV.visibility = View.INVISIBLE
                                    noAddressTV.visibility = View.VISIBLE
                                    receiveAddressTip.visibility = View.GONE
                                    addressInfo = null
                                    // Both branches open AddressListActivity in select mode; the
                                    // pick comes back under SELECT_ADDRESS.
                                    addressLayout.setOnClickListener {
                                        startActivityForResult(Intent(this@ConfirmOrderActivity, AddressListActivity::class.java)
                                                .putExtra("IsSelect", true), SELECT_ADDRESS)
                                    }
                                } else {
                                    if (addressInfo == null) {
                                        addressInfo = response.data?.address_info
                                    }
                                    receiveAddressTip.visibility = View.VISIBLE
                                    receiveAddressTV.visibility = View.VISIBLE
                                    receiveAddressDetailTV.visibility = View.VISIBLE
                                    noAddressTV.visibility = View.INVISIBLE
                                    receiveAddressTV.text = "${addressInfo?.province}${addressInfo?.city}${addressInfo?.district}${addressInfo?.detail_address}${addressInfo?.door_no}"
                                    receiveAddressDetailTV.text = "${addressInfo?.name} ${addressInfo?.phone}"

                                    addressLayout.setOnClickListener {
                                        startActivityForResult(Intent(this@ConfirmOrderActivity, AddressListActivity::class.java)
                                                .putExtra("IsSelect", true), SELECT_ADDRESS)
                                    }
                                }
                            }
                        }
                    } else {
                        toast(response.errMsg)
                    }
                }, { it.printStackTrace() })

        // Syncs the local copy from StoreManager, since another screen may have changed the shared
        // value.
        orderType = StoreManager.orderType
        changePositionByOrderTypeLayout()
    }

    /**
     * Moves the switch thumb to the start edge for type 1 and to the end edge otherwise. The
     * opposite horizontal constraint is cleared so the two sides do not pull against each other.
     * The label on the chosen side is coloured green and the other one white.
     */
    private fun changePositionByOrderTypeLayout() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(orderTypeLayout)
        if (orderType == 1) {
            constraintSet.connect(R.id.thumbIV, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            constraintSet.connect(R.id.thumbIV, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            constraintSet.connect(R.id.thumbIV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.clear(R.id.thumbIV, ConstraintSet.END)

            selectLeftTV.setTextColor(Color.parseColor("#85c226"))
            selectRightTV.setTextColor(Color.parseColor("#ffffff"))
        } else {
            constraintSet.connect(R.id.thumbIV, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.connect(R.id.thumbIV, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.clear(R.id.thumbIV, ConstraintSet.START)

            selectLeftTV.setTextColor(Color.parseColor("#ffffff"))
            selectRightTV.setTextColor(Color.parseColor("#85c226"))
        }
        constraintSet.applyTo(orderTypeLayout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results leave everything as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_ADDRESS) {
                // A result without AddressInfo sets addressInfo to null, so the buy button then
                // asks for an address again.
                addressInfo = data?.getParcelableExtra("AddressInfo")
                receiveAddressTip.visibility = View.VISIBLE
                receiveAddressTV.visibility = View.VISIBLE
                receiveAddressDetailTV.visibility = View.VISIBLE
                noAddressTV.visibility = View.INVISIBLE
                receiveAddressTV.text = "${addressInfo?.province}${addressInfo?.city}${addressInfo?.district}${addressInfo?.detail_address}${addressInfo?.door_no}"
                receiveAddressDetailTV.text = "${addressInfo?.name} ${addressInfo?.phone}"
            } else if (requestCode == CHOOSE_STORE) {
                data?.getParcelableExtra<GetNearbyStoreListReturnInfo>("StoreInfo")?.let {
                    addressTV.text = it.name
                    addressDetailTV.text = it.address.toString()

                    // Saving the store is how the buy button gets the new choice; no new preview
                    // is requested.
                    PreferenceUtil.setStore(it)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs are dismissed here so none outlives the activity's window. The remark sheet's
        // dialog is closed without a fragment transaction, which the fragment manager, already
        // destroyed by super.onDestroy(), no longer takes.
        remarkDialog?.dialog?.dismiss()
        confirmDialog?.dismiss()
        confirmSendTypeDialog?.dismiss()
    }
}
