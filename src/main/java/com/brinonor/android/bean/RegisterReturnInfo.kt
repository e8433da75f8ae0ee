package com.brinonor.android.bean

/**
 * 注册返回
 */
class RegisterReturnInfo(val id: Int)
