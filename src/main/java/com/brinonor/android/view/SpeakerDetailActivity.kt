/*
 * Shows one speaker's profile with a paged two-column grid of their live rooms, lets the user
 * follow or unfollow them, and opens a tapped room. onCreate reads the speaker id, wires the
 * adapter and the load-more footer, then calls loadData for page 0. Each later page is requested
 * by raising page before loadData, and a failed request lowers it again. A tap asks for runtime
 * permissions, may ask for a password through InputPwdDialog, and then getRoomDetailAndGo fetches
 * the room and picks the next screen by its status. loadData sets isFollow and fanCount from the
 * server, and followSpeaker changes them locally after each successful toggle.
 */
package com.brinonor.android.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaeger.library.StatusBarUtil
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.FollowSpeakerReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.SpeakerCenterLiveListAdapter
import com.brinonor.android.view.widget.InputPwdDialog

import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_speaker_detail.*

class SpeakerDetailActivity : BaseActivity() {
    // Stays -1 when the intent has no "SpeakerId" extra, and is sent to the server unchanged in
    // that case.
    var speakerId: Int = -1
    // Zero-based page index that always points at the page most recently asked for, so a failed
    // request can be retried at the same index.
    var page: Int = 0
    // 1 means followed; every other value is treated as not followed.
    var isFollow: Int = 0
    // Taken from the server on each page load, then moved by one after each successful follow or
    // unfollow instead of being fetched again.
    var fanCount: Int = 0
    var liveListAdapter: SpeakerCenterLiveListAdapter = SpeakerCenterLiveListAdapter()
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_detail)
        backIV.setOnClickListener { finish() }
        StatusBarUtil.setColor(this, Color.parseColor("#d8d8d8"), 0)
        speakerId = intent.getIntExtra("SpeakerId", -1)
        liveRV.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        freshLayout.setRefreshFooter(ClassicsFooter(this))
        liveListAdapter.setOnItemClickCallback { info ->
            val rxPermissions = RxPermissions(this)
            rxPermissions.request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).bindThreadAndLifeCycle(this).subscribe({
                // RxPermissions emits true here only when all five permissions are granted;
                // denying any one of them shows the refusal toast.
                if (it) {
                    val userId = PreferenceUtil.getUserInfo()?.user_id
                    // With no stored user the tap does nothing and shows no message.
                    if (userId != null) {
                        // The speaker's own rooms and any room whose has_password is not 1 open
                        // directly, so has_password 0 skips the dialog.
                        if (userId == info.speaker_id || info.has_password != 1) {
                            getRoomDetailAndGo(info.room_id)
                        } else {
                            // The dialog is built once and reused, but its callback is replaced on
                            // every tap, so it always checks against the room tapped last.
                            if (inputPwdDialog == null)
                                inputPwdDialog = InputPwdDialog(this, 1)
                            inputPwdDialog?.setOnItemClickCallBack { password ->
                                if (password == info.password)
                                    getRoomDetailAndGo(info.room_id)
                                else
                                    toast("密码错误")
                                // Closed after both a match and a mismatch, so a wrong password
                                // needs another tap to retry.
                                inputPwdDialog?.dismiss()
                            }
                            inputPwdDialog?.show(this)
                        }
                    }
                } else {
                    toast("您拒绝了授权")
                }
            }, { it.printStackTrace() })
        }
        liveRV.adapter = liveListAdapter
        // Pull-to-refresh is off, so the list only grows through load-more.
        freshLayout.setEnableRefresh(false)
        freshLayout.setOnLoadMoreListener {
            page++
            loadData()
        }
        loadData()
    }

    // Kept as a field so onDestroy can close it.
    var inputPwdDialog: InputPwdDialog? = null
    private fun loadData() {
        val user = PreferenceUtil.getUserInfo()
        if (user != null) {
            // With no stored user no request is made, so neither the empty-state label nor the
            // footer changes.
            LiveService.get.getSpeakerHome(user.user_id, speakerId, page).bindThreadAndLifeCycle(this)
                    .doFinally {
                        // A null adapter list counts as empty.
                        val sizeNum = liveListAdapter.data?.size ?: 0
                        if (sizeNum == 0) {
                            noDataTV?.visibility = View.VISIBLE
                        } else {
                            noDataTV?.visibility = View.GONE
                        }

                    }
                    .subscribe({
                        if (it.isSuccess) {
                            val data = it.data
                            if (data != null) {
                                val liveRoomList = data.list

                                isFollow = data.is_follow
                                if (isFollow == 1)
                                    followStatusTV.text = "已关注"
                                else
                                    followStatusTV.text = "未关注"
                                // Set again on every page load; the click reads isFollow when it
                                // happens, so it uses the state left by the last toggle.
                                followStatusTV.setOnClickListener {
                                    if (isFollow == 1) {
                                        followSpeaker(false)
                                    } else {
                                        followSpeaker(true)
                                    }
                                }
                                GlideApp.with(this)
                                        .load(data.avatar_url)
                                        .into(speakerAvatarIV)
                                speakerNameTV.text = data.nickname
                                fanCount = data.follow_count
                                fansNum.text = "粉丝 ${data.follow_count}"
                                // Pages are added to the existing list, so page 1 follows page 0;
                                // only the first load assigns the server list directly.
                                val originData = liveListAdapter.data
                                if (originData == null) {
                                    liveListAdapter.data = liveRoomList
                                } else {
                                    originData.addAll(liveRoomList)
                                    liveListAdapter.data = originData
                                }
                                // Pages are taken to hold 20 rooms: 12 rooms ends paging, while
                                // exactly 20 keeps load-more on, and an empty next page then ends
                                // it.
                                if (liveRoomList.size < 20) freshLayout.finishLoadMoreWithNoMoreData() else freshLayout.finishLoadMore()
                            } else {
                                // A success with no data ends paging and leaves page unchanged.
                                freshLayout.finishLoadMoreWithNoMoreData()
                            }
                        } else {
                            toast(it.errMsg)
                            // Moves back so the next load-more asks for the same page again.
                            page--
                            freshLayout.finishLoadMore()
                        }

                    }, {
                        it.printStackTrace()
                        page--
                        freshLayout.finishLoadMore()
                    })
        }
    }

    private fun followSpeaker(isFollow: Boolean) {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        // The request carries the action as the string "follow" or "unfollow".
        val followStatus = if (isFollow) "follow" else "unfollow"
        if (userId != null) {
            LiveService.get.followSpeaker(FollowSpeakerReq(userId, speakerId, followStatus))
                    .bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it.isSuccess) {
                            // The parameter isFollow hides the field here, so this.isFollow is the
                            // field and the bare name is the requested action.
                            this.isFollow = if (isFollow) 1 else 0
                            if (this.isFollow == 1) {
                                followStatusTV.text = "已关注"
                                // Following 10 shown fans turns the label into 11 without asking
                                // the server.
                                fanCount += 1
                                fansNum.text = "粉丝 $fanCount"
                                toast("关注成功")
                            } else {
                                followStatusTV.text = "未关注"
                                fanCount -= 1
                                fansNum.text = "粉丝 $fanCount"
                                toast("取关成功")
                            }
                        } else {
                            toast(it.errMsg)
                        }
                    }, {
                        it.printStackTrace()
                    })
        }
    }

    private fun getRoomDetailAndGo(roomId: Int) {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        if (userId != null) {
            LiveService.get.getLiveRoomDetail(userId, roomId).bindThreadAndLifeCycle(this)
                    .subscribe({
                        if (it.isSuccess) {
                            val roomInfo = it.data
                            if (roomInfo != null) {
                                // Any status other than 1, 2 or 3 opens nothing and shows no
                                // message.
                                when (roomInfo.status) {
                                    1 -> {   //直播中
                                        // The whole room object travels under the "RoomInfo"
                                        // extra, so the next screen needs no second request.
                                        startActivity(Intent(this, LiveActivity::class.java).putExtra("RoomInfo", roomInfo))
                                    }
                                    2 -> {  //预告
                                        startActivity(Intent(this, PrepareLiveDetailActivity::class.java).putExtra("RoomInfo", roomInfo))
                                    }
                                    3 -> {   //录播
                                        startActivity(Intent(this, RecordActivity::class.java).putExtra("RoomInfo", roomInfo))
                                    }
                                }
                            }
                        } else {
                            toast(it.errMsg)
                        }
                    }, {
                        it.printStackTrace()
                    })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the password dialog so its window does not outlive the activity.
        inputPwdDialog?.dismiss()
    }
}
