/*
 * Runs the launch screen: it goes full screen, asks for runtime permissions, then fetches system
 * parameters and, after a one-second delay, opens either the guide or the main screen and closes
 * itself. Control passes from onCreate to the permission request, then to getSysParamAndGO, then
 * to a timer that routes to the next screen. Both the result and error callbacks of the permission
 * request call getSysParamAndGO. PreferenceUtil is the shared store for the fetched parameters and
 * the first-launch flag. rtmLogin signs in to RTM with the stored user id.
 */
package com.brinonor.android.view

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.tbruyelle.rxpermissions2.RxPermissions
import com.brinonor.android.BuildConfig
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import com.brinonor.android.global.toast
import com.brinonor.android.network.MiscService
import io.agora.base.Callback
import io.agora.sdk.manager.RtmManager
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //去掉状态栏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        //系统权限处理
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // 9.0
            // Asks for all seven permissions in one request; RxPermissions emits a single Boolean
            // that is true only when every one is granted.
            RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE).bindThreadAndLifeCycle(this).subscribe({
                // A refusal only shows a toast, and startup still goes on to the parameter fetch.
                if (!it) {
                    toast("您拒绝了授权")
                }
                //系统参数
                getSysParamAndGO()
            }, {
                // An error in the permission flow is printed and startup continues as if the
                // request had finished.
                it.printStackTrace()
                getSysParamAndGO()
            })
        } else { //低版本
            RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE).bindThreadAndLifeCycle(this).subscribe({
                if (!it) {
                    toast("您拒绝了授权")
                }
                //系统参数
                getSysParamAndGO()
            }, {
                it.printStackTrace()
                getSysParamAndGO()
            })
        }
    }

    private fun getSysParamAndGO() {
        // The "normal" flavor sends "test" as the mode, and any other flavor sends "yyb".
        val MODE = if (BuildConfig.FLAVOR == "normal") "test" else "yyb"
        MiscService.get.getSysParam(MODE, "1.8").bindThreadAndLifeCycle(this).subscribe({
            // Only a successful response overwrites the stored parameters; a failure shows the
            // server message and leaves any earlier values in place.
            if (it.isSuccess) {
                PreferenceUtil.setSysParam(it.data)
            } else {
                toast(it.errMsg)
            }
            //延时1秒后跳转
            Observable.timer(1000L, TimeUnit.MILLISECONDS).bindThreadAndLifeCycle(this).subscribe({
                // A null flag counts as a first launch. On a fresh install the flag is null, so
                // the guide opens and the flag is set to false; the next launch goes to
                // MainActivity.
                if (PreferenceUtil.isFirst != false) {
                    PreferenceUtil.isFirst = false
                    startActivity(Intent(this, GuideActivity::class.java))
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                }
                // Finishing removes the splash screen from the back stack, so Back from the next
                // screen does not return here.
                finish()
            }, {
                it.printStackTrace()
            })
        }, {
            // A network error takes the same one-second delay and routing as a completed request,
            // with no parameters saved.
            it.printStackTrace()
            //延时1秒后跳转
            Observable.timer(1000L, TimeUnit.MILLISECONDS).bindThreadAndLifeCycle(this).subscribe({
                if (PreferenceUtil.isFirst != false) {
                    PreferenceUtil.isFirst = false
                    startActivity(Intent(this, GuideActivity::class.java))
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                }
                finish()
            }, {
                it.printStackTrace()
            })
        })
    }


    /**
     * Login runs only when stored user info exists and has a non-null user_id. Its callback only
     * logs success or prints the failure.
     */
    private fun rtmLogin() {
        val user_id = PreferenceUtil.getUserInfo()?.user_id
        val callback = object : Callback<Void> {
            override fun onSuccess(res: Void?) {
                logE("RTM 登录成功")
            }

            override fun onFailure(throwable: Throwable?) {
                throwable?.printStackTrace()
            }
        }
        user_id?.let {
            RtmManager.instance().login(null, it, callback)
        }
    }

}
