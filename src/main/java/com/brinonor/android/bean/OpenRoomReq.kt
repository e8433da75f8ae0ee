package com.brinonor.android.bean

/**
 * 开直播间; status 1 starts now, 2 is scheduled. play_type "1" is portrait, "2" landscape.
 * source_type 1 is the camera, 2 a video file.
 */
class OpenRoomReq {
    var user_id: Int? = null
    var open_time: String? = null
    var has_product: Int = 0
    var has_password: Int = 0
    var has_record: Int = 0
    var image: String? = null
    var status: Int = 1
    var theme: String? = null
    var password: String? = null
    var play_type: String = "1"
    var products: ArrayList<Int> = ArrayList()
    var video: String? = null
    var source_type: Int = 1
}
