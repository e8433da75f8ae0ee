/*
 * Shows a two-pane product catalogue: categories on the left, paged products of the chosen
 * category on the right, a banner carousel and a cart button. onViewCreated wires the views and
 * starts two requests, one for banners and one for categories. The category response selects
 * either the first category or the one already held in sortId, then triggers the first product
 * load. The shared fields sortId and page drive every product request. Category clicks, banners,
 * pull-to-refresh and load-more all change them and then call loadData, which replaces or appends
 * products depending on page.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.bean.Banner
import com.brinonor.android.bean.GetProductCategoryListReturnInfo
import com.brinonor.android.bean.SaveCustomerCartReq
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.global.setViewPager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.network.Resp
import com.brinonor.android.network.UserService
import com.brinonor.android.view.adapter.BannerAdapter
import com.brinonor.android.view.adapter.SortAdapter
import com.brinonor.android.view.adapter.SortProductAdapter

import kotlinx.android.synthetic.main.fragment_sort.*

class SortFragment : BaseFragment() {

    // Holds the categories and the highlighted row; selectSortBySortId reads its data, which stays
    // unset until the category request succeeds.
    val sortAdapter = SortAdapter()

    // Zero-based page index sent with each product request; 0 makes the response replace the list,
    // and any higher value appends to it.
    var page = 0
    // Category id used for product requests; -1 means none chosen yet, which the category response
    // checks to decide between picking the first category and re-selecting this one.
    var sortId = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sort, container, false)
    }

    private lateinit var productAdapter: SortProductAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userInfo = PreferenceUtil.userInfo

        productRV.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // The VIP level is read once when the view is built, so a later login or logout does not
        // reach this adapter; -1 is passed when no user is stored.
        productAdapter = SortProductAdapter(userInfo?.vip_level ?: -1).apply {
            setOnItemClickCallback {
                startActivity(
                    Intent(activity, ProductDetailActivity::class.java)
                        .putExtra("ProductId", it.product_id)
                )
            }
        }

        productAdapter.setOnAddToCartCallBack {
            addToCart(it.product_id)
        }

        productRV.adapter = productAdapter

        leftSortRV.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        sortAdapter.setOnItemClickCallback {
            sortId = it.category_id
            sortName.text = it.name

            // Resetting page to 0 makes the next response replace the current products instead of
            // appending to them.
            page = 0
            loadData()
        }

        leftSortRV.adapter = sortAdapter

        freshLayout.setRefreshHeader(ClassicsHeader(activity))
        freshLayout.setRefreshFooter(ClassicsFooter(activity))

        freshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 0
                loadData()
            }
        })
        freshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The page is advanced before the request and rolled back if the request fails, so a
                // later load-more asks for the same page again.
                page++
                loadData()
            }

        })

        // Runs alongside the category request, so a banner click can happen before the categories
        // have arrived.
        ProductService.get.getBannerList(2).bindThreadAndLifeCycle(this)
            .subscribe({ resp: Resp<ArrayList<Banner>> ->
                if (resp.isSuccess) {
                    val bannerList = resp.data
                    if (bannerList != null) {
                        // Banner setup is skipped when the fragment has no context at the time the
                        // response arrives.
                        context?.let { context ->
                            banner.adapter =
                                BannerAdapter(context, bannerList).apply {
                                    setOnItemClickCallback {
                                        when(it.type) {
                                            1 -> {
                                                context.startActivity(
                                                    Intent(context, ProductDetailActivity::class.java)
                                                        .putExtra("ProductId", it.product_id)
                                                )
                                            }
                                            2 -> {
                                                // Banner type 2 selects and loads the banner's
                                                // category.
                                                sortId = it.category_id
                                                selectSortBySortId()
                                            }
                                            3 -> {
                                                context.startActivity(
                                                    Intent(context, ArticleActivity::class.java)
                                                        .putExtra("ArticleId", it.article_id)
                                                )
                                            }
                                        }

                                    }
                                }

                            banner.startAutoScroll()

                            // The indicator is given the banner count explicitly, taken from the
                            // same list the adapter shows.
                            indicator.setViewPager(banner, bannerList.size)
                        }
                    }
                } else {
                    toast(resp.errMsg)
                }

            }, {
                it.printStackTrace()
            })

        ProductService.get.getProductCategoryList().bindThreadAndLifeCycle(this)
            .subscribe({ resp: Resp<ArrayList<GetProductCategoryListReturnInfo>> ->
                if (resp.isSuccess) {

                    // The adapter gets the list even when it is null, so selectSortBySortId later
                    // finds no data and skips the highlight step. An empty list selects nothing.
                    sortAdapter.data = resp.data

                    val sorts = resp.data

                    // A null or empty category list leaves sortId unchanged and loads no products.
                    if (!sorts.isNullOrEmpty()) {
                        // 如果已经选择了分类
                        if (sortId != -1) {
                            // This path keeps a category chosen through a type-2 banner click that
                            // happened before the categories arrived.
                            selectSortBySortId()
                        } else {
                            // 设置默认选中第一个
                            sorts[0].let {
                                sortId = it.category_id
                                sortName.text = it.name
                            }

                            //load data
                            loadData()
                        }
                    }

                } else {
                    toast(resp.errMsg)
                }
            }, {
                it.printStackTrace()
            })

        goToCart.setOnClickListener {
            // The stored user is checked at click time, so a login made after the view was built
            // sends the user to the cart.
            if (PreferenceUtil.userInfo == null) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), CartActivity::class.java))
            }
        }

    }

    // Adds one unit of the product to the stored user's cart, or opens login when no user is
    // stored; success and server errors are shown as toasts, while network errors are only
    // printed.
    private fun addToCart(productId: Int) {
        val userInfo = PreferenceUtil.userInfo

        when {
            userInfo == null -> {
                startActivity(Intent(activity, LoginActivity::class.java))
            }
            else -> {

                val userId = userInfo.user_id

                UserService.get.saveCustomerCart(
                    SaveCustomerCartReq(
                        userId, productId, 1
                    )
                ).bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it.isSuccess) {
                            toast("添加购物车成功")
                        } else {
                            toast(it.errMsg)
                        }
                    }, {
                        it.printStackTrace()
                    })
            }
        }
    }


    // Highlights the category whose id equals sortId, shows its name, scrolls the left list and
    // then always loads products. If no category matches, index is -1, so selectPosition becomes
    // -1 and the shown name stays as it was. page is not reset here, so the request uses the
    // current page.
    fun selectSortBySortId() {
        sortAdapter.data?.let {
            val sort: GetProductCategoryListReturnInfo? =  it.firstOrNull { it.category_id == sortId }

            val index: Int = it.indexOf(sort)
            sort?.let { sortName.text = it.name }

            sortAdapter.selectPosition = index

            sortAdapter.notifyDataSetChanged()

            leftSortRV?.let {
                val lm = it.layoutManager as LinearLayoutManager
                // The scroll target is index minus the first visible position; with index 5 and
                // first visible row 2, it scrolls to position 3.
                it.scrollToPosition(index - lm.findFirstVisibleItemPosition())
            }
        }

        loadData()
    }

    // Requests page `page` of category sortId, then closes the refresh or load-more indicator that
    // matches the page.
    private fun loadData() {
        ProductService.get.getProductListByCategoryId(sortId, page)
            .bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    val products = it.data

                    // For page 0 the response replaces the list. Fewer than 20 items, including a
                    // null list, turns off load-more; 20 or more turns it back on after an earlier
                    // load reached the end.
                    if (page == 0) {
                        productAdapter.data = products

                        freshLayout.finishRefresh()
                        if ((products?.size ?: 0) < 20) {
                            freshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            freshLayout.setNoMoreData(false)
                        }
                    } else {
                        // Appends in place to the adapter's existing list and assigns it back; if
                        // the adapter holds no list yet, nothing is added.
                        if (products != null) {
                            val data = productAdapter.data

                            data?.addAll(products)

                            productAdapter.data = data
                        }

                        freshLayout.finishLoadMore()
                        // A short page ends paging; 20 or more leaves load-more enabled for the
                        // next page.
                        if ((products?.size ?: 0) < 20) {
                            freshLayout.finishLoadMoreWithNoMoreData()
                        }
                    }

                } else {
                    // A failed response is only logged, not shown; a failed load-more rolls page
                    // back by one so the next attempt asks for the same page.
                    logE(it.errMsg)
                    if (page == 0) {
                        freshLayout.finishRefresh()
                    } else {
                        freshLayout.finishLoadMore()
                        page--
                    }
                }
            }, {
                // Network errors get the same indicator handling and page rollback as a failed
                // response.
                it.printStackTrace()

                if (page == 0) {
                    freshLayout.finishRefresh()
                } else {
                    freshLayout.finishLoadMore()
                    page--
                }
            })
    }
}
