/*
 * Shows a paged, two-column grid of live rooms with two tabs: status 1 is the general list, which
 * can be searched, and status 2 is the followed list. The mutable fields page, currentStatus and
 * currentContent are shared by the tab, refresh, search and resume handlers, which all funnel into
 * loadData. resolveData then applies each response to the adapter and the refresh layout. Clicking
 * a room asks for runtime permissions, may prompt for a password, then fetches the room detail and
 * opens an activity chosen by the room's status.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brinonor.android.R
import com.brinonor.android.base.BaseFragment
import com.brinonor.android.bean.LiveListReturnInfo
import com.brinonor.android.global.LiveManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.network.Resp
import com.brinonor.android.view.adapter.LiveListAdapter
import com.brinonor.android.view.widget.InputPwdDialog

import kotlinx.android.synthetic.main.fragment_live.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveFragment : BaseFragment(), View.OnKeyListener {
    /**
     * Zero-based page index: a refresh resets it to 0 and a load-more increments it. Failed
     * load-mores step it back, so after pages 0 and 1 have loaded, a failing load-more goes 1→2→1
     * and the next attempt asks for page 2 again.
     */
    private var page: Int = 0
    /**
     * 1 selects the general room list and 2 the followed list; the two tab listeners set it, and
     * loadData and onResume read it.
     */
    private var currentStatus: Int = 1
    private var adapter: LiveListAdapter = LiveListAdapter()
    /**
     * Search text captured from searchEV on Enter; only the status-1 request sends it.
     */
    private var currentContent: String = ""
    /**
     * Created on the first password-protected click and then reused. Its callback is replaced on
     * every click, so it checks the password of the room tapped last.
     */
    var inputPwdDialog: InputPwdDialog? = null
    /**
     * Set only when entry has to wait; dismissed when the room-detail request finishes or the
     * fragment pauses.
     */
    var pd: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two columns, scrolling vertically, not reversed.
        liveRV.layoutManager =
            GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        // The fragment is the key listener, so pressing Enter in the search box runs onKey.
        searchEV.setOnKeyListener(this)

        // Entry needs all five permissions. The RxPermissions request emits true only when every
        // one is granted; otherwise a toast is shown and nothing opens.
        adapter.setOnItemClickCallback { info ->
            RxPermissions(this)
                .request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .bindThreadAndLifeCycle(this)
                .subscribe({ aBoolean ->
                    if (aBoolean) {
                        // If no user info or user_id is stored, the click does nothing, with no
                        // message.
                        PreferenceUtil.getUserInfo()?.user_id?.let { userId ->
                            if (userId != info.speaker_id) {
                                // Only a viewer who is not the room's speaker is asked for a
                                // password, and only when has_password is 1. The typed value is
                                // compared locally with info.password.
                                if (info.has_password == 1) {
                                    if (inputPwdDialog == null) {
                                        inputPwdDialog = context?.let { InputPwdDialog(it, 1) }
                                    }

                                    inputPwdDialog?.setOnItemClickCallBack { pwd ->
                                        if (pwd != info.password) {
                                            toast("密码错误")
                                        } else {
                                            goToLiveByStatus(info.status, info.room_id)
                                        }
                                    }
                                    // The dialog is shown only while the fragment is attached to
                                    // an activity.
                                    activity?.let { inputPwdDialog?.show(it) }
                                } else {
                                    goToLiveByStatus(info.status, info.room_id)
                                }
                            } else {
                                goToLiveByStatus(info.status, info.room_id)
                            }
                        }
                    } else {
                        toast("您拒绝了授权")
                    }
                }
                ) { throwable -> throwable.printStackTrace() }

        }
        // Tapping the speaker opens the user's own center when the speaker is the stored user;
        // otherwise it opens the speaker's detail page with the id under "SpeakerId".
        adapter.setOnSpeakerClickCallBack { info ->
            if (PreferenceUtil.getUserInfo()?.user_id == info.speaker_id) {
                startActivity(Intent(activity, SpeakerCenterActivity::class.java))
            } else {
                startActivity(
                    Intent(activity, SpeakerDetailActivity::class.java)
                        .putExtra("SpeakerId", info.speaker_id)
                )
            }
        }
        liveRV.adapter = adapter


        // Switching tabs sets the status, recolours both labels, reloads from page 0 and shows the
        // search bar only for the general list.
        normalTV.setOnClickListener {
            currentStatus = 1
            normalTV.setTextColor(ContextCompat.getColor(context!!, R.color.green))
            followTV.setTextColor(ContextCompat.getColor(context!!, R.color.text_grey))
            loadData(true)
            searchLayout.visibility = View.VISIBLE
        }

        // The followed-list request takes no search text, so the search bar is hidden on this tab.
        followTV.setOnClickListener {
            currentStatus = 2
            followTV.setTextColor(ContextCompat.getColor(context!!, R.color.green))
            normalTV.setTextColor(ContextCompat.getColor(context!!, R.color.text_grey))
            loadData(true)
            searchLayout.visibility = View.GONE
        }


        // Pulling down reloads page 0; pulling up loads the next page. Both go through loadData.
        freshLayout.setRefreshHeader(ClassicsHeader(activity))
        freshLayout.setRefreshFooter(ClassicsFooter(activity))
        freshLayout.setOnRefreshListener {
            loadData(true)
        }
        freshLayout.setOnLoadMoreListener {
            loadData(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes, the current tab's list reloads from page 0 and the label
        // colours are restored from currentStatus.
        loadData(true)
        if (currentStatus == 1) {
            normalTV.setTextColor(ContextCompat.getColor(context!!, R.color.green))
            followTV.setTextColor(ContextCompat.getColor(context!!, R.color.text_grey))
        } else {
            normalTV.setTextColor(ContextCompat.getColor(context!!, R.color.text_grey))
            followTV.setTextColor(ContextCompat.getColor(context!!, R.color.green))
        }
    }

    /**
     * Sets the page first, then issues the request for the current tab. Success goes to
     * resolveData; an error stops the spinner and, for a load-more, steps page back.
     */
    private fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            page = 0
        } else {
            page++
        }

        if (currentStatus == 1) {
            // Page size 20 must match the size-below-20 checks in resolveData that end paging.
            LiveService.get.getLiveRoomList(page, 20, currentContent)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // doFinally runs after success or error. It shows the empty-state text from
                    // whatever the adapter holds by then, using ?. on noDataTV because its view
                    // may already be gone.
                    if (adapter.data.isNullOrEmpty()) {
                        noDataTV?.visibility = View.VISIBLE
                    } else {
                        noDataTV?.visibility = View.GONE
                    }
                }
                .subscribe(
                    { liveListInfoBaseResponse -> resolveData(isRefresh, liveListInfoBaseResponse) }
                )
                { throwable ->
                    throwable.printStackTrace()
                    if (isRefresh) {
                        freshLayout.finishRefresh()
                    } else {
                        page--
                        freshLayout.finishLoadMore()
                    }
                }
        } else {
            // The followed list is requested only when a user id is stored, and its call passes no
            // page size or search text.
            PreferenceUtil.getUserInfo()?.user_id?.let { userId ->
                LiveService.get.getFollowLiveRoomList(
                    userId, page
                )
                    .bindThreadAndLifeCycle(this)
                    .doFinally {
                        if (adapter.data.isNullOrEmpty()) {
                            noDataTV?.visibility = View.VISIBLE
                        } else {
                            noDataTV?.visibility = View.GONE
                        }
                    }
                    .subscribe(
                        { liveListInfoBaseResponse -> resolveData(isRefresh, liveListInfoBaseResponse) }
                    )
                    { throwable ->
                        throwable.printStackTrace()
                        if (isRefresh) {
                            freshLayout.finishRefresh()
                        } else {
                            page--
                            freshLayout.finishLoadMore()
                        }
                    }
            }
        }
    }

    /**
     * Applies one page. For example, a refresh returning 12 rooms shows those 12 and marks no more
     * data, while 20 rooms re-enables load-more. A load-more returning 20 appends them and allows
     * another; returning 7 appends them and ends paging.
     */
    fun resolveData(isRefresh: Boolean, result: Resp<ArrayList<LiveListReturnInfo>>) {
        if (result.isSuccess) {
            if (isRefresh) {
                if (result.data.isNullOrEmpty()) {
                    // An empty refresh clears the grid, so the doFinally step then shows the
                    // empty-state text.
                    adapter.data = null
                    freshLayout.finishRefresh()
                } else {
                    adapter.data = result.data
                    freshLayout.finishRefresh()
                    if (result.data.size < 20) {
                        //数据全部加载完毕
                        freshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        // Needed because an earlier short page may have switched load-more off.
                        freshLayout.setNoMoreData(false)
                    }
                }
            } else {
                if (result.data.isNullOrEmpty()) {
                    freshLayout.finishLoadMoreWithNoMoreData()
                } else {
                    // New rows are added to the adapter's current list, which is then assigned
                    // back to the adapter.
                    val data = adapter.data
                    data?.addAll(result.data)
                    adapter.data = data
                    if (result.data.size < 20) {
                        freshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        freshLayout.finishLoadMore()
                    }
                }
            }
        } else {
            // A server-side failure is treated like a network error: the message is toasted and a
            // load-more's page step is undone.
            toast(result.errMsg)
            if (isRefresh) {
                freshLayout.finishRefresh()
            } else {
                page--
                freshLayout.finishLoadMore()
            }
        }
    }

    /**
     * When LiveManager.canEnter is true, the room opens at once. Otherwise a progress dialog is
     * shown on the main thread, the coroutine waits 1500 ms on IO, and then it loads the room
     * detail on main. The dialog is closed by that request's doFinally.
     */
    fun goToLiveByStatus(status: Int, roomId: Int) {
        if (LiveManager.canEnter) {
            getRoomDetailAndGo(status, roomId)
        } else {
            GlobalScope.launch(context = Dispatchers.IO) {
                withContext(context = Dispatchers.Main) {
                    pd?.setCancelable(false)
                    pd?.setCanceledOnTouchOutside(false)
                    pd = ProgressDialog.show(requireContext(), null, "正在前往直播间...")
                }
                delay(1500)
                withContext(context = Dispatchers.Main) { getRoomDetailAndGo(status, roomId) }
                cancel()
            }
        }
    }

    /**
     * Maps status to a screen: 1 opens LiveActivity, 2 opens PrepareLiveDetailActivity and 3 opens
     * RecordActivity, each with the detail under "RoomInfo". Any other status, a null data field
     * or a missing user id opens nothing.
     */
    fun getRoomDetailAndGo(status: Int, roomId: Int) {
        PreferenceUtil.getUserInfo()?.user_id?.let {
            LiveService.get.getLiveRoomDetail(it, roomId)
                .bindThreadAndLifeCycle(this)
                .doFinally {
                    // Runs whether the request succeeds or fails, so the waiting dialog from
                    // goToLiveByStatus always closes once the request ends.
                    pd?.dismiss()
                }
                .subscribe({ resp ->
                    if (resp.isSuccess) {
                        resp.data?.let { liveRoomReturnInfo ->
                            when (status) {
                                1 -> startActivity(
                                    Intent(activity, LiveActivity::class.java)
                                        .putExtra("RoomInfo", liveRoomReturnInfo)
                                )
                                2 -> startActivity(
                                    Intent(activity, PrepareLiveDetailActivity::class.java)
                                        .putExtra("RoomInfo", liveRoomReturnInfo)
                                )
                                3 -> startActivity(
                                    Intent(activity, RecordActivity::class.java)
                                        .putExtra("RoomInfo", liveRoomReturnInfo)
                                )
                            }
                        }
                    } else {
                        toast(resp.errMsg)
                    }
                }) { it.printStackTrace() }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes both dialogs so neither stays on screen while the fragment is paused.
        inputPwdDialog?.dismiss()
        pd?.dismiss()
    }

    /**
     * Only an Enter key-down is handled. It stores the search text, reloads page 0 of the current
     * tab and consumes the event; key-ups and other keys return false. On the followed tab the
     * text is stored, but that request does not use it.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (KeyEvent.KEYCODE_ENTER == keyCode) {//判断是否是ENTER键
            if (event!!.action == KeyEvent.ACTION_DOWN) {//判断是否时按下动作
                currentContent = searchEV.text.toString()
                loadData(true)
                return true;
            }
        }
        return false
    }
}
