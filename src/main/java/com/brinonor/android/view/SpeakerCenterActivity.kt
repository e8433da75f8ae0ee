/*
 * Shows a speaker's home screen: a profile header and a two-column, paged grid of their live
 * rooms, loaded from LiveService for the user stored in PreferenceUtil. onResume resets `page` to
 * 0 and reloads. The footer's load-more increments `page` and appends the next page, and a failed
 * request rolls the counter back. Tapping an item requests permissions, then fetches the room
 * detail and opens the screen for its status. Deleting an item asks for confirmation, fetches the
 * room detail to get its sid, deletes the room and reloads from page 0.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.jaeger.library.StatusBarUtil
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.DeleteRoomReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.SpeakerCenterLiveListAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import kotlinx.android.synthetic.main.activity_speaker_center.*

class SpeakerCenterActivity : BaseActivity() {
    // Zero-based page index sent to getSpeakerHome. onResume and a successful delete reset it to
    // 0, load-more increments it, and a failed request decrements it so the same page is asked for
    // again.
    var page = 0
    // Holds the list accumulated across pages: loadData replaces its data on page 0 and appends to
    // it for later pages.
    var liveListAdapter = SpeakerCenterLiveListAdapter()
    // Kept so that a delete tap while the dialog is still showing does not open a second dialog.
    private var confirmDialog: ConfirmDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_center)
        StatusBarUtil.setColor(this, Color.parseColor("#d8d8d8"), 0)
        val top = findViewById<TopActionBar>(R.id.topBar)
        top.setOnLeftClickCallBack { finish() }
        // Two columns, scrolling vertically.
        liveRV.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        // RxPermissions emits a single boolean here, true only when every requested permission is
        // granted, so the room is opened only if all five are allowed.
        liveListAdapter.setOnItemClickCallback { info ->
            RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it) {
                            getRoomDetailAndGo(info.room_id)
                        } else {
                            toast("您拒绝了授权")
                        }
                    }, { e ->
                        e.printStackTrace()
                    })
        }
        // A new dialog is built for each delete so its callback captures the room that was tapped.
        liveListAdapter.setOnDeleteCallback { liveInfo ->
            if (confirmDialog?.isShowing != true) {
                confirmDialog = ConfirmDialog(this, "您确认要删除该录播？")
                confirmDialog?.setOnItemClickCallBack {
                    // With no stored user id, confirming does nothing.
                    PreferenceUtil.getUserInfo()?.user_id?.let { userId ->
                        LiveService.get.getLiveRoomDetail(userId, liveInfo.room_id).bindThreadAndLifeCycle(this).subscribe({ resp ->
                            if (resp.isSuccess) {
                                resp.data?.let { roomInfo ->
                                    // The sid is only sent when the room has one
                                    var sid: String? = null
                                    // isNullOrEmpty sends an empty sid as null too, not as an
                                    // empty string.
                                    if (!roomInfo.sid.isNullOrEmpty()) {
                                        sid = roomInfo.sid
                                    }
                                    LiveService.get.deleteRoom(DeleteRoomReq(
                                            user_id = userId,
                                            room_id = liveInfo.room_id,
                                            sid = sid
                                    )).bindThreadAndLifeCycle(this).subscribe({ resp ->
                                        if (resp.isSuccess) {
                                            toast("删除成功")
                                            // Restarting at page 0 makes loadData replace the
                                            // adapter list instead of appending to it, so the
                                            // deleted room drops out.
                                            page = 0
                                            loadData()
                                        } else {
                                            toast(resp.errMsg)
                                        }
                                    }, { e -> e.printStackTrace() })
                                }
                            }
                        }, { e -> e.printStackTrace() })
                    }
                }
                confirmDialog?.show(this)
            }
        }
        liveRV.adapter = liveListAdapter
        startLiveTV.setOnClickListener { startActivity(Intent(this, StartLiveActivity::class.java)) }
        prepareLiveTV.setOnClickListener {
            startActivity(Intent(this, PrepareStartLiveActivity::class.java))
        }
        // Pull-to-refresh is off, so the list reloads only from onResume, after a delete, or
        // through the load-more footer.
        freshLayout.setEnableRefresh(false)
        freshLayout.setOnLoadMoreListener {
            page++
            loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so it doubles as the first load, and it refreshes
        // the list when returning from any screen opened here.
        page = 0
        loadData()
    }

    // Fetches the page held in `page`, passing the stored user_id as both ids. Nothing is
    // requested when no user is stored.
    private fun loadData() {
        PreferenceUtil.getUserInfo()?.let { userInfo ->
            LiveService.get.getSpeakerHome(userInfo.user_id, userInfo.user_id, page)
                    .bindThreadAndLifeCycle(this)
                    .doFinally {
                        // doFinally runs after both success and error, so the empty label matches
                        // whatever the adapter holds once the response is handled.
                        if (liveListAdapter.data.isNullOrEmpty()) {
                            noDataTV?.visibility = View.VISIBLE
                        } else {
                            noDataTV?.visibility = View.GONE
                        }
                    }
                    .subscribe({ resp ->
                        if (resp.isSuccess) {
                            val data = resp.data
                            if (data != null) {
                                val list = data.list
                                GlideApp.with(this).load(data.avatar_url).into(speakerAvatarIV)
                                speakerNameTV.text = data.nickname
                                fansNum.text = "粉丝 ${data.follow_count}"
                                // Appended pages settle the load-more footer; a page-0 reload
                                // clears its no-more-data state.
                                if (page == 0) {
                                    liveListAdapter.setData(list)
                                    freshLayout.setNoMoreData(false)
                                } else {
                                    // If the adapter has no list yet, the appended page is
                                    // dropped.
                                    liveListAdapter.data?.let {
                                        it.addAll(list)
                                        liveListAdapter.setData(it)
                                    }
                                    // A page shorter than 20 items is taken as the last one. For
                                    // example, 12 items ends load-more, while 20 items leaves it
                                    // enabled.
                                    if (list.size < 20) {
                                        freshLayout.finishLoadMoreWithNoMoreData()
                                    } else {
                                        freshLayout.finishLoadMore()
                                    }
                                }
                            } else {
                                // A successful response with no data body stops further load-more.
                                freshLayout.finishLoadMoreWithNoMoreData()
                            }


                        } else {
                            toast(resp.errMsg)
                            // Undoes the load-more increment so the next attempt asks for the same
                            // page. The footer is released without being marked as finished.
                            page--
                            freshLayout.finishLoadMore()
                        }
                    }, { e ->
                        e.printStackTrace()
                        page--
                        freshLayout.finishLoadMore()
                    })
        }
    }

    private fun getRoomDetailAndGo(roomId: Int) {
        // Without a stored user id, tapping an item only triggers the permission request.
        PreferenceUtil.getUserInfo()?.user_id?.let { userId ->
            LiveService.get.getLiveRoomDetail(userId, roomId).bindThreadAndLifeCycle(this).subscribe({ resp ->
                if (resp.isSuccess) {
                    resp.data?.let { data ->
                        // Open the screen that matches the room status
                        when (data.status) {
                            // Each screen receives the room detail as the "RoomInfo" extra. A
                            // status other than 1, 2 or 3 opens nothing.
                            1 -> {
                                startActivity(Intent(this, LiveActivity::class.java).putExtra("RoomInfo", data))
                            }
                            2 -> {
                                startActivity(Intent(this, PrepareLiveDetailActivity::class.java).putExtra("RoomInfo", data))
                            }
                            3 -> {
                                startActivity(Intent(this, RecordActivity::class.java).putExtra("RoomInfo", data))
                            }
                        }
                    }
                } else {
                    toast(resp.errMsg)
                }
            }, { e -> e.printStackTrace() })
        }
    }
}
