/*
 * Binds each order to the order card layout. It shows a pickup-or-delivery label and the store
 * name, then picks a status text and up to three action controls from order_status. It fills a
 * nested vertical list with the order's products and shows the total item count and price. Action
 * taps are not handled here: each passes the whole GetMyOrderReturnInfo to one of seven nullable
 * callbacks set by the host, and a tap whose callback is unset does nothing. Taps on the card or
 * on any product row go to the inherited onItemClickCallback, while a tap on the store name starts
 * StoreDetailActivity directly.
 */
package com.brinonor.android.view.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.StoreDetailActivity
import com.brinonor.android.bean.GetMyOrderReturnInfo
import com.brinonor.android.global.CommonAdapter
import com.brinonor.android.global.SimpleViewHolder

/**
 * CommonAdapter supplies R.layout.layout_order for the rows and this class overrides only binding.
 * Each listener reads its callback property when tapped, so a callback set after binding still
 * takes effect.
 */
class MyOrderAdapter: CommonAdapter<GetMyOrderReturnInfo>(R.layout.layout_order) {
    /**
     * Called from the left button of a sended order whose send_type is 2.
     */
    var onSeeSendInfoClickCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnSeeSendInfoClickCallBackFn") fun setOnSeeSendInfoClickCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onSeeSendInfoClickCallBack = callback }
    /**
     * Called from the left button of a pending_pay order.
     */
    var onCancelCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnCancelCallBackFn") fun setOnCancelCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onCancelCallBack = callback }
    /**
     * Called from the delete icon, which is shown only for cancel orders.
     */
    var onDeleteCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnDeleteCallBackFn") fun setOnDeleteCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onDeleteCallBack = callback }
    /**
     * Called from the left button of a received order.
     */
    var onBuyAgainCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnBuyAgainCallBackFn") fun setOnBuyAgainCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onBuyAgainCallBack = callback }
    /**
     * Called from the right button of a pending_pay order.
     */
    var onPayCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnPayCallBackFn") fun setOnPayCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onPayCallBack = callback }
    /**
     * Called from the right button of a sended order, whatever its send_type.
     */
    var onReceiveCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnReceiveCallBackFn") fun setOnReceiveCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onReceiveCallBack = callback }
    /**
     * Called from the right button of a received order.
     */
    var onCommentCallBack: ((GetMyOrderReturnInfo) -> Unit)? = null
    @JvmName("setOnCommentCallBackFn") fun setOnCommentCallBack(callback: (GetMyOrderReturnInfo) -> Unit) { onCommentCallBack = callback }
    /**
     * Views are looked up by id on every bind instead of being cached in the holder. Each status
     * branch sets the visibility of deleteIV, leftTV and rightTV explicitly, because a recycled
     * card may still show the controls of a different status.
     */
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        data?.get(position)?.let {order->
            // orders with status "close" are left unbound
            if(order.order_status!="close") {
                // An order_type of 1 labels the order as self pickup (自提), and any other value
                // shows delivery (配送). The same flag also switches the status wording in the
                // pending_send and complete branches.
                if (order.order_type == 1) holder.itemView.findViewById<TextView>(R.id.receiveType).text =
                    "自提"
                else holder.itemView.findViewById<TextView>(R.id.receiveType).text = "配送"
                holder.itemView.findViewById<TextView>(R.id.storeName).text = order.store_name
                // Only these six statuses are matched; any other status sets no status text or
                // button state, so those views keep what was last bound to them.
                when (order.order_status) {
                    "pending_pay" -> {
                        holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text =
                            "待付款"
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).text =
                            "取消订单"
                        holder.itemView.findViewById<TextView>(R.id.leftTV).setOnClickListener {
                            onCancelCallBack?.invoke(order)
                        }
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).text =
                            "去支付"
                        holder.itemView.findViewById<TextView>(R.id.rightTV).setOnClickListener {
                            onPayCallBack?.invoke(order)
                        }
                    }
                    "pending_send" -> {
                        // For pickup orders (order_type 1) the wait is for verification rather
                        // than shipping, and neither case offers any action button.
                        if (order.order_type == 1) holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text =
                            "待核销"
                        else
                            holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text = "待发货"
                        holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.GONE
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.GONE
                    }
                    "sended" -> {
                        holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text =
                            "待收货"
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.GONE
                        // Only send_type 2 offers the view-logistics button; for any other value
                        // the left slot is hidden while confirm-receipt still shows on the right.
                        if (order.send_type == 2) {
                            holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                                View.VISIBLE
                            holder.itemView.findViewById<TextView>(R.id.leftTV).text =
                                "查看物流"
                            holder.itemView.findViewById<TextView>(R.id.leftTV).setOnClickListener {
                                onSeeSendInfoClickCallBack?.invoke(order)
                            }
                        } else
                            holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                                View.GONE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).text =
                            "确认收货"
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).setOnClickListener {
                            onReceiveCallBack?.invoke(order)
                        }
                    }
                    "received" -> {
                        holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text =
                            "待评价"
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).text =
                            "再来一单"
                        holder.itemView.findViewById<TextView>(R.id.rightTV).text =
                            "评价"
                        holder.itemView.findViewById<TextView>(R.id.rightTV).setOnClickListener {
                            onCommentCallBack?.invoke(order)
                        }
                        holder.itemView.findViewById<TextView>(R.id.leftTV).setOnClickListener {
                            onBuyAgainCallBack?.invoke(order)
                        }
                    }
                    "cancel" -> {
                        holder.itemView.findViewById<TextView>(R.id.orderStatusTV).text =
                            "已取消"
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.GONE
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).setOnClickListener {
                            onDeleteCallBack?.invoke(order)
                        }
                    }
                    "complete" -> {
                        if (order.order_type == 1) holder.itemView.findViewById<TextView>(
                            R.id.orderStatusTV
                        ).text = "已核销"
                        else holder.itemView.findViewById<TextView>(
                            R.id.orderStatusTV
                        ).text = "已完成"
                        holder.itemView.findViewById<ImageView>(R.id.deleteIV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.leftTV).visibility =
                            View.GONE
                        holder.itemView.findViewById<TextView>(R.id.rightTV).visibility =
                            View.GONE
                    }
                }
                // A new LinearLayoutManager and a new OrderProductAdapter are attached on every
                // bind, so no product adapter is shared between cards.
                holder.itemView.findViewById<RecyclerView>(R.id.productRV)
                    .layoutManager = LinearLayoutManager(
                    holder.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
                val adapter = OrderProductAdapter().apply {
                    // A tap on any product row reports the enclosing order, not the product. The
                    // qualified this is needed because inside apply the receiver is
                    // OrderProductAdapter, and this call must reach the outer adapter's callback.
                    setOnItemClickCallback {
                        this@MyOrderAdapter.onItemClickCallback?.invoke(order)
                    }
                }
                holder.itemView.findViewById<RecyclerView>(R.id.productRV)
                    .adapter = adapter
                adapter.setData(order.products)
                holder.itemView.findViewById<TextView>(R.id.orderTime).text = order.add_time
                // Adds up count over the products; for example, counts 2 and 3 give 共5件商品. A null
                // product list leaves the sum at 0.
                var productSum = 0
                order.products?.forEach {
                    productSum += it.count
                }
                holder.itemView.findViewById<TextView>(R.id.productSumTV).text =
                    "共${productSum}件商品"
                // total_price is shown as it comes after a ￥ sign, with no formatting or rounding
                // here.
                holder.itemView.findViewById<TextView>(R.id.priceTV).text = "￥${order.total_price}"
                // Opens the store page; StoreDetailActivity receives order.store_id under the
                // extra key "StoreId".
                holder.itemView.findViewById<TextView>(R.id.storeName).setOnClickListener {
                    holder.context.startActivity(
                        Intent(
                            holder.context,
                            StoreDetailActivity::class.java
                        ).putExtra("StoreId", order.store_id)
                    )
                }
                // Card taps use the same callback as product-row taps, so both report the same
                // order object.
                holder.itemView.setOnClickListener {
                    onItemClickCallback?.invoke(order)
                }
            }
        }
    }
}
