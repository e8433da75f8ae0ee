/*
 * Runs one live-room screen for either the speaker or a viewer. The choice comes from comparing
 * the stored user id with the speaker_id in the RoomInfo extra. The speaker joins the RTC channel
 * as broadcaster, from the camera or by looping a local video file through the media player kit.
 * The speaker also pushes a transcoded RTMP stream whose layout is one full-canvas user or two
 * side-by-side users. Viewers join as audience and watch the pulled RTMP stream in a Jzvd player
 * until they become a co-host. Chat and the co-host handshake travel as RTM channel messages whose
 * type string picks the step, and base-class stream callbacks update the shared secondLiveId,
 * isBusy and isLiveTogether state before the speaker's client re-applies the push layout.
 */
package com.brinonor.android.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.jaeger.library.StatusBarUtil
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.brinonor.android.GlideApp
import com.brinonor.android.R
import com.brinonor.android.base.BaseLiveActivity
import com.brinonor.android.bean.AcquireReq
import com.brinonor.android.bean.ClientRequest
import com.brinonor.android.bean.FollowSpeakerReq
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.GetLiveRoomShareUrlReturnInfo
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.global.JZMediaIjk
import com.brinonor.android.global.LiveManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.global.toast
import com.brinonor.android.network.AgoraService
import com.brinonor.android.network.LiveService
import com.brinonor.android.network.Resp
import com.brinonor.android.view.adapter.LiveMsgAdapter
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.LiveProductDialog
import io.agora.RtcChannelPublishHelper
import io.agora.mediaplayer.AgoraMediaPlayerKit
import io.agora.mediaplayer.Constants
import io.agora.mediaplayer.MediaPlayerObserver
import io.agora.rtc.Constants as RtcConstants
import io.agora.rtc.live.LiveTranscoding
import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.bean.user.Watcher
import io.agora.sdk.manager.RtcManager
import io.agora.sdk.manager.RtmManager
import io.agora.sdk.mediator.VideoMediator
import io.agora.utils.LogUtil
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_live.*
import java.util.ArrayList

/**
 * Also serves as the chat field's key listener, so ENTER sends a message, and as the share
 * callback target for shareRoom.
 */
class LiveActivity : BaseLiveActivity(), View.OnKeyListener, UMShareListener {

    /**
     * Plays the local video file for the speaker when VideoPath is given; it stays null otherwise,
     * so every use goes through safe calls.
     */
    private var agoraMediaPlayerKit: AgoraMediaPlayerKit? = null
    /**
     * Non-null only when the speaker starts from a local file; it switches onCreate to the media
     * player path and makes onJoinChannelSuccess attach the player to RTC.
     */
    private var videoPath: String? = null
    var confirmDialog: ConfirmDialog? = null
    var liveUrl: String? = null
    /**
     * Starts from the room's watch_count and grows by one on this client's own join and on each
     * member join; nothing here decrements it.
     */
    private var memberCount = 0


    /**
     * True while this viewer is a co-host; set when an allow message names this user, cleared when
     * the link ends or the other side goes offline.
     */
    var isLiveTogether = false

    /**
     * Created once by initTranscoding and then reused; each layout method replaces its users list
     * before handing it to RtcManager.
     */
    private var mLiveTranscoding: LiveTranscoding? = null

