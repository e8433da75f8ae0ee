/*
 * Declares the cloud-recording calls as a Retrofit interface. Each method POSTs a request body to
 * a path built from the app id. Later steps add a resource id, mode and sid to that path. Each
 * call returns an RxJava Observable of its typed reply.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.AcquireReq
import com.brinonor.android.bean.AcquireReturnInfo
import com.brinonor.android.bean.StartRecordReq
import com.brinonor.android.bean.StartRecordReturnInfo
import com.brinonor.android.bean.StopRecordReq
import com.brinonor.android.bean.StopRecordReturnInfo
import com.brinonor.android.bean.UpdateLayoutReq
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface AgoraService {
  /**
   * appid defaults to a fixed string, so Kotlin callers may pass only the request body.
   */
  @POST("/v1/apps/{appid}/cloud_recording/acquire")
  fun acquire(@Path("appid") appid: String = "YOUR_AGORA_APP_ID",
              @Body acquireReq: AcquireReq):Observable<AcquireReturnInfo>

  /**
   * Needs a resource id and a mode in the path, so it cannot run before a resource id is known.
   */
  @POST("/v1/apps/{appid}/cloud_recording/resourceid/{resourceid}/mode/{mode}/start")
  fun startRecord(@Path("appid") appid: String = "YOUR_AGORA_APP_ID",
                  @Path("resourceid") resourceid: String,
                  @Path("mode") mode: String,
                  @Body startRecordReq: StartRecordReq):Observable<StartRecordReturnInfo>

  /**
   * Needs the same resource id and mode as start, plus a sid. It shares its reply type with
   * stopRecord.
   */
  @POST("/v1/apps/{appid}/cloud_recording/resourceid/{resourceid}/sid/{sid}/mode/{mode}/updateLayout")
  fun updateLayout(@Path("appid") appid: String = "YOUR_AGORA_APP_ID",
                   @Path("resourceid") resourceid: String,
                   @Path("sid") sid: String,
                   @Path("mode") mode: String,
                   @Body updateLayoutReq: UpdateLayoutReq):Observable<StopRecordReturnInfo>

  @POST("/v1/apps/{appid}/cloud_recording/resourceid/{resourceid}/sid/{sid}/mode/{mode}/stop")
  fun stopRecord(@Path("appid") appid: String = "YOUR_AGORA_APP_ID",
                 @Path("resourceid") resourceid: String,
                 @Path("sid") sid: String,
                 @Path("mode") mode: String,
                 @Body stopRecordReq: StopRecordReq):Observable<StopRecordReturnInfo>

  companion object {
    // Built through ServiceManager on first access and reused after that.
    val get: AgoraService by lazy {
      ServiceManager.createAgoraService(AgoraService::class.java)
    }
  }
}
