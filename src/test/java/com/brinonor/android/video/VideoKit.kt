package com.brinonor.android.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinonor.android.clearPickerGuard
import com.brinonor.android.startedForResult
import com.brinonor.android.view.ModifyClassActivity
import com.brinonor.android.waitUntil
import com.brinonor.android.bean.ModifyClassReq
import com.brinonor.android.network.LiveService
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

/** Starts the screen [from] asked for, lets [fill] work it, and hands its result back to [from]. */
fun relay(from: Activity, fill: (Activity) -> Unit) {
    // [from] must have started a screen for a result; with none, this fails.
    val req = shadowOf(from).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(req.intent.component!!.className) as Class<Activity>
    val sub = Robolectric.buildActivity(cls, req.intent).setup().get()
    fill(sub)
    // [fill] must finish the sub-screen so its result is set.
    check(sub.isFinishing)
    // Hands back the result code and data as the sub-screen left them.
    shadowOf(from).receiveResult(req.intent, shadowOf(sub).resultCode, shadowOf(sub).resultIntent)
}

/** Answers the PictureSelector [from] opened with a real local file. */
fun pick(from: ModifyClassActivity, file: File, video: Boolean) {
    // The current cover is kept to tell when the new upload has ended.
    val cover = from.coverUrl
    val req = startedForResult(from, if (video) from.CHOOSE_VIDEO else PictureConfig.CHOOSE_REQUEST) // the picker opens once permissions answer
    clearPickerGuard()
    val media = LocalMedia().apply { if (video) androidQToPath = file.path else compressPath = file.path }
    shadowOf(from).receiveResult(req.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
    if (!video) waitUntil { from.coverUrl != cover } // a cover's key is kept once its upload ends
}

/**
 * Removed when the JVM exits; a test may delete the file sooner.
 */
fun tempFile(name: String, bytes: ByteArray): File =
    File.createTempFile("video", name).apply { writeBytes(bytes); deleteOnExit() }

/** The bytes the stand-in's object storage serves at [url], or null when it has none. */
fun served(url: String): ByteArray? {
    val c = URL(url).openConnection() as HttpURLConnection
    // Any status other than 200 counts as absent.
    return if (c.responseCode == 200) c.inputStream.readBytes() else null
}

/** Adds [n] classes by the seeded course maker (user 3) to [category]. */
fun addClasses(n: Int, category: Int = 1) = repeat(n) {
    // Themes differ per class, so distinct counts on a list catch repeated rows.
    LiveService.get.addClassVideo(ModifyClassReq().apply {
        user_id = 3; category_id = category; theme = "课程$it"; image = "seed/video1.png"; video = "seed/video1.mp4"
    }).blockingFirst()
}

fun tab(group: View, index: Int): Boolean {
    // Read on each call, since the tab strip fills in only after the categories load.
    val tabs = { (group as ViewGroup).getChildAt(0) as ViewGroup }
    waitUntil { tabs().childCount > index }
    return tabs().getChildAt(index).performClick()
}

fun nextStarted(a: Activity): Intent? {
    // Runs pending main-thread work first, so a start posted there is seen; null when nothing was
    // started.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(a).nextStartedActivity
}
