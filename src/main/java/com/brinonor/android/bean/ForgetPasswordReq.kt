package com.brinonor.android.bean

/**
 * 描述： 忘记密码请求类
 */
data class ForgetPasswordReq(val loginname: String, val password: String, val smscode: String)
