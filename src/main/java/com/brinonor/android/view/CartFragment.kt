/*
 * Shows the signed-in user's cart in a list and lets the user change item counts, delete selected
 * items and open order confirmation. Each count change goes to UserService, and is then followed
 * by an OrderService preview call that refreshes the total and free-shipping labels. The preview
 * is built from the current selection and order type. onResume reloads the cart. deleteIds is
 * shared between the clear button, which fills it from selected rows, and the delete dialog, which
 * sends it. Network calls are bound to the fragment's lifecycle, and transport errors are only
 * logged.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.bean.DeleteCartReq
import com.brinonor.android.bean.OrderPreviewReq
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.ChooseMainTabEvent
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.RxBus
import com.brinonor.android.global.StoreManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.CartAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import kotlinx.android.synthetic.main.fragment_cart.*

class CartFragment : BaseFragment() {

    private var confirmEmptyDialog: ConfirmDialog? = null

    private var confirmDialog: ConfirmDialog? = null

    var cartAdapter: CartAdapter = CartAdapter()

    // Refilled from scratch on each tap of clearLayout and read by the delete dialog callback, so
    // the dialog sends the ids gathered by the latest tap.
    val deleteIds = ArrayList<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cartRV.layoutManager = LinearLayoutManager(activity, OrientationHelper.VERTICAL, false)

        // Both dialogs are built once per view; the empty-selection one only dismisses itself,
        // while the other issues the delete request.
        confirmDialog = ConfirmDialog(context!!, "确认要删除选中的商品么？")
        confirmEmptyDialog = ConfirmDialog(context!!, "请选择您要删除的商品")

        confirmEmptyDialog?.setOnItemClickCallBack {
            confirmEmptyDialog?.dismiss()
        }

        confirmDialog?.setOnItemClickCallBack {
            // The dialog stays open when the server refuses; it closes only after a successful
            // delete, and the reload that follows also reprices.
            if (deleteIds.isNotEmpty()) {
                UserService.get
                    .deleteCustomerCartList(DeleteCartReq(deleteIds))
                    .bindThreadAndLifeCycle(this)
                    .subscribe({ resp ->
                        if (resp.isSuccess) {
                            toast("删除成功")
                            updateCart()
                            confirmDialog?.dismiss()
                        } else {
                            toast(resp.errMsg)
                        }
                    }, { e ->
                        e.printStackTrace()
                    })
            }
        }

        cartAdapter.setOnPlusCallBack { info, position ->
            changeCartNum(info.product_id, true, position)
        }

        cartAdapter.setOnReduceCallBack { info, position ->
            changeCartNum(info.product_id, false, position)
        }
        // Toggling a selection saves nothing to the server and only reprices; without a signed-in
        // user nothing happens.
        cartAdapter.onSelectCallBack = { PreferenceUtil.userInfo?.user_id?.let { updatePrice(it) } }
        cartRV.adapter = cartAdapter
        whiteCartAddCart.setOnClickListener {
            RxBus.send(ChooseMainTabEvent(1))
        }

        goToPayTV.setOnClickListener {
            // The extra holds only selected items as product id and count pairs, built the same
            // way as the price request.
            startActivity(Intent(activity, ConfirmOrderActivity::class.java)
                .putExtra("Products", getOderPreviewProducts()))
        }

        clearLayout.setOnClickListener {
            deleteIds.clear()
            cartAdapter.data?.forEach {
                if (it.isSelect == 0) {
                    deleteIds.add(it.cart_id)
                }
            }
            // A selection with no items shows the hint dialog instead of the delete dialog; the
            // isShowing checks stop a repeated tap from showing either one again.
            if (deleteIds.isEmpty()) {
                if (confirmEmptyDialog?.isShowing == false) {
                    activity?.let {
                        confirmEmptyDialog?.show(it)
                    }
                }
            } else {
                if (confirmDialog?.isShowing == false) {
                    activity?.let {
                        confirmDialog?.show(it)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The label follows StoreManager.orderType, with 1 taking the first text and any other
        // value the second; the cart is reloaded on every resume.
        if (StoreManager.orderType == 1) {
            orderType.text = "自提"
        } else {
            orderType.text = "配送"
        }
        updateCart()
    }

    private fun changeCartNum(productId: Int, isAdd: Boolean, position: Int) {
        // Each tap moves the server count by one: plus sends 1 and minus sends -1 for that
        // product.
        val change = if (isAdd) {
            1
        } else {
            -1
        }
        // Without a signed-in user no request is made and nothing is reverted.
        PreferenceUtil.userInfo?.user_id?.let { user_id ->
            UserService.get
                .saveCustomerCart(SaveCustomerCartReq(user_id, productId, change))
                .bindThreadAndLifeCycle(this)
                .subscribe({ resp ->
                    if (!resp.isSuccess) {
                        toast(resp.errMsg)
                        // Both a refused update and a transport error undo the step at the same
                        // position, so a failed plus lowers that row's count by one again.
                        backChangeCart(isAdd, position)
                    } else updatePrice(user_id)
                }, { e ->
                    e.printStackTrace()
                    backChangeCart(isAdd, position)
                })
        }
    }

    // Reverts the local count change after a failed server update
    private fun backChangeCart(isAdd: Boolean, position: Int) {
        cartAdapter.data?.get(position)?.apply {
            if (isAdd) {
                count -= 1
            } else {
                count += 1
            }
        }
        // Rebinds only that row so the restored count is shown.
        cartAdapter.notifyItemChanged(position)
    }

    fun updateCart() {
        // A missing user id skips the load, leaving the list and visibility as they were.
        PreferenceUtil.userInfo?.user_id.let {
            it?.let { userId ->
                UserService.get
                    .getCustomerCartList(userId)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({ resp ->
                        if (resp.isSuccess) {
                            // A null or empty list shows the empty-cart group and hides the pay
                            // bar; the price request still runs, then with no products.
                            if (resp.data.isNullOrEmpty()) {
                                whiteCartGroup.visibility = View.VISIBLE
                                payLayout.visibility = View.GONE
                                cartAdapter.setData(null)
                            } else {
                                whiteCartGroup.visibility = View.GONE
                                payLayout.visibility = View.VISIBLE
                                cartAdapter.setData(resp.data)
                            }
                            updatePrice(userId)
                        } else {
                            toast(resp.errMsg)
                        }
                    }, { e ->
                        e.printStackTrace()
                    })
            }
        }
    }

    fun updatePrice(userId: Int) {
        // The request carries only selected products and the current order type; labels stay
        // unchanged when a successful response has no data.
        OrderService.get
            .orderPreview(
                OrderPreviewReq(userId, getOderPreviewProducts(), StoreManager.orderType)
            )
            .bindThreadAndLifeCycle(this)
            .subscribe({ resp ->
                if (resp.isSuccess) {
                    resp.data?.let { preview ->
                        payPriceTv.text = "￥${preview.total_price}"
                        freeSendTV.text = "满¥${preview.free_shipping_price}元免配送费"
                    }
                } else {
                    toast(resp.errMsg)
                }
            }, { e ->
                e.printStackTrace()
            })
    }

    // Items with isSelect == 0 are the selected ones
    private fun getOderPreviewProducts(): ArrayList<OrderProduct> {
        return ArrayList<OrderProduct>().apply {
            cartAdapter.data?.forEach {
                if (it.isSelect == 0) {
                    add(OrderProduct(it.product_id, it.count))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing both dialogs here leaves neither showing while the fragment is paused.
        confirmDialog?.dismiss()
        confirmEmptyDialog?.dismiss()
    }
}
