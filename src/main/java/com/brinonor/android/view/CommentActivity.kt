/*
 * Shows a product's comments in a paged list filtered by rating level, with pull-to-refresh and
 * load-more. The product id and an optional count summary arrive as intent extras. Tab clicks go
 * through changeCommentListByLevel, which sets queryLevel, resets page to 0 and calls getData.
 * getData fetches one page from ProductService and either replaces the adapter data (page 0) or
 * appends to it. The shared page field is rolled back when a later page fails. Tapping a comment
 * image opens PhotoPreviewActivity with the comment and image index.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.GetProductCommentCount
import com.brinonor.android.bean.GetProductCommentListReturnInfo
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import com.brinonor.android.view.adapter.CommentAdapter
import kotlinx.android.synthetic.main.activity_comment.*

/**
 * 宝贝页面的评论页
 */
class CommentActivity : BaseActivity() {

    // Zero-based page index sent with each request. At 0 the result replaces the list; higher
    // values append to it.
    var page = 0
    // Rating filter: 0 all, 1 good, 2 middle, 3 bad, matching the four tab click handlers.
    var queryLevel: Int = 0
    // Stays -1 when the intent has no "ProductId"; requests are still sent with that value.
    var productId = -1
    var adapter = CommentAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        productId = intent.getIntExtra("ProductId", -1)
        // Without this extra the four tab labels keep their layout text.
        val commentCount = intent.getParcelableExtra<GetProductCommentCount>("CommentCount")

        commentCount?.let {
            allComment.text = "全部(${it.total_count})"
            goodComment.text = "好评(${it.good_count})"
            middleComment.text = "中评(${it.mid_count})"
            badComment.text = "差评(${it.bad_count})"
        }

        topBar.setOnLeftClickCallBack {
            finish()
        }

        commentRV.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        adapter.setPreviewImgCallBack { commentInfo, index ->
            startActivity(
                Intent(
                    this,
                    PhotoPreviewActivity::class.java
                ).putExtra("CommentInfo", commentInfo)
                    .putExtra("CurrentIndex", index)
            )
        }
        commentRV.adapter = adapter

        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        // page is advanced before the request. getData decrements it again if that page fails, so
        // the next load-more retries the same page.
        freshLayout.setOnLoadMoreListener {
            page++
            getData()
        }
        allComment.setOnClickListener {
            changeCommentListByLevel(0)
        }
        goodComment.setOnClickListener {
            changeCommentListByLevel(1)
        }
        middleComment.setOnClickListener {
            changeCommentListByLevel(2)
        }
        badComment.setOnClickListener {
            changeCommentListByLevel(3)
        }

        // Initial load: selects the All tab and fetches page 0.
        changeCommentListByLevel(0)
    }

    // Changing level always restarts paging at 0, so the new filter's results replace the old
    // level's list instead of being appended to it.
    private fun changeCommentListByLevel(level: Int){
        resetBtn()
        when(level){
            0 -> allComment.isSelected = true
            1 -> goodComment.isSelected = true
            2 -> middleComment.isSelected = true
            3 -> badComment.isSelected = true
        }
        queryLevel = level
        page = 0
        getData()
    }

    // Clears all four tabs so that only the one chosen afterwards appears selected.
    fun resetBtn(){
        allComment.isSelected = false
        goodComment.isSelected = false
        middleComment.isSelected = false
        badComment.isSelected = false
    }

    /**
     * 请求评论列表
     */
    fun getData(){
        ProductService.get.getProductCommentList(productId,queryLevel,page)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // Runs after the success or error handler below, so the empty-state text
                    // reflects the adapter data that handler just set.
                    val list = adapter.data
                    if (list.isNullOrEmpty()){
                        noDataTV?.visibility = View.VISIBLE
                    }else{
                        noDataTV?.visibility = View.GONE
                    }
                }
                .subscribe({
                    if (it.isSuccess){
                        val list= it.data
                        // An empty page ends loading. On page 0 the list is cleared and refresh
                        // stopped; in every case the footer switches to no-more-data.
                        if (list.isNullOrEmpty()){
                            if (page == 0){
                                adapter.data = null
                                freshLayout.finishRefresh()
                            }
                            freshLayout.finishLoadMoreWithNoMoreData()
                        }else{
                            if (page == 0) {
                                adapter.data = list
                                freshLayout.finishRefresh()
                                // 20 is treated as the page size. A first page of 12 items means
                                // no further pages. A full 20 re-enables load-more in case an
                                // earlier load had disabled it.
                                if (list.size<20){
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                }else{
                                    freshLayout.setNoMoreData(false)
                                }
                            }else{
                                // Builds a fresh list from the current data plus the new page and
                                // assigns it. For example, 20 shown plus 7 new gives 27, then
                                // no-more-data since 7 < 20.
                                val listNew = arrayListOf<GetProductCommentListReturnInfo>()
                                adapter.data?.let {
                                    listNew.addAll(it)
                                }
                                listNew.addAll(list)
                                adapter.data = listNew
                                freshLayout.finishLoadMore()
                                if (list.size<20){
                                    freshLayout.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                    } else{
                        // Server-reported failure: stop whichever indicator is running. For a
                        // load-more, undo the earlier page++.
                        toast(it.errMsg)
                        if (page == 0) freshLayout.finishRefresh()
                        else{
                            freshLayout.finishLoadMore()
                            page--
                        }

                    }
                },{
                    // A thrown error gets the same rollback as a server failure, but no toast.
                    if (page == 0) freshLayout.finishRefresh()
                    else{
                        freshLayout.finishLoadMore()
                        page--
                    }
                    it.printStackTrace()
                })
    }
}