    /**
     * Speaker-side switch for incoming co-host requests; it starts false, so requests are answered
     * with a rejection until the speaker taps openConnectTV.
     */
    private var allowConnect = false
    private var liveMsgAdapter = LiveMsgAdapter()
    private val rtcChannelPublishHelper = RtcChannelPublishHelper.getInstance()
    /**
     * Stays -1 until room info arrives; stream uids are compared against it to tell the speaker's
     * stream from a co-host's.
     */
    private var speaker_id = -1
    /**
     * The RTMP push address added in startLive, kept so onDestroy removes the same address.
     */
    private var url: String? = null
    private var isFollow = 0
    /**
     * Guards the media-player path so the channel is joined only on the first PLAYING state, not
     * again each time the loop restarts playback.
     */
    private var isFirst = true
    /**
     * Copied from play_type: 2 means landscape and enables the full-screen toggle in initLand; any
     * other value is handled as portrait.
     */
    private var orientation: Int? = 1
    /**
     * True when the stored user is the room's speaker; it decides every speaker/viewer branch and
     * the role code in getLocal.
     */
    private var role: Boolean = false
    /**
     * User id from the latest request message, echoed back as content in the reply so only that
     * viewer acts on it.
     */
    private var requestConnectId: Int = -1
    /**
     * Uid of the current co-host, or -1 when there is none; it chooses between the one-user and
     * two-user push layouts.
     */
    private var secondLiveId = -1
    /**
     * Copied from source_type; 2 selects a different third argument to setupRemoteVideo when a
     * viewer starts co-hosting.
     */
    private var sourceType: Int = 1
    /**
     * Set while a co-host is linked to the speaker; cleared by the end message or when the speaker
     * goes offline.
     */
    var isBusy = false
    private var liveProductDialog: LiveProductDialog? = null
    /**
     * Reads the VideoPath and RoomInfo extras and logs in to RTM. Only when room info is present
     * does it set the room ratio, choose the speaker or viewer branch, and wire follow, mall and
     * chat. The exit, end-live, share-URL and send-button wiring run either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        StatusBarUtil.setDarkMode(this)
        StatusBarUtil.setColor(this, Color.parseColor("#313131"), 0)
        videoPath = intent.getStringExtra("VideoPath")
        val info = intent.getParcelableExtra<GetLiveRoomDetailReturnInfo>("RoomInfo")
        msgRV.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        msgRV.adapter = liveMsgAdapter
        // RTM login is requested before room info is read, so it happens even when RoomInfo is
        // missing.
        rtmLogin()
        if (info != null) {
            sourceType = info.source_type ?: 1
            memberCount = info.watch_count
            liveThemeTV.text = "${memberCount}人观看"
            // 修改为服务器返回的 竖屏1 横屏2
            orientation = info.play_type
            // Cloning the current constraints means applying the set below changes only the ratio
            // of liveRootLayout.
            val set = ConstraintSet().apply {
                clone(mainLayout)
            }
            // Pull address for viewers, built from room_id with the same roomid_ suffix as the
            // push address in startLive.
            liveUrl = "rtmp://live-rtmp.streaming.example/yshlive/roomid_${info?.room_id}"
            logE("liveUrl $liveUrl")
            val channel = info.channel_id
            val userInfo = PreferenceUtil.getUserInfo()
            val uid = userInfo?.user_id
            speaker_id = info?.speaker_id ?: -1
            // Compares the stored user id with speaker_id.
            role = uid == info?.speaker_id

            // Any play_type other than 2, including null, takes the portrait path: the speaker
            // gets the normal RTC config and an empty ratio clears the root's ratio. Play_type 2
            // gets the landscape config and a 4:3 root.
            if (info?.play_type != 2) {
                if (role) {
                    RtcManager.instance()
                        .setNormalConfig()
                }
                set.setDimensionRatio(R.id.liveRootLayout, "")
            } else {
                if (role) {
                    RtcManager.instance()
                        .setLandConfig()
                }
                set.setDimensionRatio(R.id.liveRootLayout, "4:3")
            }
            set.applyTo(mainLayout)
            // Cleared before either branch attaches video to it.
            liveContainer.removeAllViews()
            if (role) {
                //主播逻辑
                watcherCloseGroup.visibility = View.GONE
                finishLiveTV.visibility = View.VISIBLE
                speakerShareIV.visibility = View.VISIBLE
                followTV.visibility = View.GONE

                //如果视频文件路径不为空，本地发布
                if (null != videoPath) {
                    //先展示出自己并加入直播间
                    VideoMediator.setupLocalVideo(liveContainer, uid!!)
                    RtcManager.instance().sdk.enableVideo()
                    RtcManager.instance().sdk.enableLocalVideo(true)
                    localVideoContainer.visibility = View.VISIBLE
                    liveContainer.visibility = View.GONE
                    // With a file path the speaker's preview is the player output in
                    // localVideoContainer, and the join waits for the observer below instead of
                    // happening here.
                    agoraMediaPlayerKit = AgoraMediaPlayerKit(this)
                    agoraMediaPlayerKit?.registerPlayerObserver(object : MediaPlayerObserver {
                        override fun onPositionChanged(position: Long) {
                        }

                        override fun onMetaData(type: Constants.MediaPlayerMetadataType?, data: ByteArray?) {
                        }

                        override fun onPlayerEvent(eventCode: Constants.MediaPlayerEvent) {
                            //播放事件回调，预留
                            LogUtil.i("agoraMediaPlayerKit onEvent:$eventCode")
                        }

                        override fun onPlayerStateChanged(
                            state: Constants.MediaPlayerState,
                            error: Constants.MediaPlayerError
                        ) {
                            LogUtil.i("agoraMediaPlayerKit onPlayerStateChanged:$state $error")
                            // After open(), OPEN_COMPLETED starts play(); the first PLAYING joins
                            // the channel and starts the push; PLAYBACK_COMPLETED seeks to 0 so
                            // the file loops.
                            when (state) {
                                Constants.MediaPlayerState.PLAYER_STATE_PLAYING -> {
                                    //播放成功
                                    if (isFirst) {
                                        //表示初次播放完成，此时加入直播间
                                        initStrategy(channel, liveContainer, role)
                                        startLive(channel, info)
                                        // Cleared after joining so the PLAYING states that follow
                                        // each loop neither join again nor add the push URL again.
                                        isFirst = false
                                    }

                                }
                                Constants.MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED -> {
                                    //打开成功
                                    agoraMediaPlayerKit?.play()

                                }
                                Constants.MediaPlayerState.PLAYER_STATE_PLAYBACK_COMPLETED -> {
                                    // Seeking back to the start keeps the published stream running
                                    // after the file ends.
                                    agoraMediaPlayerKit?.seek(0)
                                }
                                else -> {

                                }
                            }
                        }

                    })
                    agoraMediaPlayerKit?.registerVideoFrameObserver(VideoLogObserver)
                    agoraMediaPlayerKit?.registerAudioFrameObserver(AudioNoopObserver)
                    agoraMediaPlayerKit?.setView(localVideoContainer)
                    agoraMediaPlayerKit?.setRenderMode(2)
                    // Opening starts the state sequence handled by the observer; nothing is joined
                    // until that sequence reaches PLAYING.
                    agoraMediaPlayerKit?.open(videoPath, 0)
                } else {

                    //正常开播主播加入直播间
                    VideoMediator.setupLocalVideo(liveContainer, uid!!)
                    // The co-host switch is offered only in landscape rooms.
                    if (info?.play_type != 2) {
                        openConnectTV.visibility = View.GONE
                    } else {
                        openConnectTV.visibility = View.VISIBLE
                    }
                    openConnectTV.setOnClickListener {
                        // Toggles allowConnect, and the label names what the next tap will do.
                        // After the first tap, allowConnect is true and the label reads 禁止连麦.
                        allowConnect = if (allowConnect) {
                            openConnectTV.setText("允许连麦")
                            false
                        } else {
                            openConnectTV.setText("禁止连麦")
                            true
                        }
                    }
                    cameraChange?.visibility = View.VISIBLE
                    cameraChange?.setOnClickListener(CameraSwitchClickListener)
                    liveContainer.visibility = View.VISIBLE
                    localVideoContainer.visibility = View.GONE
                    // The camera speaker joins at once, unlike the file path, which waits for
                    // playback to start.
                    initStrategy(channel, liveContainer, role)
                    startLive(channel, info)
                }
            } else {
                //观众逻辑
                localVideoContainer.visibility = View.GONE
                liveContainer.visibility = View.VISIBLE
                // Viewers join and switch to the audience role right after, so they publish
                // nothing until a co-host request is allowed.
                initStrategy(channel, liveContainer, role)
                RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_AUDIENCE)
                watcherCloseGroup.visibility = View.VISIBLE
                finishLiveTV.visibility = View.GONE
                speakerShareIV.visibility = View.GONE
                // The follow button is made visible only when is_follow is 0; otherwise its
                // visibility is left as the layout defines it.
                if (info?.is_follow == 0) {
                    followTV.visibility = View.VISIBLE
                }
                // The co-host request button appears only in landscape rooms.
                if (info?.play_type != 2) {
                    liveTogether?.visibility = View.GONE
                } else {
                    liveTogether?.visibility = View.VISIBLE
                }
                liveTogether?.setOnClickListener(TogetherButtonClickListener(this, uid, userInfo))
            }
            if (info?.has_product != 1) {
                mallIcon.visibility = View.GONE
            } else {
                mallIcon.visibility = View.VISIBLE
                mallIcon.setOnClickListener {
                    // A new dialog is built when none exists or the previous one is not currently
                    // added, so a dialog that is still attached is shown again instead of
                    // duplicated.
                    if (liveProductDialog == null || liveProductDialog?.isAdded() == false) {
                        liveProductDialog = LiveProductDialog(info?.products)
                    }
                    liveProductDialog?.show(supportFragmentManager, "LiveProduct")
                }
            }

            GlideApp.with(this).load(info?.avatar_url).into(avatarIV)
            speakerNameTV.text = info?.nickname
            isFollow = info?.is_follow ?: 0
            followTV.setOnClickListener {
                // Without a speaker id the tap does nothing.
                val speakerId = info?.speaker_id ?: return@setOnClickListener
                followSpeaker(speakerId)
            }
            chatEV.setOnKeyListener(this)
        }
        liveCloseIV.setOnClickListener(ExitButtonClickListener(this))
        finishLiveTV.setOnClickListener(LiveRoomEndClickListener(this, info))
        // The share URL is requested only when room_id is known; the result goes to
        // LiveShareConsumer and failures to ShareRoomErrorConsumer.
        info?.room_id?.let {
            LiveService.get.getLiveRoomShareUrl(it)
                    .bindThreadAndLifeCycle(this)
                    .subscribe(LiveShareConsumer(this), ShareRoomErrorConsumer)
        }
        // Whitespace-only input is ignored. Otherwise the message is sent over RTM, passed to
        // onChannelMsgReceived so the sender sees it in the list, and the field is cleared. It
        // carries no type, which marks it as chat.
        sendBtn?.setOnClickListener {
            val chatMsg = chatEV.text.toString()
            if (chatMsg.trim().isNotEmpty()) {
                val msg = ChannelMsg().apply {
                    val userInfo = PreferenceUtil.getUserInfo()
                    this.userId = userInfo?.user_id ?: -1
                    this.nickName = userInfo?.nickname
                    this.content = chatMsg
                }
                RtmManager.instance().sendMessage(msg.toJsonString())
                onChannelMsgReceived(msg)
                chatEV.text = null
            }
        }
    }

    /**
     * Shows playerLayout and plays the pulled stream through the IJK media class; display type 2
     * set here is reset to 0 in onDestroy.
     */
    fun loadLive(liveUrl: String?) {
        playerLayout.visibility = View.VISIBLE
        livePlayer.setUp(liveUrl, "", Jzvd.SCREEN_NORMAL, JZMediaIjk::class.java)
        Jzvd.setVideoImageDisplayType(2)
        livePlayer.startVideo()
    }

