/*
 * Binds each order row of a list: the order's status string picks the status label and whether the
 * left and right action buttons show. Those buttons call the two callbacks set through the setters
 * below. A nested OrderProductAdapter lists the order's products, and the row also shows the item
 * count and total price. Tapping the row or any of its products passes the whole order to the
 * inherited onItemClickCallback.
 */
package com.brinonor.android.view.adapter

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinonor.android.R
import com.brinonor.android.bean.GetMyOrderReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

import kotlinx.android.synthetic.main.layout_order.view.*

class StoreOrderAdapter : CommonAdapter<GetMyOrderReturnInfo>(R.layout.layout_order) {

    // Called with the order when its left button is tapped; this only happens for "sended" orders
    // whose send_type is 2.
    var onSeeSendInfoClickCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    // @JvmName gives this function a different JVM name, because otherwise it would have the same
    // JVM signature as the property's generated setter.
    @JvmName("setOnSeeSendInfoClickCallBackFn") fun setOnSeeSendInfoClickCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onSeeSendInfoClickCallBack = callback }
    // Called with the order when its right button is tapped; this only happens for "pending_send"
    // orders whose order_type is 1.
    var onCheckClickCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnCheckClickCallBackFn") fun setOnCheckClickCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onCheckClickCallBack = callback }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // If the data list is null, the method returns without binding anything.
        val info = getData()?.get(position) ?: return
        info.apply {
            // Orders whose status is "close" get no binding at all.
            if (info.order_status != "close") {
                //自提还是配送
                if (info.order_type == 1) {
                    holder.itemView.receiveType.text = "自提"
                } else {
                    holder.itemView.receiveType.text = "配送"
                }

                holder.itemView.storeName.text = store_name
                // Every branch sets leftTV and rightTV visibility itself, because a recycled
                // holder can still show the buttons from its previous order.
                when (order_status) {
                    "pending_pay" -> {
                        holder.itemView.orderStatusTV.text = "待付款"
                        holder.itemView.leftTV.visibility = View.GONE
                        holder.itemView.rightTV.visibility = View.GONE
                    }
                    "pending_send" -> {
                        // Only order_type 1 orders get the right button in this state. Other types
                        // show a different label and hide the button.
                        if (info.order_type == 1) {
                            holder.itemView.orderStatusTV.text = "待核销"
                            holder.itemView.rightTV.visibility = View.VISIBLE
                            holder.itemView.rightTV.text = "核销订单"
                            holder.itemView.rightTV.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    onCheckClickCallBack?.invoke(info)
                                }
                            })
                        } else {
                            holder.itemView.orderStatusTV.text = "待发货"
                            holder.itemView.rightTV.visibility = View.GONE
                        }
                        holder.itemView.leftTV.visibility = View.GONE
                    }
                    "sended" -> {
                        holder.itemView.orderStatusTV.text = "待收货"
                        holder.itemView.deleteIV.visibility = View.GONE
                        holder.itemView.rightTV.visibility = View.GONE
                        // The left button appears only when send_type is 2.
                        if (info.send_type == 2) {
                            holder.itemView.leftTV.visibility = View.VISIBLE
                            holder.itemView.leftTV.text = "查看物流"
                            holder.itemView.leftTV.setOnClickListener(object :
                                View.OnClickListener {
                                override fun onClick(v: View?) {
                                    onSeeSendInfoClickCallBack?.invoke(info)
                                }
                            })
                        } else {
                            holder.itemView.leftTV.visibility = View.GONE
                        }
                    }
                    "received" -> {
                        holder.itemView.orderStatusTV.text = "待评价"
                        holder.itemView.leftTV.visibility = View.GONE
                        holder.itemView.rightTV.visibility = View.GONE
                    }
                    "complete" -> {
                        // A completed order gets a different label depending on whether order_type
                        // is 1.
                        if (info.order_type == 1) {
                            holder.itemView.orderStatusTV.text = "已核销"
                        } else {
                            holder.itemView.orderStatusTV.text = "已完成"
                        }
                        holder.itemView.leftTV.visibility = View.GONE
                        holder.itemView.rightTV.visibility = View.GONE
                    }
                    "cancel" -> {
                        holder.itemView.orderStatusTV.text = "已取消"
                        holder.itemView.leftTV.visibility = View.GONE
                        holder.itemView.rightTV.visibility = View.GONE
                    }
                }

                // Each bind creates a new layout manager and a new product adapter for the nested
                // list.
                holder.itemView.productRV.layoutManager =
                    LinearLayoutManager(holder.context, RecyclerView.VERTICAL, false)
                val adapter = OrderProductAdapter().apply {
                    // Tapping a product forwards the enclosing order, not the product, to this
                    // adapter's item callback. A product tap therefore acts the same as a row tap.
                    onItemClickCallback = {
                        this@StoreOrderAdapter.onItemClickCallback?.invoke(info)
                    }
                }
                holder.itemView.productRV.adapter = adapter
                val productList = info.products
                adapter.setData(productList)
                holder.itemView.orderTime.text = add_time

                //商品总数
                var productSum = 0
                // Adds up each product's count, not the number of product lines. For example, two
                // lines with counts 2 and 3 give 5.
                productList.forEach {
                    productSum += it.count
                }
                // 总价
                holder.itemView.productSumTV.text = "共" + productSum + "件商品"
                // total_price is appended after the currency sign as it is, with no formatting.
                holder.itemView.priceTV.text = "￥" + total_price

                // The row listener is reassigned on every bind, so it always refers to the order
                // at this position.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onItemClickCallback?.invoke(info)
                    }
                })
            }
        }
    }

}
