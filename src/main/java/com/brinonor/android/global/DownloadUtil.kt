package com.brinonor.android.global

import com.brinonor.android.App
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Downloads a remote file into the app's cache folder, off the main thread; both callbacks run on
 * the download thread.
 */
object DownloadUtil {
    private val client by lazy { OkHttpClient() }

    fun download(url: String, fileName: String, ext: String, onSuccess: (File) -> Unit, onError: (Throwable?) -> Unit) {
        thread {
            val file = File(App.instance.cacheDir, "$fileName.$ext")
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    file.outputStream().use { response.body!!.byteStream().copyTo(it) }
                }
            } catch (e: Exception) {
                onError(e)
                return@thread
            }
            onSuccess(file)
        }
    }
}
