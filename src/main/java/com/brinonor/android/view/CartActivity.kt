/*
 * Shows the signed-in user's shopping cart, keeps it in sync with the server and displays the
 * order total. Each time the screen resumes, updateCart reloads the list into CartAdapter and then
 * calls updatePrice. Plus, minus and selection callbacks from the adapter send changes to the
 * server and ask for the price again. Items whose isSelect is 0 feed both the delete request,
 * through the shared deleteIds list, and the product list passed to ConfirmOrderActivity. Cart and
 * price requests are skipped when no user info is stored.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.DeleteCartReq
import com.brinonor.android.bean.OrderPreviewReq
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.StoreManager
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.OrderService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.CartAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : BaseActivity() {
    private var confirmDialog: ConfirmDialog? = null
    private var confirmEmptyDialog: ConfirmDialog? = null
    var cartAdapter = CartAdapter()
    // Filled by the clear-button handler and read later by confirmDialog's callback, so the dialog
    // deletes whatever ids were collected on the most recent click.
    val deleteIds = arrayListOf<Int>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        cartRV.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        confirmDialog = ConfirmDialog(this,"确认要删除选中的商品么？")
        confirmEmptyDialog = ConfirmDialog(this,"请选择您要删除的商品")
        confirmEmptyDialog?.setOnItemClickCallBack {
            confirmEmptyDialog?.dismiss()
        }
        // Nothing happens when deleteIds is empty. The dialog is dismissed only after a successful
        // delete, so on failure it stays open and the user can retry.
        confirmDialog?.setOnItemClickCallBack {
            if (deleteIds.isNotEmpty()) {
                bindThreadAndLifeCycle(UserService.get.deleteCustomerCartList(DeleteCartReq(deleteIds)),this)
                    .subscribe({
                        if (it.isSuccess) {
                            "删除成功".toast()
                            // Reloading from the server replaces the adapter data instead of
                            // removing rows locally, which keeps positions consistent with the
                            // server list.
                            updateCart()
                            confirmDialog?.dismiss()
                        } else {
                            it.errMsg.toast()
                        }
                    },{
                        it.printStackTrace()
                    })

            }
        }
        cartAdapter.setOnPlusCallBack { info, position ->
            changeCartNum(info.product_id, true,position)
        }
        cartAdapter.setOnReduceCallBack { info, position ->
            changeCartNum(info.product_id, false,position)
        }
        // A selection change alters which products go into the preview, so the total is requested
        // again.
        cartAdapter.onSelectCallBack = { PreferenceUtil.getUserInfo()?.user_id?.let { updatePrice(it) } }
        cartRV.adapter = cartAdapter
        whiteCartAddCart.setOnClickListener { finish() }
        goToPayTV.setOnClickListener {
            startActivity(Intent(this, ConfirmOrderActivity::class.java).putExtra(
                "Products", getOderPreviewProducts()))
        }
        clearLayout.setOnClickListener {
            // Cleared first so ids from an earlier click are not deleted a second time.
            deleteIds.clear()
            cartAdapter.data?.forEach {
                if (it.isSelect == 0) {
                    deleteIds.add(it.cart_id)
                }
            }
            // With nothing selected, only the empty-selection notice is shown. The isShowing
            // checks stop a repeated tap from stacking the same dialog.
            if (deleteIds.isEmpty()) {
                if (confirmEmptyDialog?.isShowing != true) {
                    confirmEmptyDialog?.show(this)
                }
            } else {
                if (confirmDialog?.isShowing != true) {
                    confirmDialog?.show(this)
                }
            }
        }
        backIV.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        if (StoreManager.orderType == 1) {
            orderType.text = "自提"
        } else {
            orderType.text = "配送"
        }
        // Runs on every resume, so the cart and total also refresh after returning from
        // ConfirmOrderActivity.
        updateCart()
    }

    private fun changeCartNum(productId: Int, isAdd: Boolean, position: Int) {
        // Every tap sends a change of exactly one unit (+1 or -1), not the new total count.
        val count = if (isAdd) 1 else -1
        PreferenceUtil.getUserInfo()?.let {
            val userId = it.user_id
            bindThreadAndLifeCycle(UserService.get.saveCustomerCart(SaveCustomerCartReq(userId,productId,count)),this)
                .subscribe({
                    if (!it.isSuccess) {
                        it.errMsg.toast()
                        // On either a server error or a request failure, the local count is rolled
                        // back by one step.
                        backChangeCart(isAdd, position)
                    } else updatePrice(userId)
                },{
                    it.printStackTrace()
                    backChangeCart(isAdd, position)
                })
        }
    }

    // Reverts the item's count after a failed cart update
    private fun backChangeCart(isAdd: Boolean, position: Int) {
        val info = cartAdapter.data?.get(position)
        info?.let {
            if (isAdd) info.count = info.count - 1 else info.count = info.count + 1
        }
        cartAdapter.notifyItemChanged(position)
    }

    private fun updateCart() {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        userId?.let { id ->
            bindThreadAndLifeCycle(UserService.get.getCustomerCartList(id), this)
                .subscribe({
                    if (it.isSuccess) {
                        // Null and empty data are treated alike: the empty-cart group is shown,
                        // the pay bar is hidden and the adapter is cleared.
                        if (it.data.isNullOrEmpty()) {
                            whiteCartGroup.visibility = View.VISIBLE
                            payLayout.visibility = View.GONE
                            cartAdapter.setData(null)
                        } else {
                            whiteCartGroup.visibility = View.GONE
                            payLayout.visibility = View.VISIBLE
                            cartAdapter.setData(it.data)
                        }
                        // Also runs for an empty cart, in which case the preview is sent with an
                        // empty product list.
                        updatePrice(id)
                    } else {
                        it.errMsg.toast()
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }

    private fun updatePrice(userId: Int) {
        // The price depends on the selected products and on StoreManager.orderType, which onResume
        // also uses to choose the pickup or delivery label.
        val req = OrderPreviewReq(userId, getOderPreviewProducts(), StoreManager.orderType)
        bindThreadAndLifeCycle(OrderService.get.orderPreview(req), this)
            .subscribe({
                if (it.isSuccess) {
                    it.data?.run {
                        payPriceTv.text = "￥${this.total_price}"
                        freeSendTV.text = "满¥${this.free_shipping_price}元免配送费"
                    }
                } else {
                    it.errMsg.toast()
                }
            }, {
                it.printStackTrace()
            })
    }

    private fun getOderPreviewProducts(): ArrayList<OrderProduct> {
        val list = arrayListOf<OrderProduct>()
        cartAdapter.data?.forEach {
            // Only items with isSelect equal to 0 are included, each with its current local count.
            if (it.isSelect == 0) {
                list.add(OrderProduct(it.product_id, it.count))
            }
        }
        return list
    }

    override fun onPause() {
        super.onPause()
        // Dismissing both dialogs here means none is left attached when the activity goes to the
        // background.
        confirmDialog?.dismiss()
        confirmEmptyDialog?.dismiss()
    }
}
