/*
 * Helpers shared by the account tests: building activities through Robolectric, typing into
 * fields, following login screen links, and reading SMS codes, system parameters and users
 * straight from the backend with blocking calls.
 */
package com.brinonor.android.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.UserInfo
import com.brinonor.android.click
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.network.MiscService
import com.brinonor.android.view.LoginActivity
import com.brinonor.android.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
/**
 * Takes the next started intent off the queue, so repeated calls see each started screen once.
 */
fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

/** The screen the login screen's link [link] opens. */
fun <T : Activity> fromLogin(link: Int, cls: Class<T>): T {
    val login = open(LoginActivity::class.java)
    login.click(link)
    return open(cls, login.next())
}

/** Types [phone], asks for a code and returns the one the stand-in sent. */
fun Activity.requestSmsCode(phone: String): String {
    type(R.id.loginEV, phone)
    click(R.id.getCode)
    // The code request is answered off the main thread, so this polls until the backend has
    // recorded a code for that phone.
    waitUntil { TestBackend.server.lastSmsCode(phone) != null }
    return TestBackend.server.lastSmsCode(phone)!!
}

fun storeSysParam() {
    PreferenceUtil.sysParam = MiscService.get.getSysParam("test", "1.8").blockingFirst().data
}

/**
 * Reads the server's copy of a user, so tests can confirm that a change reached the backend and
 * not just the screen.
 */
fun serverUser(id: Int): UserInfo = MiscService.get.getUserInfo(id, id).blockingFirst().data
