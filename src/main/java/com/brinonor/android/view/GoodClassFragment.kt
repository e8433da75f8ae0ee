/*
 * Shows a two-column grid of videos filtered by a category tab, a search keyword and a page index,
 * all fetched through LiveService. The category list loads first, fills the tab bar and selects
 * the first category; until then cateId stays -1 and getData does nothing. Refresh, tab taps,
 * keyword edits and onResume reset page to 0 and reload, while load-more moves to the next page.
 * getData replaces the adapter data on page 0, appends on later pages, and steps page back when a
 * request fails. Tapping an item opens VideoActivity, either directly or after a matching password
 * is typed when the item is locked and the user is not its maker.
 */
package com.brinonor.android.view

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.bean.GetVideoCategoryListReturnInfo
import com.brinonor.android.bean.TextTabEntity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.MyClassListAdapter
import com.brinonor.android.view.widget.InputPwdDialog
import kotlinx.android.synthetic.main.fragment_good_class.view.*

class GoodClassFragment : BaseFragment() {

    // Zero-based page index sent to getVideoList; 0 replaces the list and higher values append to
    // it.
    var page = 0

    // Tab entities built from originCates in the same order, so a tab position indexes originCates
    // directly.
    var cates = ArrayList<CustomTabEntity>()
    var originCates = ArrayList<GetVideoCategoryListReturnInfo>()
    var adapter = MyClassListAdapter()

    var keyWords  = ""
    // -1 means categories have not loaded yet, and getData returns early while it holds.
    var cateId = -1

    // Created on the first locked item and then reused; its callback is set again on each click,
    // so it checks the password of the item tapped last.
    private var inputPwdDialog : InputPwdDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_good_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.classRV.layoutManager = GridLayoutManager(requireActivity(), 2)
        this.view!!.classRV.adapter = adapter
        // Read once here, so every click compares against the user stored when the view was
        // created.
        val userId = PreferenceUtil.getUserInfo()?.user_id
        adapter.setOnItemClickCallback {
            // An item is locked when has_password is nonzero and the viewer is not its maker; a
            // null userId counts as not the maker.
            if (it.has_password != 0 && (userId == null || userId != it.maker_id)) {
                if (inputPwdDialog == null) {
                    inputPwdDialog = InputPwdDialog(requireActivity(), 2)
                }
                // On a match, the dialog closes and VideoActivity starts with the same extras as
                // the unlocked branch; otherwise only a toast is shown and the dialog stays open.
                inputPwdDialog?.setOnItemClickCallBack { pwd ->
                    if (pwd == it.password) {
                        inputPwdDialog?.dismiss()
                        startActivity(
                            Intent(
                                requireActivity(),
                                VideoActivity::class.java
                            ).putExtra("VideoId", it.video_id)
                                .putExtra("Cover", it.image_url)
                                .putExtra("VideoUrl", it.video_url)
                                .putExtra("Title", it.theme)
                        )
                    } else {
                        "密码错误".toast()
                    }
                }
                inputPwdDialog?.show(requireActivity())
            } else {
                startActivity(
                    Intent(
                        requireActivity(),
                        VideoActivity::class.java
                    ).putExtra("VideoId", it.video_id)
                        .putExtra("Cover", it.image_url)
                        .putExtra("VideoUrl", it.video_url)
                        .putExtra("Title", it.theme)
                )
            }

        }
        this.view!!.freshLayout.setRefreshHeader(ClassicsHeader(requireActivity()))
        this.view!!.freshLayout.setRefreshFooter(ClassicsFooter(requireActivity()))
        this.view!!.freshLayout.setOnRefreshListener {
            page = 0
            getData()
        }
        // page is advanced before the request, and getData steps it back if the request fails, so
        // the same page is retried next time.
        this.view!!.freshLayout.setOnLoadMoreListener {
            page++
            getData()
        }

        this.view!!.searchEV.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Each edit reloads from page 0 with the new keyword, so every keystroke sends a
            // request.
            override fun afterTextChanged(s: Editable?) {
                keyWords = s.toString()
                page = 0
                getData()
            }
        })
        // onResume's getData returns early while cateId is still -1, so the getData call in this
        // callback performs the first real load.
        LiveService.get.getVideoCategoryList().bindThreadAndLifeCycle(this).subscribe({
            if (it.isSuccess) {
                it.data?.let { list ->
                    originCates = list
                    cates.clear()
                    list.forEach {
                        val entity = TextTabEntity()
                        entity.id = it.id
                        entity.name = it.name
                        cates.add(entity)
                    }
                    // The first category becomes current, matching the tab bar's initial position
                    // 0.
                    cateId = list[0].id
                    this.view!!.tabLayout.setTabData(cates)
                    getData()
                }
            } else {
                it.errMsg.toast()
            }
        },{
            it.printStackTrace()
        })
        this.view!!.tabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Guards against positions beyond the loaded categories before indexing
                // originCates.
                if (position < originCates.size) {
                    cateId = originCates[position].id
                    page = 0
                    getData()
                }
            }

            // Reselecting the current tab also reloads page 0, acting as a refresh.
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
        // Reloads from the first page every time the fragment resumes, for example after returning
        // from VideoActivity.
        page = 0
        getData()
    }

    // Fetches one page for the current cateId, keywords and page, and updates both the adapter and
    // the refresh layout's header or footer state.
    fun getData() {
        if (cateId == -1) {
            return
        }
        LiveService.get.getVideoList(cateId, keyWords, page)
            .bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    if (page == 0) {
                        adapter.data = it.data
                        view!!.freshLayout.finishRefresh()
                        // A page shorter than 20 items is treated as the last page: 12 items
                        // disable load-more, while 20 items re-enable it.
                        if ((it.data?.size ?: 0) < 20) {
                            view!!.freshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            view!!.freshLayout.setNoMoreData(false)
                        }
                    } else {
                        it.data?.let {
                            // New items are added to the existing list, or to a new one if the
                            // adapter has none, and the list is assigned back to the adapter.
                            val list = adapter.data ?: ArrayList()
                            list.addAll(it)
                            adapter.data = list
                        }
                        if ((it.data?.size ?:0) < 20) {
                            view!!.freshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            view!!.freshLayout.finishLoadMore()
                        }
                    }
                } else {
                    it.errMsg.toast()
                    // On failure a load-more rolls page back by one and closes the footer, while a
                    // page-0 failure only closes the header.
                    if (page > 0) {
                        page--
                        view!!.freshLayout.finishLoadMore()
                    } else {
                        view!!.freshLayout.finishRefresh()
                    }
                }
            }, {
                it.printStackTrace()
                if (page > 0) {
                    page--
                    view!!.freshLayout.finishLoadMore()
                } else {
                    view!!.freshLayout.finishRefresh()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the password dialog if one was created.
        inputPwdDialog?.dismiss()
    }
}
