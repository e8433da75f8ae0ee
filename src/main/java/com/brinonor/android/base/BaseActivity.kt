/*
 * Base for the app's screens. On create it applies a white status bar with dark text, locks
 * portrait and pans the window when the soft keyboard opens. It also subscribes to RxBus so that
 * an ExitEvent can close the screen, and the subscription is bound to the activity's lifecycle.
 */
package com.brinonor.android.base

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.jaeger.library.StatusBarUtil
import com.brinonor.android.global.ExitEvent
import com.brinonor.android.global.RxBus
import com.brinonor.android.global.bindThreadAndLifeCycle

/**
 *description:基类，控制屏幕方向、键盘弹出
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Full name of the runtime class, so each subclass is matched by its own class name.
     */
    private val me: String by lazy{
        javaClass.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置状态栏白色用黑色字
        StatusBarUtil.setLightMode(this)
        //状态栏颜色
        StatusBarUtil.setColor(this, Color.WHITE, 0)

        //设置竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        //键盘遮挡问题
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // 收到退出事件时关闭全部页面或指定页面
        RxBus.toObservable()
            .bindThreadAndLifeCycle(this)
            .subscribe ({
                if (it is ExitEvent) {
                    // A null target closes every subscribed screen; otherwise only screens whose
                    // class name equals the target's exactly, so subclasses of the target stay
                    // open.
                    if (it.activity == null){
                        finish()
                    }else if (it.activity.name == me){
                        finish()
                    }
                }
            },{
                // Errors on the bus are only printed.
                it.printStackTrace()
            })
    }




}