    /**
     * Bitrate and the 30 fps frame rate are set only when the object is first created, so later
     * calls change only the canvas. For example, a portrait setup followed by a landscape one
     * keeps 2760 and moves from 720x960 to 960x720.
     */
    private fun initTranscoding(width: Int, height: Int, videoBitrate: Int) {
        if (mLiveTranscoding == null) {
            mLiveTranscoding = LiveTranscoding()
            mLiveTranscoding!!.videoBitrate = videoBitrate
            mLiveTranscoding!!.videoFramerate = 30
        }
        mLiveTranscoding!!.width = width
        mLiveTranscoding!!.height = height
    }

    /**
     * Runs after requestedOrientation has already been flipped, so the branch reflects the new
     * orientation. Portrait restores the full icon, leaves full-screen mode and uses wider percent
     * widths, such as 0.65 for playerLayout. Landscape enters full-screen mode with narrower ones,
     * such as 0.3.
     */
    private fun changePositionByOrderTypeLayout(userId: Int) {
        val set = ConstraintSet().apply {
            clone(mainLayout)
        }
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            fullScreenIcon.setImageResource(R.drawable.icon_full)
            // 缩小播放页面宽和高
            set.constrainPercentWidth(R.id.speakerNameLayout, 0.5f)

            set.constrainPercentWidth(R.id.followTV, 0.19f)
            set.constrainPercentWidth(R.id.finishLiveTV, 0.19f)
            set.constrainPercentWidth(R.id.speakerShareIV, 0.19f)
            set.constrainPercentWidth(R.id.mallIcon, 0.1f)
            set.constrainPercentWidth(R.id.playerLayout, 0.65f)

            set.constrainPercentWidth(R.id.liveContainer, 0.7f)
            set.setDimensionRatio(R.id.liveContainer, "7:5")


            set.constrainPercentWidth(R.id.iconBackHome, 0.14f)
            // Portrait keeps liveRootLayout at 4:3, while landscape clears the ratio so its size
            // comes only from its other constraints.
            set.setDimensionRatio(R.id.liveRootLayout, "4:3")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            fullScreenIcon.setImageResource(R.drawable.icon_cancel_full)
            // 放大播放页面宽和高
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            set.constrainPercentWidth(R.id.speakerNameLayout, 0.26f)

            set.constrainPercentWidth(R.id.followTV, 0.1f)
            set.constrainPercentWidth(R.id.finishLiveTV, 0.1f)
            set.constrainPercentWidth(R.id.speakerShareIV, 0.1f)
            set.constrainPercentWidth(R.id.mallIcon, 0.06f)
            set.constrainPercentWidth(R.id.playerLayout, 0.3f)

            set.constrainPercentWidth(R.id.liveContainer, 0.3f)
            set.setDimensionRatio(R.id.liveContainer, "6:4")

            set.constrainPercentWidth(R.id.iconBackHome, 0.08f)
            set.setDimensionRatio(R.id.liveRootLayout, "")
        }
        set.applyTo(mainLayout)

