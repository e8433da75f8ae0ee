/*
 * Drives the profile and membership screens, each opened from a Mine tab entry, against the test
 * backend. Profile edits are checked on screen, then awaited on the server through serverUser,
 * with results from separately built screens handed back by receiveResult. The membership test
 * raises the level by submitting an order and marking it paid on the backend.
 */
package com.brinonor.android.account

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.R
import com.brinonor.android.TestBackend
import com.brinonor.android.bean.OrderProduct
import com.brinonor.android.bean.OrderSubmitReq
import com.brinonor.android.click
import com.brinonor.android.global.OssManager
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.network.OrderService
import com.brinonor.android.startedForResult
import com.brinonor.android.text
import com.brinonor.android.toastText
import com.brinonor.android.view.MainActivity
import com.brinonor.android.view.NickNameActivity
import com.brinonor.android.view.UserInfoActivity
import com.brinonor.android.view.VipLevelActivity
import com.brinonor.android.view.widget.ChangeSexDialog
import com.brinonor.android.waitUntil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.net.URL

/** The profile screen (avatar, nickname, sex) and the membership level screen, opened from the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() {
        TestBackend.reset()
        grantAll()
    }

    /**
     * Opens MainActivity on the Mine tab, clicks the entry and returns the intent that click
     * started.
     */
    private fun fromMine(id: Int): android.content.Intent {
        val main = open(MainActivity::class.java, android.content.Intent().putExtra("Position", 4))
        main.click(id)
        return main.next()
    }

    @Test
    fun profileChangesNicknameSexAndAvatarOnTheServer() {
        TestBackend.login("13900000001")
        val profile = open(UserInfoActivity::class.java, fromMine(R.id.headLayout))
        waitUntil { profile.text(R.id.nameTV) == "代理王" }
        assertEquals("13900000001", profile.text(R.id.phoneTV))

        profile.click(R.id.nameLayout)
        // The nickname screen is started for a result under request code 273; startedForResult
        // polls until that request is seen.
        val nickIntent = startedForResult(profile, 273).intent
        val nick = open(NickNameActivity::class.java, nickIntent)
        // An empty name is refused with a toast before a valid one finishes the screen.
        nick.type(R.id.liveNameEV, "")
        nick.click(R.id.confirmTV)
        assertEquals("请输入用户名", toastText())
        nick.type(R.id.liveNameEV, "王代理")
        nick.click(R.id.confirmTV)
        assertTrue(nick.isFinishing)
        // Robolectric does not pass results between separately built activities, so the nickname
        // screen's result code and intent are handed to the profile by hand.
        shadowOf(profile).receiveResult(nickIntent, shadowOf(nick).resultCode, shadowOf(nick).resultIntent)
        assertEquals("王代理", profile.text(R.id.nameTV))
        waitUntil { serverUser(1).nickname == "王代理" }

        profile.click(R.id.sexLayout)
        // The sex picker is a fragment tagged ChangeSex; choosing the man row shows 男 at once and
        // reaches the server as sex 1.
        val dialog = profile.supportFragmentManager.findFragmentByTag("ChangeSex") as ChangeSexDialog
        dialog.requireView().findViewById<View>(R.id.manLayout).performClick()
        assertEquals("男", profile.text(R.id.sexTV))
        waitUntil { serverUser(1).sex == 1 }

        // The picker result must point at a real file, so an image is first downloaded from the
        // backend's media path into the cache directory.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png")
        image.writeBytes(URL(TestBackend.server.baseUrl() + "media-bucket/seed/picked.png").readBytes())
        profile.click(R.id.avatarLayout)
        val pick = startedForResult(profile, 188)
        // Both path and compressPath name the same file, so either one leads to this image.
        val picked = LocalMedia().apply { path = image.path; compressPath = image.path }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(picked)))
        waitUntil { serverUser(1).avatar_url.startsWith(OssManager.prefixImg) }
        // The uploaded avatar is checked byte for byte against the picked file, then the stored
        // user must catch up with the server's URL.
        assertArrayEquals(image.readBytes(), URL(serverUser(1).avatar_url).readBytes())
        waitUntil { PreferenceUtil.userInfo?.avatar_url == serverUser(1).avatar_url }
    }

    @Test
    fun vipLevelShowsTheCardUpToTheTopLevel() {
        TestBackend.login("13900000003")
        val vipIntent = fromMine(R.id.vipLevelIV)
        val vip = open(VipLevelActivity::class.java, vipIntent)
        waitUntil { vip.text(R.id.vipLevelTV) == "黄金会员" }
        assertEquals("下一级会员 铂金会员", vip.text(R.id.nextLevelTV))
        assertEquals("当前成长值 600", vip.text(R.id.vipValue))
        assertEquals("升级2000", vip.text(R.id.levelUpValue))
        // 30 is 600 as a percentage of 2000, the two values asserted just above.
        assertEquals(30, vip.findViewById<ProgressBar>(R.id.vipProgress).progress)
        assertEquals(5, vip.findViewById<RecyclerView>(R.id.showLevelRV).adapter?.itemCount)

        // Submits an order through the API and marks it paid directly on the backend; the level
        // screen, reopened with the same intent, is then expected at the top level.
        val order = OrderService.get.orderSubmit(OrderSubmitReq(3, 1, 1, arrayListOf(OrderProduct(4, 80)), 0, "", 0, 0))
            .blockingFirst().data.order_id
        TestBackend.server.markPaid(order)
        val top = open(VipLevelActivity::class.java, vipIntent)
        waitUntil { top.text(R.id.vipLevelTV) == "钻石会员" }
        // At the top level the next-level arrow is gone and the screen stays open.
        assertEquals(View.GONE, top.findViewById<ImageView>(R.id.nextLevelArrow).visibility)
        assertFalse(top.isFinishing)
    }
}
