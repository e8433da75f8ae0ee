/*
 * Robolectric checks of shared pieces: Resp's success test, ConfirmDialog's two buttons and
 * callbacks, and the top bar's back button, the last two hosted in AboutActivity.
 */
package com.brinonor.android

import android.os.Looper
import android.widget.TextView
import com.brinonor.android.network.Resp
import com.brinonor.android.view.AboutActivity
import com.brinonor.android.view.widget.ConfirmDialog
import com.brinonor.android.view.widget.TopActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SharedBaseTest {

    @Test
    fun onlyReturnValueZeroIsSuccessInBothForms() {
        // Zero is the only success; 1, -1 and 200 cover a positive code, a negative code and an
        // HTTP-style OK code that must still count as failure.
        for ((code, expected) in listOf(0 to true, 1 to false, -1 to false, 200 to false)) {
            val resp = Resp(code, "", Unit)
            assertEquals(expected, resp.isSuccess())
            // The property form must agree with the function form.
            assertEquals(expected, resp.isSuccess)
        }
    }

    @Test
    fun confirmDialogButtonsReachTheirCallbacks() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        var confirmed = 0
        var cancelled = 0
        val dialog = ConfirmDialog(activity, "确定要删除该地址么？")
        dialog.setOnItemClickCallBack { confirmed++ }
        dialog.setOnCancelClickCallBack { cancelled++ }
        dialog.show(activity)
        assertEquals("确定要删除该地址么？", dialog.findViewById<TextView>(R.id.confirmContent).text.toString())
        dialog.findViewById<TextView>(R.id.submitTV).performClick()
        assertEquals(1, confirmed)
        assertFalse(dialog.isShowing)
        // After the confirm click dismisses the dialog, running the main looper must leave the
        // activity window's alpha back at 1.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, activity.window.attributes.alpha)

        // The same dialog is shown again: the cancel button counts only a cancel, and no second
        // dialog is created.
        dialog.show(activity)
        dialog.findViewById<TextView>(R.id.cancelTV).performClick()
        assertEquals(1, cancelled)
        assertEquals(1, confirmed)
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun topBarBackReachesTheScreen() {
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        // The back view sits inside the TopActionBar; clicking it must finish the host activity.
        controller.get().findViewById<TopActionBar>(R.id.topBar).findViewById<android.view.View>(R.id.backIV).performClick()
        assertTrue(controller.get().isFinishing)
    }
}
