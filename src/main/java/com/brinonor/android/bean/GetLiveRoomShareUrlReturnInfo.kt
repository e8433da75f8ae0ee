/*
 * Plain holder for a share link, image and name, each defaulting empty.
 */
package com.brinonor.android.bean

class GetLiveRoomShareUrlReturnInfo {
    val share_url: String = ""
    val image_url: String = ""
    val name: String = ""
}
