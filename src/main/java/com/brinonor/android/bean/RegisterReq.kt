package com.brinonor.android.bean

/**
 * 注册请求
 */
data class RegisterReq(val loginname: String, val password: String, val smscode: String, val register_from: String = "android")