        //只有主播端改变合流布局
        PreferenceUtil.getUserInfo()?.let {
            // Only the speaker's client sets the push layout: two users while a co-host is linked,
            // the single landscape layout otherwise.
            if (it.user_id == speaker_id) {
                if (secondLiveId != -1) {
                    setTwoLandPublishLayoutConfig(secondLiveId)
                } else {
                    setOneLandPublishLayoutConfig()
                }
            }
        }
    }

    /**
     * A joining stream is either the speaker's or a co-host's. For the speaker's, the speaker's
     * own client hides the pull player and viewers start the RTMP stream. For a co-host's, the
     * speaker splits the push layout and renders the co-host in secondLiveContainer, the co-host's
     * own client does the same, other viewers keep the player, and the shared state records the
     * link.
     */
    override fun onScreenShareJoined(uid: Int) {
        super.onScreenShareJoined(uid)
        if (uid == speaker_id) {
            initLand()
            // liveContainer is disabled while the speaker streams; onScreenShareOffline re-enables
            // it when the speaker leaves.
            liveContainer.isEnabled = false
            backHomGroup.visibility = View.GONE
            val userInfo = PreferenceUtil.getUserInfo()
            if (userInfo?.user_id == speaker_id) {
                playerLayout.visibility = View.GONE
            } else {
                playerLayout.visibility = View.VISIBLE
                loadLive(liveUrl)
            }
        } else {
            //一个人开播另一个人连麦
            val userInfo = PreferenceUtil.getUserInfo()
            if (userInfo?.user_id == speaker_id) {
                // The speaker keeps the left 480 columns of the canvas and the co-host gets the
                // right 480.
                setTwoLandPublishLayoutConfig(uid)
                playerLayout.visibility = View.GONE
                val renderView = RtcManager.instance().createRendererView(this)
                liveContainer.visibility = View.VISIBLE
                secondLiveContainer?.visibility = View.VISIBLE
                secondLiveContainer?.removeAllViews()
                secondLiveContainer?.addView(renderView, -1, -1)
                secondLiveContainer?.let {
                    VideoMediator.setupRemoteVideo(it, uid, 1)
                }
            } else {
                playerLayout.visibility = View.VISIBLE
            }
            // Runs for every client after the branch above, so on the co-host's own client it
            // overrides playerLayout back to hidden.
            PreferenceUtil.getUserInfo()?.let {
                if (it.user_id == uid) {
                    playerLayout.visibility = View.GONE
                    val renderView = RtcManager.instance().createRendererView(this)
                    liveContainer.visibility = View.VISIBLE
                    secondLiveContainer?.visibility = View.VISIBLE
                    secondLiveContainer?.removeAllViews()
                    secondLiveContainer?.addView(renderView, -1, -1)
                    secondLiveContainer?.let {
                        VideoMediator.setupRemoteVideo(it, uid, 1)
                    }
                }
            }
            // Recorded for every client, so later orientation changes on the speaker's side keep
            // the two-user layout.
            isBusy = true
            secondLiveId = uid
            liveContainer?.isEnabled = false
            backHomGroup?.visibility = View.GONE

        }
    }

    /**
     * When a co-host leaves, the second view and secondLiveId are cleared, and if this client was
     * that co-host it returns to the audience role. When the speaker leaves, the views are
     * cleared, the room controls return, and a tap on liveContainer closes the screen. In both
     * cases the speaker's client falls back to the single landscape push layout.
     */
    override fun onScreenShareOffline(uid: Int) {
        super.onScreenShareOffline(uid)
        logE("onScreenShareOffline $uid")
        // 如果不是主播，那么是连麦的人离开
        if (uid != speaker_id) {
            secondLiveId = -1
            secondLiveContainer?.visibility = View.GONE
            secondLiveContainer?.removeAllViews()
            if (isLiveTogether) {
                liveTogether?.text = "申请连麦"
                RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_AUDIENCE)
                isLiveTogether = false
                fullBtn.visibility = View.VISIBLE
            }
        } else {
            isBusy = false
            liveContainer.removeAllViews()
            playerLayout.visibility = View.GONE
            backHomGroup.visibility = View.VISIBLE
            liveContainer.isEnabled = true
            secondLiveContainer?.visibility = View.GONE
            if (isLiveTogether) {
                liveTogether?.text = "申请连麦"
                RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_AUDIENCE)
                isLiveTogether = false
            }
            secondLiveContainer?.removeAllViews()
            liveContainer.setOnClickListener {
                finish()
            }
        }
        PreferenceUtil.getUserInfo()?.let {
            if (it.user_id == speaker_id) {
                setOneLandPublishLayoutConfig()
            }
        }
    }

    /**
     * Role code 1 marks the speaker and 2 a viewer; the result is null when no user is stored.
     */
    override fun getLocal(): Watcher? {
        val userInfo = PreferenceUtil.getUserInfo()
        return if (null != userInfo) {
            Watcher(userInfo.user_id, userInfo.nickname, if (role) 1 else 2)
        } else {
            null
        }
    }


    /**
     * Skipped when no user id is stored. On success the follow button becomes INVISIBLE, keeping
     * its space in the layout; on failure the server's errMsg is shown.
     */
    private fun followSpeaker(speakerId: Int) {
        PreferenceUtil.getUserInfo()?.user_id?.let {
            FollowSpeakerReq(it, speakerId, "follow")
                    .let {
                        LiveService.get.followSpeaker(it)
                                .bindThreadAndLifeCycle(this)
                                .subscribe(object : Consumer<Resp<NoThingReturnInfo>> {
                                    override fun accept(t: Resp<NoThingReturnInfo>) {
                                        if (t.isSuccess()) {
                                            followTV.visibility = View.INVISIBLE
                                        } else {
                                            t.errMsg.toast()
                                        }
                                    }

                                }, FollowSpeakerErrorHandler
                                )
                    }
        }
    }

    /**
     * Sends on ENTER's ACTION_DOWN only, the same way as the send button. It returns true to
     * consume the key only when a message was sent, so empty input lets the key through. For
     * ENTER, event must be non-null.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val chatMsg = chatEV.text.toString()
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if (chatMsg.trim().isNotEmpty()) {
                    val msg = ChannelMsg().apply {
                        val userInfo = PreferenceUtil.getUserInfo()
                        this.userId = userInfo?.user_id ?: -1
                        this.nickName = userInfo?.nickname
                        this.content = chatMsg
                    }
                    RtmManager.instance().sendMessage(msg.toJsonString())
                    onChannelMsgReceived(msg)
                    chatEV.text = null
                    return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Handles chat and co-host control messages from RTM as well as local echoes. An empty type
     * means chat, shown only when both content and nickName are non-empty. Any other type is one
     * step of the co-host handshake, and unlisted types are ignored.
     */
    override fun onChannelMsgReceived(msg: ChannelMsg?) {
        if (null == msg) return
        logE(msg)
        if (msg.type.isNullOrEmpty()) {
            if (msg.content.isNullOrEmpty() || msg.nickName.isNullOrEmpty()) return
            val adapterData = liveMsgAdapter.getData()
            // When the adapter has no list yet, a new one is created; otherwise the existing list
            // is appended to and handed back. Either way the view scrolls to the last index, so a
            // third message scrolls to position 2.
            if (adapterData.isNullOrEmpty()) {
                val newData = ArrayList<ChannelMsg>()
                newData.add(msg)
                liveMsgAdapter.setData(newData)
                msgRV.scrollToPosition(newData.size - 1)
            } else {
                adapterData.add(msg)
                liveMsgAdapter.setData(adapterData)
                msgRV.scrollToPosition(adapterData.size - 1)
            }
        } else {
            val uid = PreferenceUtil.getUserInfo()?.user_id
            // Dialogs follow the requested orientation, not the device's sensed one.
            val roomOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
            when (msg.type) {
                "结束连麦" -> {
                    // Every receiving client clears the link state. The co-host also drops back to
                    // audience, removes its views and returns to the pulled stream. Remote audio
                    // and video are then muted on each receiver and stay muted until an allow
                    // message unmutes them.
                    isBusy = false
                    secondLiveId = -1
                    if (isLiveTogether) {
                        secondLiveContainer?.visibility = View.GONE
                        secondLiveContainer?.removeAllViews()
                        liveTogether?.text = "申请连麦"
                        RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_AUDIENCE)
                        isLiveTogether = false
                        liveContainer.removeAllViews()
                        liveContainer.visibility = View.GONE
                        loadLive(liveUrl)
                    }
                    //结束连麦，丢弃主播第二直播源
                    RtcManager.instance().sdk.muteAllRemoteAudioStreams(true)
                    RtcManager.instance().sdk.muteAllRemoteVideoStreams(true)
                    finishLiveTogether?.visibility = View.GONE
                    "连麦已结束".toast()
                }
                "申请连麦" -> {
                    //主播得到这个消息
                    if (speaker_id != uid) return
                    // Only the speaker reaches this line; the requester's id is kept for the
                    // reply.
                    requestConnectId = msg.userId
                    // With requests switched off, the speaker replies at once with a rejection
                    // whose content is the requester's id, and no dialog is shown.
                    if (!allowConnect) {
                        ChannelMsg().apply {
                            this.userId = uid ?: -1
                            this.nickName = PreferenceUtil.getUserInfo()?.nickname
                            this.content = requestConnectId.toString()
                            this.type = "拒绝连麦"
                            RtmManager.instance().sendMessage(toJsonString())
                        }
                        return
                    }
                    // Only one request dialog is shown at a time; a request arriving meanwhile
                    // gets no reply from this branch.
                    if (confirmDialog?.isShowing == true) return
                    confirmDialog = ConfirmDialog(this, "${msg.nickName}申请连麦，是否同意？", roomOrientation, "拒绝", "同意")
                    // Reply addressed to the requester through content, with no type set here; it
                    // is handed to both dialog actions.
                    val followMsg = ChannelMsg().apply {
                        this.userId = uid ?: -1
                        this.nickName = PreferenceUtil.getUserInfo()?.nickname
                        this.content = requestConnectId.toString()
                    }
                    confirmDialog?.setOnCancelClickCallBack(RejectLinkAction(followMsg, this))
                    confirmDialog?.setOnItemClickCallBack(AllowLinkAction(followMsg, uid, PreferenceUtil.getUserInfo(), this))
                    confirmDialog?.show(this)
                }
                "拒绝连麦" -> {
                    //观众得到这个消息
                    if (msg.content.toInt() != uid) return
                    // Only the viewer whose id parses from content gets here; content must be an
                    // integer string, and a null uid never matches.
                    confirmDialog = ConfirmDialog(this, "主播拒绝了你的连麦", roomOrientation)
                    confirmDialog?.setOnCancelClickCallBack {
                        confirmDialog?.dismiss()
                    }
                    confirmDialog?.setOnItemClickCallBack {
                        confirmDialog?.dismiss()
                    }
                    confirmDialog?.show(this)
                }
                "允许连麦" -> {
                    //观众得到这个消息
                    if (msg.content.toInt() != uid) return
                    "主播同意和你连麦".toast()
                    // Starting as co-host unmutes remote streams, puts the speaker's video in
                    // layout_share_video and switches to broadcaster. It then puts this viewer's
                    // own camera in secondLiveContainer and hides and releases the pulled player,
                    // so only the RTC streams play.
                    RtcManager.instance().sdk.muteAllRemoteAudioStreams(false)
                    RtcManager.instance().sdk.muteAllRemoteVideoStreams(false)
                    liveTogether?.text = "取消连麦"
                    isLiveTogether = true
                    // The renderer view is created once and reused on later links.
                    if (surface_share_video == null) {
                        surface_share_video = RtcManager.instance().createRendererView(this)
                    }
                    layout_share_video?.removeAllViews()
                    layout_share_video?.addView(surface_share_video, -1, -1)
                    // Source type 2 passes 2 to setupRemoteVideo and every other value passes 1.
                    if (sourceType == 2) {
                        VideoMediator.setupRemoteVideo(layout_share_video, speaker_id, 2)
                    } else {
                        VideoMediator.setupRemoteVideo(layout_share_video, speaker_id, 1)
                    }


                    RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_BROADCASTER)
                    //播放本地视屏流
                    VideoMediator.setupLocalVideo(secondLiveContainer, uid)

                    liveContainer.visibility = View.VISIBLE
                    secondLiveContainer?.visibility = View.VISIBLE
                    playerLayout.visibility = View.GONE
                    JzvdStd.releaseAllVideos()
                }
            }
        }

    }

    override fun onMemberJoined() {
        // Adds one viewer to the count shown in liveThemeTV.
        memberCount++
        liveThemeTV.text = "${memberCount}人观看"
    }

    /**
     * Counts this client's own join, and when the joined uid is the speaker's it sets up the
     * landscape controls and hides the pulled player. For a file-based speaker this is where the
     * media player is attached to the RTC engine and its video and audio are published, with
     * adjustPublishSignalVolume(100, 100).
     */
    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        super.onJoinChannelSuccess(channel, uid, elapsed)
        memberCount++
        liveThemeTV.text = "${memberCount}人观看"
        if (uid == speaker_id) {
            initLand()
            playerLayout.visibility = View.GONE
        }

        if (null != videoPath && uid == speaker_id) {
            //将MediaKit attach到 rtc engine 上
            rtcChannelPublishHelper.attachPlayerToRtc(
                agoraMediaPlayerKit,
                RtcManager.instance().sdk
            )
            rtcChannelPublishHelper.publishVideo()
            rtcChannelPublishHelper.publishAudio()
            rtcChannelPublishHelper.adjustPublishSignalVolume(100, 100)
        }
    }

    override fun onStart(platform: SHARE_MEDIA?) {
    }

    override fun onResult(platform: SHARE_MEDIA?) {
    }

    /**
     * onStart and onResult do nothing; only cancel and error give feedback.
     */
    override fun onCancel(platform: SHARE_MEDIA?) {
        "分享取消".toast()
    }

    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
        throwable?.printStackTrace()
        "分享失败".toast()
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, elapsed: Int) {
    }

    /**
     * Back is passed only to Jzvd; when it does not take the press, nothing else happens because
     * super is not called, so leaving goes through liveCloseIV or finishLiveTV.
     */
    override fun onBackPressed() {
        if (Jzvd.backPress()) {
            return
        }
    }

    /**
     * Tears down in order: stop and destroy the file player, unpublish and detach it from RTC, and
     * release the helper. Then it dismisses the dialogs, removes the push URL added in startLive,
     * resets the Jzvd display type set by loadLive, releases players and leaves through
     * LiveManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        agoraMediaPlayerKit?.stop()
        //释放资源
        agoraMediaPlayerKit?.destroy()
        rtcChannelPublishHelper.unpublishAudio()
        rtcChannelPublishHelper.unpublishVideo()
        rtcChannelPublishHelper.detachPlayerFromRtc()
        rtcChannelPublishHelper.release()

        liveProductDialog?.dismiss()
        confirmDialog?.dismiss()
        localVideoContainer.visibility = View.GONE
        RtcManager.instance().removePublishStreamUrl(url)
        Jzvd.setVideoImageDisplayType(0)
        Jzvd.releaseAllVideos()
        LiveManager.leave()
    }

    /**
     * Logs in only when a user id is stored, passing this activity to RtmLoginCallback.
     */
    fun rtmLogin() {
        val userId = PreferenceUtil.getUserInfo()?.user_id
        val callback = RtmLoginCallback(this)
        if (null != userId) {
            RtmManager.instance().login(null, userId, callback)
        }
    }

    /**
     * Makes this client the broadcaster, sets the single-user push layout from play_type and adds
     * the RTMP push URL. For has_record 1, a recording resource is acquired only when the resource
     * id or sid is missing from default SharedPreferences. The keys are built from speaker and
     * room, so speaker 5 in room 12 reads 5_12_resource_id and 5_12_realSid.
     * StartLiveAcquireConsumer gets the preferences to continue.
     */
    private fun startLive(channel: String?, info: GetLiveRoomDetailReturnInfo?) {
        RtcManager.instance().setClientRole(RtcConstants.CLIENT_ROLE_BROADCASTER)
        if (info?.play_type != 2) {
            setOneVerticalPublishLayoutConfig()
        } else {
            setOneLandPublishLayoutConfig()
        }
        url = "rtmp://publish.streaming.example/yshlive/roomid_${info?.room_id}"
        logE(url)
        RtcManager.instance().addPublishStreamUrl(url)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        //需要录制时，主播需要云录制流
        if (info?.has_record == 1) {
            val resourceId = defaultSharedPreferences.getString("${info?.speaker_id}_${info?.room_id}_resource_id", null)
            val sid = defaultSharedPreferences.getString("${info?.speaker_id}_${info?.room_id}_realSid", null)

            if (null == resourceId || null == sid) {
                // The acquired resource is requested with a 72-hour expiry.
                val clientRequest = ClientRequest(resourceExpiredHour = 72)
                val acquireReq = AcquireReq(clientRequest, info.channel_id, "11111111")
                AgoraService.get.acquire(acquireReq = acquireReq).bindThreadAndLifeCycle(this)
                        .subscribe(StartLiveAcquireConsumer(this, info, defaultSharedPreferences), StartRecordErrorConsumer)
            }
        }
    }

    private fun setOneVerticalPublishLayoutConfig() {
        //单主播推流, 竖屏模式
        initTranscoding(720, 960, 2760)
        // The speaker fills the 720x960 portrait canvas from (0,0).
        val data = LiveTranscoding.TranscodingUser().apply {
            this.uid = speaker_id
            this.x = 0
            this.audioChannel = 0
            this.y = 0
            this.width = 720
            this.height = 960
        }

        mLiveTranscoding?.users = arrayListOf(data)
        RtcManager.instance().setLiveTranscoding(mLiveTranscoding)
    }

    fun setOneLandPublishLayoutConfig() {
        //单主播推流，横屏模式
        initTranscoding(960, 720, 2760)
        // The speaker fills the 960x720 landscape canvas from (0,0).
        val data = LiveTranscoding.TranscodingUser().apply {
            this.uid = speaker_id
            this.x = 0
            this.audioChannel = 0
            this.y = 0
            this.width = 960
            this.height = 720
        }

        mLiveTranscoding?.users = arrayListOf(data)
        RtcManager.instance().setLiveTranscoding(mLiveTranscoding)
    }

    /**
     * Builds a web share from the room's URL, title and image, with an empty description, and asks
     * for write-storage permission. Only when permission is granted does it open the share panel
     * limited to the two WEIXIN targets. Results return through this activity's UMShareListener
     * methods.
     */
    @SuppressLint("CheckResult")
    fun shareRoom(data: GetLiveRoomShareUrlReturnInfo) {
        val web = UMWeb(data.share_url)
        web.title = (data.name)//标题
        val image = UMImage(this, data.image_url)
        web.setThumb(image) //缩略图
        web.description = ("") //描述
        RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .bindThreadAndLifeCycle(this)
                .subscribe(Consumer {
                    if (it) {
                        ShareAction(this)
                                .withMedia(web)
                                .setDisplayList(
                                        SHARE_MEDIA.WEIXIN,
                                        SHARE_MEDIA.WEIXIN_CIRCLE
                                )
                                .setCallback(this)
                                .open()
                    } else {
                        "您拒绝了授权".toast()
                    }
                }, PrintErrorHandler)

    }

    /**
     * Only landscape rooms, orientation 2, get the full-screen toggle; other rooms hide fullBtn.
     * Each tap flips requestedOrientation and rebuilds the layout; any value other than portrait,
     * including an unspecified start, switches to portrait.
     */
    private fun initLand() {
        if (orientation != 2) {
            fullBtn.visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.fullScreenIV).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        changePositionByOrderTypeLayout(speaker_id)

                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        changePositionByOrderTypeLayout(speaker_id)
                    }
                }
            })
        }
    }

    /**
     * Splits a 960x720 canvas into two 480x720 halves, with the speaker at x 0 and the co-host at
     * x 480. It does not call initTranscoding, so it relies on an earlier layout call having
     * created mLiveTranscoding and set its canvas to 960x720.
     */
    private fun setTwoLandPublishLayoutConfig(uid: Int) {
        //两个用户连麦后，横屏进入到两个用户显示都在同一界面,需要合流
        val data = LiveTranscoding.TranscodingUser().apply {
            this.uid = speaker_id
            this.x = 0
            this.y = 0
            this.width = 480
            this.height = 720
            this.audioChannel = 0
        }
        val data2 = LiveTranscoding.TranscodingUser().apply {
            this.uid = uid
            this.x = 480
            this.y = 0
            this.width = 480
            this.height = 720
            this.audioChannel = 0
        }
        mLiveTranscoding?.users = arrayListOf(data, data2)
        RtcManager.instance().setLiveTranscoding(mLiveTranscoding)
    }
}
