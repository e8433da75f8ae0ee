/*
 * Plays one video chosen by intent extras and shows a paged, deletable comment list, comment and
 * like counts, and a like toggle below it. onCreate reads the extras, sets up the player, the
 * load-more footer, the comment adapter and both dialogs, then fetches page 0, and onResume
 * fetches the counts. The shared page field drives loadData: posting or deleting a comment resets
 * it to 0 and reloads, load-more increments it, and a failed fetch decrements it. loadCount
 * rebinds the like button after each successful response, and that button calls
 * changeVideoLikeByType and then loadCount. onPause releases all players, and onBackPressed lets
 * the player handle Back first.
 */
package com.brinonor.android.view

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.jaeger.library.StatusBarUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.ClassVideoLikeReq
import com.brinonor.android.bean.DeleteCommentReq
import com.brinonor.android.bean.VideoCommentReq
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.LiveService
import com.brinonor.android.view.adapter.VideoCommentAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import com.brinonor.android.view.widget.VideoCommentDialog

import java.util.ArrayList

class VideoActivity : BaseActivity() {
    var videoCommentDialog: VideoCommentDialog? = null
    /**
     * -1 is the default when the intent has no "VideoId" extra, and it is sent unchanged with
     * every request.
     */
    var videoId = -1
    var videoCommentAdapter = VideoCommentAdapter()
    /**
     * Zero-based page index for getVideoCommentList: 0 replaces the shown list, and higher values
     * append to it.
     */
    var page = 0
    var confirmDialog: ConfirmDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        StatusBarUtil.setColor(this, Color.BLACK, 0)
        StatusBarUtil.setDarkMode(this)

