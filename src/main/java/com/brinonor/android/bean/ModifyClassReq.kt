package com.brinonor.android.bean

/**
 * 新增或修改课程视频; status is "active" or "inactive".
 */
class ModifyClassReq {
    var image: String? = null
    var video: String? = null
    var has_password: Int = 0
    var password: String? = null
    var category_id: Int = 0
    var theme: String? = null
    var status: String = "active"
    var user_id: Int? = null
    var video_id: Int = 0
}
