package com.brinonor.android.global

import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.brinonor.android.App

/** Aliyun OSS client the screens upload media with, its bucket, and the public URL prefix of uploaded objects. */
object OssManager {
    /** The system property brinonor.oss points uploads elsewhere, e.g. at the backend stand-in (http://127.0.0.1:PORT). */
    private val endpoint: String = System.getProperty("brinonor.oss", "https://oss-cn-hangzhou.aliyuncs.com")

    const val pictureBucket = "media-bucket"

    /** An object's public URL is prefixImg + key: the bucket's domain, or the stand-in's path-style bucket URL. */
    val prefixImg: String =
        if (System.getProperty("brinonor.oss") == null) "https://media-bucket.example/" else "$endpoint/$pictureBucket/"

    @get:JvmName("ossClient")
    val oss: OSS? by lazy {
        OSSClient(App.instance, endpoint, OSSPlainTextAKSKCredentialProvider("YOUR_OSS_ACCESS_KEY_ID", "YOUR_OSS_ACCESS_KEY_SECRET"))
    }

    /** The upload client, created on first use. */
    fun getOss(): OSS? = oss
}
