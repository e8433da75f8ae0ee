/*
 * Click listener that switches the camera through RtcManager on each click.
 */
package com.brinonor.android.view

import android.view.View
import io.agora.sdk.manager.RtcManager

object CameraSwitchClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        RtcManager.instance().switchCamera()
    }
}