        // Any of these extras may be null. They are passed to setTitle, setUp and Glide as they
        // are.
        val url = intent.getStringExtra("VideoUrl")
        val name = intent.getStringExtra("Title")
        val cover = intent.getStringExtra("Cover")
        videoId = intent.getIntExtra("VideoId", -1)

        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }

        // Pull-to-refresh is turned off, so only the footer's load-more gesture fetches further
        // pages.
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setRefreshFooter(ClassicsFooter(this))
        findViewById<RecyclerView>(R.id.commentRV).layoutManager = LinearLayoutManager(this)
        videoCommentAdapter.setOnItemClickCallback {
            // A new confirmation is built only when none is showing, so repeated taps on comments
            // don't stack dialogs.
            if (confirmDialog == null || confirmDialog?.isShowing == false) {
                confirmDialog = ConfirmDialog(this, "您确认要删除该评论？")
                confirmDialog?.setOnItemClickCallBack {
                    // If no user is stored, confirming does nothing and no request is sent.
                    val userId = PreferenceUtil.getUserInfo()?.user_id
                    if (userId != null) {
                        LiveService.get.deleteComment(DeleteCommentReq(userId, it.id))
                            .bindThreadAndLifeCycle(this)
                            .subscribe({
                                if (it.isSuccess) {
                                    toast("删除成功")
                                    // Going back to page 0 makes loadData replace the list instead
                                    // of appending, so the deleted row disappears. loadCount then
                                    // updates the comment total.
                                    page = 0
                                    loadData()
                                    loadCount()
                                } else {
                                    toast(it.errMsg)
                                }
                            }, {
                                it.printStackTrace()
                            })
                    }
                }
                confirmDialog?.show(this)
            }
        }
        findViewById<RecyclerView>(R.id.commentRV).adapter = videoCommentAdapter
        // The page is incremented before the fetch. loadData steps it back on failure, so the same
        // page is requested again next time.
        findViewById<SmartRefreshLayout>(R.id.freshLayout).setOnLoadMoreListener {
            page++
            loadData()
        }
        findViewById<TopActionBar>(R.id.topBar).setTitle(name)
        findViewById<JzvdStd>(R.id.player).setUp(url, "")
        GlideApp.with(this).load(cover).into(findViewById<JzvdStd>(R.id.player).posterImageView)

        findViewById<ConstraintLayout>(R.id.commentLayout).setOnClickListener {
            // Checking isAdded keeps the fragment dialog from being shown a second time while it
            // is still attached.
            if (videoCommentDialog == null || videoCommentDialog?.isAdded == false) {
                videoCommentDialog = VideoCommentDialog()
                videoCommentDialog?.setOnItemClickCallBack {
                    val userId = PreferenceUtil.getUserInfo()?.user_id
                    if (userId != null) {
                        // it is the comment text that the dialog passes to its callback.
                        LiveService.get.videoComment(VideoCommentReq(userId, videoId, it))
                            .bindThreadAndLifeCycle(this)
                            .subscribe({
                                if (it.isSuccess) {
                                    toast("评论成功")
                                    loadCount()
                                    page = 0
                                    loadData()
                                } else {
                                    toast(it.errMsg)
                                }
                            }, {
                                it.printStackTrace()
                            })
                    }
                }
                videoCommentDialog?.show(this.supportFragmentManager, "VIDEO_COMMENT")
            }
        }

        // Counts are not fetched here, because onResume runs after onCreate and calls loadCount.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        loadCount()
    }

    private fun loadData() {
        LiveService.get.getVideoCommentList(videoId, page)
            .bindThreadAndLifeCycle(this)
            .subscribe({
                if (it.isSuccess) {
                    val newData = it.data
                    // On page 0 the adapter's data is replaced and the empty-state label is
                    // toggled. A first page of fewer than 20 items, for example 7, marks the end
                    // so load-more stops.
                    if (page == 0) {
                        if (newData.isNullOrEmpty()) {
                            videoCommentAdapter.setData(newData)
                            findViewById<TextView>(R.id.noMessageTV).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.noMessageTV).visibility = View.GONE
                            videoCommentAdapter.setData(newData)
                            if (newData.size < 20) {
                                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                            }
                        }
                    } else {
                        // Later pages are appended to the adapter's current list. With 20 shown
                        // and 20 new, the adapter holds 40 and load-more stays on, while 13 new
                        // items end paging.
                        val list = videoCommentAdapter.getData() ?: ArrayList()
                        if (newData != null) {
                            list.addAll(newData)
                        }
                        videoCommentAdapter.setData(list)
                        if (newData?.size ?: 0 < 20) {
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMoreWithNoMoreData()
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                        }
                    }
                } else {
                    // On an error response the counter steps back, for example from 3 to 2, so the
                    // next load-more asks for page 3 again.
                    toast(it.errMsg)
                    page--
                    findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
                }
            }, {
                // A transport error gets the same rollback as an error response, but without a
                // toast.
                it.printStackTrace()
                page--
                findViewById<SmartRefreshLayout>(R.id.freshLayout).finishLoadMore()
            })
    }

    /**
     * likeType goes straight into ClassVideoLikeReq: 1 adds a like and 2 removes it. A successful
     * response triggers loadCount so the icon and number match the server.
     */
    private fun changeVideoLikeByType(likeType: Int) {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        if (userId != null) {
            LiveService.get.videoLike(ClassVideoLikeReq(userId, videoId, likeType))
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        loadCount()
                    } else {
                        toast(it.errMsg)
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }

    /**
     * Fetches the comment and like totals for the stored user and this video. It does nothing when
     * no user is stored.
     */
    private fun loadCount() {
        val userId = PreferenceUtil.getUserInfo()?.user_id

        if (userId != null) {
            LiveService.get.getVideoCommentAndLikeCount(userId, videoId)
                .bindThreadAndLifeCycle(this)
                .subscribe({
                    if (it.isSuccess) {
                        it.data?.let { data ->
                            findViewById<TextView>(R.id.commentNum).text = "(${data.comment_count})"
                            findViewById<TextView>(R.id.favoriteNum).text = data.like_count.toString()
                            // is_like equal to 1 selects the icon, and that selected state decides
                            // which like type the next click sends.
                            findViewById<ImageView>(R.id.iconFavorite).isSelected = data.is_like == 1
                            // The click listener is set again after every successful load,
                            // replacing the previous one.
                            findViewById<LinearLayout>(R.id.favoriteLayout).setOnClickListener {
                                // Like type 2 removes an existing like, 1 adds one
                                if (findViewById<ImageView>(R.id.iconFavorite).isSelected) {
                                    changeVideoLikeByType(2)
                                } else {
                                    changeVideoLikeByType(1)
                                }
                                // This refresh is started alongside the like request. After a
                                // successful like response, changeVideoLikeByType calls loadCount
                                // again.
                                loadCount()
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

    override fun onPause() {
        super.onPause()
        // Sets the player's global fullscreen and normal orientations, then releases every player
        // so playback stops when the activity leaves the foreground.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Jzvd.releaseAllVideos()
    }

    override fun onBackPressed() {
        // Jzvd.backPress returning true means the player handled Back, for example by leaving
        // fullscreen, so the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any dialog the activity still holds so it does not outlive the activity.
        videoCommentDialog?.dismiss()
        confirmDialog?.dismiss()
    }
}
