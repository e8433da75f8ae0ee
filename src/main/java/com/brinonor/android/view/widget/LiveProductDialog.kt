/*
 * Shows a horizontal list of products in a bottom sheet, built from the optional list passed to
 * the constructor. The adapter's item tap opens the product detail screen with that item's id. Its
 * add-to-cart tap either sends a cart request for the stored user or opens login when no user is
 * stored. onCreateView inflates the layout, then onViewCreated wires the RecyclerView and adapter
 * callbacks, then onStart resizes the dialog window.
 */
package com.brinonor.android.view.widget

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brinonor.android.R
import com.brinonor.android.bean.RoomProduct
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.toast
import com.brinonor.android.network.UserService
import com.brinonor.android.view.LoginActivity
import com.brinonor.android.view.ProductDetailActivity
import com.brinonor.android.view.adapter.LiveProductAdapter
import kotlinx.android.synthetic.main.layout_live_product.view.*

class LiveProductDialog(val products: ArrayList<RoomProduct>? = null) :
    BottomSheetDialogFragment() {
    var onItemClickCallBack: ((String) -> Unit)? = null
    // Created with the fragment so its callbacks can be set in onViewCreated before it is attached
    // to the RecyclerView.
    var adapter = LiveProductAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_live_product, container, false)
    }

    // The dialog's window exists by onStart, so its size and background are set here: full width,
    // height fitted to content, and a transparent window background so only the inflated layout
    // draws.
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            try {
                val metrics = DisplayMetrics()
                val windowManager = activity!!.windowManager
                windowManager.defaultDisplay.getMetrics(metrics)

                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
            } catch (e: Exception) {
                // Any exception here, including the one thrown by activity!! when no activity is
                // attached, is only logged, and the window keeps its default size and background.
                e.printStackTrace()
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Horizontal and not reversed, so the first product is at the left.
        requireView().productRV.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        adapter.setOnAddCartItemClick {
            addToCart(it.product_id)
        }
        adapter.setOnItemClickCallback {
            // The tapped item's product_id is passed under the extra key "ProductId".
            startActivity(
                Intent(activity, ProductDetailActivity::class.java).putExtra(
                 "ProductId",   it.product_id
                )
            )
        }
        requireView().productRV.adapter = adapter
        // products may be null, since that is the constructor default, and it is handed to setData
        // unchanged.
        adapter.setData(products)
    }

    // With no stored user the method opens the login screen and returns before any request is
    // made. Otherwise it posts a cart request with the user's id and this product id, toasts a
    // fixed message on success or the response's errMsg on failure, and only logs a stream error,
    // showing no toast.
    private fun addToCart(productId: Int) {
        val user = PreferenceUtil.getUserInfo() ?: run {
            startActivity(Intent(activity, LoginActivity::class.java))
            return
        }
        val userId = user.user_id
        UserService.get.saveCustomerCart(SaveCustomerCartReq(userId, productId, 1))
            .bindThreadAndLifeCycle(this).subscribe(
                {
                    if (it.isSuccess) {
                        ("添加购物车成功"). toast()
                    } else {
                        it.errMsg.toast()
                    }
                }, {
                    it.printStackTrace()
                })

    }

}
