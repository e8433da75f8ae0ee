/*
 * Shows a two-column, paged and searchable grid of videos filtered by a category tab, and lets the
 * user open or delete entries. The category request fills the tabs and picks the first category,
 * which unblocks getData. Tab changes, search text, pull-to-refresh, deletions and onResume then
 * reset page to 0 and reload, while load-more advances page and appends. Opening a video that has
 * a password goes through a password dialog unless the current user's id matches the video's
 * maker_id.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.GridLayoutManager

import cn.jzvd.Jzvd

import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.DeleteVideoReq
import com.brinonor.android.bean.GetVideoCategoryListReturnInfo
import com.brinonor.android.bean.TextTabEntity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.MyClassListAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.InputPwdDialog

import kotlinx.android.synthetic.main.activity_class_list.*

class ClassListActivity : BaseActivity() {

    // Zero-based page index sent to getVideoList; 0 means replace the list, anything higher means
    // append.
    var page = 0

    var cates = ArrayList<CustomTabEntity>()
    // Raw categories kept index-aligned with cates, so a tab position maps straight to a category
    // id.
    var originCates = ArrayList<GetVideoCategoryListReturnInfo>()

    var adapter = MyClassListAdapter()

    private var inputPwdDialog: InputPwdDialog? = null
    private var confirmDialog: ConfirmDialog? = null

    var keyWords = ""
    // -1 means no category has loaded yet; getData does nothing until the category request sets a
    // real id.
    var cateId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_list)
        topBar.setOnLeftClickCallBack {
            finish()
        }
        classRV.layoutManager = GridLayoutManager(this@ClassListActivity, 2)
        classRV.adapter = adapter
        // Read once here and captured by both adapter callbacks below, so a user change while this
        // screen is open is not seen by them.
        val userId = PreferenceUtil.getUserInfo()?.user_id
        adapter.setOnItemClickCallback { info ->
            // Protected videos ask for the password unless the current user is their maker
            if (info.has_password == 0 || userId == info.maker_id) {
                startActivity(
                    Intent(this@ClassListActivity, VideoActivity::class.java)
                        .putExtra("VideoId", info.video_id)
                        .putExtra("Cover", info.image_url)
                        .putExtra("VideoUrl", info.video_url)
                        .putExtra("Title", info.theme)
                )
            } else {
                // The dialog is built once and reused, but its callback is set again on every
                // click so it compares against the password of the video just tapped.
                if (inputPwdDialog == null) {
                    inputPwdDialog = InputPwdDialog(this, 2)
                }
                inputPwdDialog?.setOnItemClickCallBack { pwd ->
                    if (pwd == info.password) {
                        inputPwdDialog?.dismiss()
                        startActivity(
                            Intent(this@ClassListActivity, VideoActivity::class.java)
                                .putExtra("VideoId", info.video_id)
                                .putExtra("Cover", info.image_url)
                                .putExtra("VideoUrl", info.video_url)
                                .putExtra("Title", info.theme)
                        )
                    } else {
                        "密码错误".toast()
                    }
                }
                inputPwdDialog?.show(this)
            }
        }
        // A new confirm dialog is only built when none exists or the last one is hidden, so
        // repeated taps do not stack dialogs.
        adapter.setOnDeleteCallback { classInfo ->
            if (confirmDialog == null || confirmDialog?.isShowing == false) {
                confirmDialog = ConfirmDialog(this, "您确认要删除该课程？")
                confirmDialog?.setOnItemClickCallBack {
                    // Without a stored user id the confirm click sends no request.
                    userId?.let { id ->
                        LiveService.get.deleteVideo(DeleteVideoReq(id, classInfo.video_id))
                            .bindThreadAndLifeCycle(this).subscribe({
                                if (it.isSuccess()) {
                                    "删除成功".toast()
                                    // After a successful delete the list reloads from the first
                                    // page rather than removing the row locally.
                                    page = 0
                                    getData()
                                } else {
                                    it.errMsg.toast()
                                }
                            }, {
                                it.printStackTrace()
                            })
                    }
                }
                confirmDialog?.show(this)
            }
        }
        freshLayout.setRefreshHeader(ClassicsHeader(this))
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        freshLayout.setOnLoadMoreListener {
            // Incremented before the request; getData steps it back on failure so the next
            // load-more retries the same page.
            page++
            getData()
        }
        searchEV.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every text change resets to page 0 and sends a new request, so typing a word
                // issues one request per keystroke.
                keyWords = s.toString()
                page = 0
                getData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        LiveService.get.getVideoCategoryList().bindThreadAndLifeCycle(this).subscribe({
            if (it.isSuccess()) {
                it.data?.apply {
                    originCates = this
                    cates.clear()
                    forEach {
                        val tabEntity = TextTabEntity()
                        tabEntity.id = it.id
                        tabEntity.name = it.name
                        cates.add(tabEntity)
                    }
                    // The first category becomes the active one, matching the first tab shown by
                    // setTabData.
                    cateId = originCates[0].id
                    tabLayout.setTabData(cates)
                    getData()
                }
            } else {
                it.errMsg.toast()
            }
        }, {
            it.printStackTrace()
        })
        tabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // The bound check keeps a tab position beyond the loaded categories from indexing
                // originCates.
                if (position < originCates.size) {
                    cateId = originCates[position].id
                    page = 0
                    getData()
                }
            }

            // Tapping the already selected tab behaves like selecting it, forcing a fresh first
            // page.
            override fun onTabReselect(position: Int) {
                if (position < originCates.size) {
                    cateId = originCates[position].id
                    page = 0
                    getData()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // On the first resume cateId is still -1, so this call returns at once and the category
        // response triggers the first real load; later resumes refresh page 0.
        page = 0
        getData()
    }

    // Loads one page for the current cateId, keyWords and page, then updates the adapter and ends
    // the refresh or load-more state.
    fun getData() {
        if (cateId == -1) {
            return
        }
        val userId = PreferenceUtil.getUserInfo()?.user_id
        userId?.let {
            LiveService.get.getVideoList(cateId, keyWords, page).bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess()) {
                        // Page 0 replaces the whole list and re-enables load-more; a result of
                        // fewer than 20 items, for example 7, is treated as the last page and
                        // disables load-more.
                        if (page == 0) {
                            adapter.setData(it.data)
                            freshLayout.finishRefresh()
                            if ((it.data?.size ?: 0) < 20) {
                                freshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                freshLayout.setNoMoreData(false)
                            }
                        } else {
                            it.data?.apply {
                                // Later pages are appended onto the adapter's current list, or
                                // onto a new list if it has none, and set back.
                                val list = adapter.getData() ?: arrayListOf()
                                list.addAll(this)
                                adapter.setData(list)
                            }
                            if ((it.data?.size ?: 0) < 20) {
                                freshLayout.finishLoadMoreWithNoMoreData()
                            } else {
                                freshLayout.finishLoadMore()
                            }
                        }
                    } else {
                        it.errMsg.toast()
                        // A failed page greater than 0 is rolled back, so after page goes from 2
                        // to 3 and fails it returns to 2.
                        if (page > 0) {
                            page--
                            freshLayout.finishLoadMore()
                        } else {
                            freshLayout.finishRefresh()
                        }
                    }
                }, {
                    it.printStackTrace()
                    // Network errors get the same rollback as an unsuccessful response so paging
                    // stays consistent.
                    if (page > 0) {
                        page--
                        freshLayout.finishLoadMore()
                    } else {
                        freshLayout.finishRefresh()
                    }
                })
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any player still running when the screen leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // When the player consumes the back press, the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing both dialogs here keeps them from outliving the activity.
        inputPwdDialog?.dismiss()
        confirmDialog?.dismiss()
    }

}
