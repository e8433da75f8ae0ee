/*
 * Shows one product, chosen by the ProductId intent extra, and lets the user change a quantity,
 * add it to the cart, buy it now, read comments and share it. onCreate wires the views and starts
 * separate service requests for the details, a comment preview, the comment count and the share
 * link. Each request passes through bindThreadAndLifeCycle, and each response updates only its own
 * views when it arrives. productNum and commentCount hold state that those callbacks and later
 * click handlers share. Actions that need an account call PreferenceUtil.getUserInfo() at tap time
 * and open LoginActivity when it returns null.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetProductCommentCount
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.CommentAdapter
import com.brinonor.android.view.adapter.ProductBannerAdapter

import java.io.Serializable
import java.math.BigDecimal

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager

class ProductDetailActivity : BaseActivity(), UMShareListener {

    /**
     * Set by the comment-count response and passed to CommentActivity; it is still null if See
     * more is tapped before that request succeeds.
     */
    var commentCount: GetProductCommentCount? = null
    val commentAdapter = CommentAdapter()
    /**
     * The quantity read by both add-to-cart and buy-now; it starts at 1, and the minus button
     * never lowers it below 1.
     */
    var productNum = 1
    /**
     * The share start and result callbacks do nothing; only cancel and error show a toast.
     */
    override fun onStart(media: SHARE_MEDIA?) {

    }

    override fun onResult(media: SHARE_MEDIA?) {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_detail)
        // getIntExtra returns -1 when the extra is absent, and in that case the detail, comment
        // and quantity setup below is skipped.
        val id = intent.getIntExtra("ProductId", -1)
        val rv = findViewById<RecyclerView>(R.id.commentRV)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv.adapter = commentAdapter

        findViewById<ImageView>(R.id.backIV).setOnClickListener { finish() }

        // The stored user is checked on every tap rather than once at creation, so a later login
        // takes effect without recreating the screen.
        findViewById<ImageView>(R.id.goToCart).setOnClickListener {
            if (null == PreferenceUtil.getUserInfo()) {
                startActivity(Intent(this@ProductDetailActivity, LoginActivity::class.java))
            } else {
                startActivity(Intent(this@ProductDetailActivity, CartActivity::class.java))
            }
        }


        if (id != -1) {
            // A transport error only prints the stack trace, and a response with isSuccess false
            // toasts its errMsg. A successful response with null data leaves every view as laid
            // out.
            ProductService.get.getProductDetail(id).bindThreadAndLifeCycle(this).subscribe({
                if (it.isSuccess) {
                    val data = it.data
                    if (null != data) {
                        findViewById<TextView>(R.id.productName).text = data.name
                        findViewById<TextView>(R.id.productTip).text = data.description
                        findViewById<TextView>(R.id.priceTV).text = "￥${data.price}"
                        val bannerAdapter = ProductBannerAdapter(this, data.images)
                        findViewById<AutoScrollViewPager>(R.id.topBanner).adapter = bannerAdapter

                        // VIP levels 2, 3 and 4 get a discounted price and their level badge
                        if (data.join_discount == 1) {
                            // vip_level is null when no user is stored, so that case drops to the
                            // final branch and hides both views. When join_discount is not 1, this
                            // code does not touch either view's visibility.
                            val vipLevel = PreferenceUtil.getUserInfo()?.vip_level
                            if (vipLevel == 2) {
                                findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                                // Multiplies as exact decimals from the string form, so 0.98 stays
                                // exactly 0.98 rather than a binary double; setScale with ROUND_HALF_UP rounds
                                // half up, e.g. a price of 10.99 gives 10.7702 and shows ￥10.77.
                                findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(data.price).multiply(BigDecimal("0.98")).setScale(2, BigDecimal.ROUND_HALF_UP)}"

                                findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_priduct_white_gold)
                            } else if (null != vipLevel && vipLevel == 3) {
                                findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                                // This is the platinum rate; for example, a price of 20 times 0.95
                                // gives 19.00, which setScale keeps at 19.00.
                                findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(data.price).multiply(BigDecimal("0.95")).setScale(2, BigDecimal.ROUND_HALF_UP)}"

                                findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_platinum)
                            } else if (null != vipLevel && vipLevel == 4) {
                                findViewById<TextView>(R.id.discountPriceTV).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.vipLevelIV).visibility = View.VISIBLE
                                // 0.9 has scale 1, so a price of 15 gives 13.5, and setScale(2)
                                // pads it to 13.50.
                                findViewById<TextView>(R.id.discountPriceTV).text = "￥${BigDecimal(data.price).multiply(BigDecimal("0.9")).setScale(2, BigDecimal.ROUND_HALF_UP)}"
                                findViewById<ImageView>(R.id.vipLevelIV).setImageResource(R.drawable.icon_product_diamond)
                            } else {
                                findViewById<TextView>(R.id.discountPriceTV).visibility = View.GONE
                                findViewById<ImageView>(R.id.vipLevelIV).visibility = View.GONE
                            }
                        }

                        findViewById<TextView>(R.id.sellNumTV).text = "已售卖${data.sold_count}件"

                        // A plain WebViewClient keeps link navigation inside this WebView instead
                        // of handing it to another app.
                        findViewById<WebView>(R.id.detailWeb).apply {
                            webViewClient = WebViewClient()
                            val webSettings = settings
                            webSettings.defaultTextEncodingName = "utf-8"
                            // TEXT_AUTOSIZING exists only from KitKat on, so older devices fall
                            // back to NORMAL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                            } else {
                                webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                            }
                            // The HTML fragment is first wrapped into a full page by getHtmlData;
                            // the encoding is given both in the MIME type and in the last
                            // argument.
                            loadData(getHtmlData(data.content), "text/html; charset=utf-8", "utf-8")
                        }
                    }
                } else {
                    toast(it.errMsg)
                }
            }, {
                it.printStackTrace()
            })

            // Only whether the returned list is empty decides if the comment section shows; the
            // adapter receives the list either way.
            ProductService.get.getProductCommentList(id, 0, 0, 2)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it.isSuccess) {
                            if (null != it.data && it.data.isNotEmpty()) {
                                findViewById<ConstraintLayout>(R.id.commentLayout).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.commentRV).visibility = View.VISIBLE
                            } else {
                                findViewById<ConstraintLayout>(R.id.commentLayout).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.commentRV).visibility = View.GONE
                            }

                            // The preview callback is set again on each successful response,
                            // before the data, so a tap on a comment image opens
                            // PhotoPreviewActivity at the tapped index.
                            commentAdapter.setPreviewImgCallBack { previewInfo, i ->
                                startActivity(Intent(this, PhotoPreviewActivity::class.java)
                                        .putExtra("CommentInfo", previewInfo)
                                        .putExtra("CurrentIndex", i))
                            }
                            commentAdapter.setData(it.data)
                        } else {
                            toast(it.errMsg)
                        }
                    }, {
                        it.printStackTrace()
                    })

            ProductService.get.getProductCommentCount(id).bindThreadAndLifeCycle(this)
                    .subscribe({ it ->
                        if (it.isSuccess) {
                            // When the response carries no data object, the label shows a count of
                            // 0; a failed response leaves both the label and commentCount
                            // unchanged.
                            findViewById<TextView>(R.id.commentNum).text = "评论(${it.data?.total_count
                                    ?: 0})"
                            commentCount = it.data
                        }
                    }, {
                        it.printStackTrace()
                    })

            // addNumber is captured by both button lambdas, so the plus and minus buttons update
            // the same label that shows productNum.
            val addNumber = findViewById<TextView>(R.id.addNumber).apply {
                text = productNum.toString()
            }
            findViewById<ImageView>(R.id.icon_plus).setOnClickListener {
                productNum += 1
                addNumber.text = productNum.toString()
            }

            findViewById<ImageView>(R.id.icon_reduce).setOnClickListener {
                // This guard keeps the quantity at 1 or more; at 1 the tap changes nothing.
                if (productNum > 1) {
                    productNum -= 1
                    addNumber.text = productNum.toString()
                }
            }
        }
        // addToCart does its own login check, so this listener passes the id straight through.
        findViewById<TextView>(R.id.addCartTV).setOnClickListener {
            addToCart(id)
        }

        findViewById<TextView>(R.id.buyNowTV).setOnClickListener {
            if (null == PreferenceUtil.getUserInfo()) {
                startActivity(Intent(this@ProductDetailActivity, LoginActivity::class.java))
            } else {
                // Buy now skips the cart: a list holding one OrderProduct with the current
                // quantity goes to ConfirmOrderActivity, with IsFromCart set to 0. The
                // Serializable cast holds because mutableListOf returns an ArrayList.
                val product = OrderProduct(id, productNum)
                val list = mutableListOf<OrderProduct>()
                list.add(product)
                startActivity(Intent(this@ProductDetailActivity, ConfirmOrderActivity::class.java)
                        .putExtra("Products", list as Serializable)
                        .putExtra("IsFromCart", 0))
            }
        }

        // commentCount is sent as it stands, which may be null if the count response has not
        // arrived or failed.
        findViewById<TextView>(R.id.seeMoreComment).setOnClickListener {
            startActivity(Intent(this@ProductDetailActivity, CommentActivity::class.java)
                    .putExtra("ProductId", id)
                    .putExtra("CommentCount", commentCount)
            )
        }

        // The share button gets its click listener only after this request succeeds with data;
        // until then, or after a failure, this code sets no click handler on it.
        ProductService.get.getProductShareUrl(id).bindThreadAndLifeCycle(this)
                .subscribe({ res ->
                    val data = res.data
                    if (!res.isSuccess || data == null) return@subscribe
                    findViewById<ImageView>(R.id.shareIV).setOnClickListener {
                        // The link, title, thumbnail and description all come from this response.
                        val umWeb = UMWeb(res.data?.share_url)
                        umWeb.setTitle(data?.name)
                        umWeb.setThumb(UMImage(this@ProductDetailActivity, data?.image_url))
                        umWeb.setDescription(data?.description)
                        // Storage write permission is requested on each tap. The share panel opens
                        // only when it is granted, limited to the two WeChat targets, and reports
                        // back to this activity.
                        RxPermissions(this)
                                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .bindThreadAndLifeCycle(this@ProductDetailActivity)
                                .subscribe {
                                    if (it) {
                                        ShareAction(this@ProductDetailActivity)
                                                .withMedia(umWeb)
                                                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                                                .setCallback(this@ProductDetailActivity)
                                                .open()
                                    } else {
                                        toast("您拒绝了授权")
                                    }
                                }

                    }
                }, {
                    it.printStackTrace()
                })
    }

    private fun addToCart(productId: Int) {
        // The stored user is read at call time; with none, the user goes to login instead of a
        // request being sent. Otherwise the user id, product id and current productNum are saved,
        // isSuccess decides which toast shows, and transport errors only print.
        val preUser = PreferenceUtil.getUserInfo()
        if (null == preUser) {
            startActivity(Intent(this@ProductDetailActivity, LoginActivity::class.java))
        } else {
            UserService.get.saveCustomerCart(SaveCustomerCartReq(
                    preUser.user_id,
                    productId,
                    productNum
            )).bindThreadAndLifeCycle(this)
                    .subscribe({ res ->
                        if (res.isSuccess) {
                            toast("添加购物车成功")
                        } else {
                            toast(res.errMsg)
                        }
                    }, {
                        it.printStackTrace()
                    })
        }
    }

    /**
     * Wraps the fragment in a full page whose viewport meta fits the device width and whose CSS
     * caps images at the container width. A null body is interpolated as the literal text null.
     */
    private fun getHtmlData(bodyHTML: String?): String {
        val head = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>"
        val end = "</body></html>"
        return "$head$bodyHTML$end"
    }

    /**
     * Reached through setCallback(this) on the ShareAction when the user dismisses sharing.
     */
    override fun onCancel(media: SHARE_MEDIA?) {
        toast("分享取消")
    }

    override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
        toast("分享失败")
    }
}
