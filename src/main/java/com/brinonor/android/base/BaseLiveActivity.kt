/*
 * Base for live screens built on the room SDK. A subclass supplies the local user through getLocal
 * and calls initStrategy with a channel id, a video container and a role flag. initStrategy builds
 * a LiveRoomContext over an RtmChannelStrategy, registers this activity as its event listener and
 * joins the channel. Most callbacks only log, and onDestroy releases the context.
 */
package com.brinonor.android.base

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.brinonor.android.global.logE

import io.agora.sdk.bean.msg.ChannelMsg
import io.agora.sdk.bean.user.Speaker
import io.agora.sdk.bean.user.Watcher
import io.agora.sdk.strategy.RtmChannelStrategy
import io.agora.sdk.strategy.context.LiveRoomContext
import io.agora.sdk.strategy.context.RoomContext
import io.agora.sdk.strategy.context.RoomEventListener

abstract class BaseLiveActivity: BaseActivity(), RoomEventListener {

    /**
     * Stays null until initStrategy runs, and onDestroy skips the release while it is null.
     */
    var roomContext : RoomContext? = null
    protected var layout_share_video : FrameLayout? = null
    protected var surface_share_video: SurfaceView? = null

    /**
     * The container is kept in layout_share_video; the role flag goes to LiveRoomContext, and the
     * join is started with a null argument.
     */
    protected fun initStrategy(channelId: String, container: FrameLayout, role: Boolean){
        this.layout_share_video = container
        val strategy = RtmChannelStrategy(channelId, getLocal())
        roomContext = LiveRoomContext(this, strategy, role)
        roomContext?.setRoomEventListener(this)
        roomContext?.joinChannel(null)
    }

    /**
     * The view must have a parent, since casting a null parent to ViewGroup throws.
     */
    protected open fun removeFromParent(view: View) {
        (view.getParent() as ViewGroup).removeView(view)
    }

    // 用户信息
    abstract fun getLocal():Watcher?

    // 开始和下课事件
    override fun onClassStateChanged(isStart: Boolean) {
        logE("onClassStateChanged $isStart")
    }

    //网路质量
    override fun onNetworkQualityChanged(quality: Int) {
        logE("onNetworkQualityChanged $quality")
    }


    override fun onSpeakerInit(speaker: Speaker?) {
        logE("onSpeakerInit $speaker")
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, elapsed: Int) {
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
    }

    override fun onScreenShareJoined(uid: Int) {
        logE("onScreenShareJoined $uid")
    }

    override fun onChannelMsgReceived(msg: ChannelMsg?) {
        logE("onChannelMsgReceived $msg")
    }

    override fun onScreenShareOffline(uid: Int) {
        logE("onScreenShareOffline $uid")
    }

    override fun onStreamPublished(url: String?, error: Int) {
        // Logs the stream url and the error code joined by a run of dashes.
        logE("$url-------------------$error")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room context is released after the base teardown, which also ends the RxBus
        // subscription set up in BaseActivity.
        roomContext?.release()
    }
}
