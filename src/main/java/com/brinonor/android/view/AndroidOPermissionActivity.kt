/*
 * Checks whether this app may install packages on Android O and later and reports the outcome to a
 * listener held in the companion object, which must be set before the activity starts. The setting
 * is checked at creation. If installs are not allowed, a dialog offers to open the system settings
 * page, and the setting on return decides between permissionSuccess and permissionFail. The
 * listener is static, so onDestroy clears it, and it must be set again before each launch.
 */
package com.brinonor.android.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity

class AndroidOPermissionActivity : BaseActivity() {

    companion object {
        /**
         * Every path that reports a result reads it with a null check, so a missing listener only
         * skips the callback.
         */
        var sListener: MainActivity.AndroidOInstallPermissionListener? = null
    }

    private var mAlertDialog: AlertDialog? = null
    private val INSTALL_PACKAGES_REQUESTCODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_android_o_permission)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Installs from this app are allowed in the system settings, not granted at runtime,
            // so the setting is queried.
            if (packageManager.canRequestPackageInstalls()) {
                sListener?.permissionSuccess()
                finish()
            } else {
                showDialog()
            }
        } else {
            // Below O no listener call is made; the activity just closes.
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // On a grant the activity finishes only when a listener is set; a denial or an empty
            // result array shows the settings dialog again.
            INSTALL_PACKAGES_REQUESTCODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sListener?.let {
                    it.permissionSuccess()
                    finish()
                }
            } else {
                showDialog()
            }
        }
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage("为了正常升级 该 APP，请点击设置按钮，允许安装未知来源应用")
        // The positive button opens the settings page and leaves the activity open for
        // onActivityResult; the negative button reports failure and closes.
        builder.setPositiveButton("设置") { dialog, which ->
            startInstallPermissionSettingActivity()
            mAlertDialog?.dismiss()
        }
        builder.setNegativeButton("取消") { dialog, which ->
            sListener?.permissionFail()
            mAlertDialog?.dismiss()
            finish()
        }
        mAlertDialog = builder.create()
        mAlertDialog?.show()
    }

    private fun startInstallPermissionSettingActivity() {
        // INSTALL_PACKAGES_REQUESTCODE serves both the permission request and this settings screen;
        // onActivityResult checks only this one.
        startActivityForResult(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:"+this.packageName)), INSTALL_PACKAGES_REQUESTCODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings screen returns RESULT_CANCELED even when installs were allowed there, so
        // the setting itself is queried. The activity closes in every case.
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE && packageManager.canRequestPackageInstalls()) {
            sListener?.permissionSuccess()
        } else {
            sListener?.permissionFail()
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the static field does not keep the caller's listener after this screen is
        // gone.
        sListener = null
    }
}
