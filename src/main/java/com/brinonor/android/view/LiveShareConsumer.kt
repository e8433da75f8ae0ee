/*
 * When the share-URL response arrives, both the live and speaker share icons are wired to share
 * the returned data through the activity. If the data is null, the icons still get listeners, but
 * clicking them does nothing. `!!` throws if either view is missing from the layout.
 */
package com.brinonor.android.view

import android.widget.ImageView
import com.brinonor.android.R
import com.brinonor.android.bean.GetLiveRoomShareUrlReturnInfo
import com.brinonor.android.network.Resp
import io.reactivex.functions.Consumer

class LiveShareConsumer(private val activity: LiveActivity) : Consumer<Resp<GetLiveRoomShareUrlReturnInfo>> {
    override fun accept(resp: Resp<GetLiveRoomShareUrlReturnInfo>) {
        val shareUrlReturnInfo = resp.data
        activity.findViewById<ImageView>(R.id.liveShareIV)!!.setOnClickListener {
            if (shareUrlReturnInfo != null) {
                activity.shareRoom(shareUrlReturnInfo)
            }
        }
        activity.findViewById<ImageView>(R.id.speakerShareIV)!!.setOnClickListener {
            if (shareUrlReturnInfo != null) {
                activity.shareRoom(shareUrlReturnInfo)
            }
        }
    }

}
