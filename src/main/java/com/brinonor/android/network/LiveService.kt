/*
 * Declares the Retrofit endpoints for live rooms and for videos. Each method maps to one HTTP call
 * and delivers the server's reply as an RxJava Observable of Resp around a reply type. GET methods
 * put each argument in the query string under its annotation key. POST methods serialize one
 * request object as the body. Paged lists take page_start plus page_size, which defaults to 20.
 * Callers reach one shared implementation through the companion's lazy get, which asks
 * ServiceManager to build it the first time it is read.
 */
package com.brinonor.android.network

import com.brinonor.android.bean.ClassVideoLikeReq
import com.brinonor.android.bean.DeleteCommentReq
import com.brinonor.android.bean.DeleteRoomReq
import com.brinonor.android.bean.DeleteVideoReq
import com.brinonor.android.bean.EndRoomReq
import com.brinonor.android.bean.FollowSpeakerReq
import com.brinonor.android.bean.GetLiveRoomDetailReturnInfo
import com.brinonor.android.bean.GetLiveRoomShareUrlReturnInfo
import com.brinonor.android.bean.GetMakerVideoListReturnInfo
import com.brinonor.android.bean.GetSpeakerHomeReturnInfo
import com.brinonor.android.bean.GetVideoCategoryListReturnInfo
import com.brinonor.android.bean.GetVideoCommentAndLikeCountReturnInfo
import com.brinonor.android.bean.GetVideoCommentListReturnInfo
import com.brinonor.android.bean.GetVideoDetail
import com.brinonor.android.bean.LiveListReturnInfo
import com.brinonor.android.bean.ModifyClassReq
import com.brinonor.android.bean.ModifyVideoReturnInfo
import com.brinonor.android.bean.NoThingReturnInfo
import com.brinonor.android.bean.OpenLiveReturnInfo
import com.brinonor.android.bean.OpenRoomReq
import com.brinonor.android.bean.UpdateRoomReq
import com.brinonor.android.bean.VideoCommentReq

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Default network api
 */
interface LiveService {
    /**
     * 获取直播列表
     * API: /live/getLiveRoomList
     * 参数: page_start, page_size(默认20) keywords(默认"")
     * 返回: LiveListReturnInfo
     */
    @GET("live/getLiveRoomList")
    fun getLiveRoomList(@Query("page_start") page_start: Int,
                        @Query("page_size") page_size: Int? = 20,
                        @Query("keywords") keywords: String ="")
            : Observable<Resp<ArrayList<LiveListReturnInfo>>>

    /**
     * 获取关注的直播列表
     * API: /live/getFollowLiveRoomList
     * 参数: user_id, page_start, page_size(默认20) keywords(默认"")
     * 返回: LiveListReturnInfo
     */
    @GET("live/getFollowLiveRoomList")
    fun getFollowLiveRoomList(@Query("user_id") user_id: Int,
                              @Query("page_start") page_start: Int,
                              @Query("page_size") page_size: Int? = 20,
                              @Query("keywords") keywords: String = ""
    ): Observable<Resp<ArrayList<LiveListReturnInfo>>>

    /**
     * 发起直播
     * API: /live/openRoom
     * 参数: OpenRoomReq
     * 返回: OpenLiveReturnInfo
     */
    @POST("live/openRoom")
    fun openRoom(@Body openRoomReq: OpenRoomReq): Observable<Resp<OpenLiveReturnInfo>>

    /**
     * 获取直播间详情
     * API: /live/getLiveRoomDetail
     * 参数: user_id, room_id
     * 返回: GetLiveRoomDetailReturnInfo
     */
    @GET("live/getLiveRoomDetail")
    fun getLiveRoomDetail(@Query("user_id") user_id: Int,
                         @Query("room_id") room_id: Int
    ): Observable<Resp<GetLiveRoomDetailReturnInfo>>

    /**
     * Sends the EndRoomReq body and parses NoThingReturnInfo. updateRoom, followSpeaker,
     * deleteRoom and the video write calls below use the same reply type.
     */
    @POST("live/endRoom")
    fun endRoom(@Body endRoomReq: EndRoomReq)
    : Observable<Resp<NoThingReturnInfo>>

    @POST("live/updateRoom")
    fun updateRoom(@Body updateRoomReq: UpdateRoomReq)
    : Observable<Resp<NoThingReturnInfo>>

    /**
     * Combines two ids with paging, and page_size is nullable. Passing null makes Retrofit leave
     * page_size out of the URL, while omitting the argument sends 20.
     */
    @GET("live/getSpeakerHome")
    fun getSpeakerHome(@Query("user_id") user_id: Int,
                          @Query("speaker_id") speaker_id: Int,
                          @Query("page_start") page_start: Int,
                          @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<GetSpeakerHomeReturnInfo>>

    /**
     * The follow action is carried entirely by FollowSpeakerReq in the body; no query parameters
     * are added.
     */
    @POST("live/followSpeaker")
    fun followSpeaker(@Body followSpeakerReq: FollowSpeakerReq)
            : Observable<Resp<NoThingReturnInfo>>

    @POST("live/deleteRoom")
    fun deleteRoom(@Body deleteRoomReq: DeleteRoomReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * The companion's position among the endpoint methods has no effect on the requests.
     */
    companion object {
        // Kotlin's lazy is synchronized by default, so concurrent first reads still produce one
        // service instance. Every later read returns that same object.
        val get: LiveService by lazy {
            ServiceManager.createService(LiveService::class.java)
        }
    }

    //获取分组视频分类列表

    @GET("video/getVideoCategoryList")
    fun getVideoCategoryList()
            :Observable<Resp<ArrayList<GetVideoCategoryListReturnInfo>>>

    /**
     * keywords has no default here, unlike getLiveRoomList. An empty string is still sent as an
     * empty keywords parameter because Retrofit drops only null query values.
     */
    @GET("video/getMakerVideoList")
    fun getMakerVideoList(@Query("maker_id") maker_id: Int,
                  @Query("keywords") keywords: String,
                  @Query("page_start") page_start: Int,
                  @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetMakerVideoListReturnInfo>>>

    /**
     * Parses the same GetMakerVideoListReturnInfo list as getMakerVideoList but filters by
     * category_id instead of maker_id.
     */
    @GET("video/getVideoList")
    fun getVideoList(@Query("category_id") category_id: Int,
                          @Query("keywords") keywords: String,
                          @Query("page_start") page_start: Int,
                          @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetMakerVideoListReturnInfo>>>

    /**
     * Takes only video_id. No user_id is sent, unlike getVideoCommentAndLikeCount.
     */
    @GET("video/getVideoDetail")
    fun getVideoDetail(@Query("video_id") video_id: Int
    ): Observable<Resp<GetVideoDetail>>

    @POST("video/videoLike")
    fun videoLike(@Body classVideoLikeReq: ClassVideoLikeReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * Sends both user_id and video_id, so the reply is requested for a given user and video pair.
     */
    @GET("video/getVideoCommentAndLikeCount")
    fun getVideoCommentAndLikeCount(@Query("user_id") user_id: Int,
                                      @Query("video_id") video_id: Int
    ): Observable<Resp<GetVideoCommentAndLikeCountReturnInfo>>

    /**
     * New comments go in the VideoCommentReq body. deleteComment below removes them with its own
     * request type.
     */
    @POST("video/videoComment")
    fun videoComment(@Body videoCommentReq: VideoCommentReq)
            : Observable<Resp<NoThingReturnInfo>>

    @POST("video/deleteComment")
    fun deleteComment(@Body deleteCommentReq: DeleteCommentReq)
            : Observable<Resp<NoThingReturnInfo>>

    @POST("video/deleteVideo")
    fun deleteVideo(@Body deleteVideoReq: DeleteVideoReq)
            : Observable<Resp<NoThingReturnInfo>>

    /**
     * The Kotlin parameter is videoId, but the annotation decides the wire key, so the request
     * still carries video_id.
     */
    @GET("video/getVideoCommentList")
    fun getVideoCommentList(@Query("video_id") videoId: Int,
                                          @Query("page_start") page_start: Int,
                                          @Query("page_size") page_size: Int? = 20
    ): Observable<Resp<ArrayList<GetVideoCommentListReturnInfo>>>

    /**
     * Sits among the video calls yet targets the live/ path and is keyed by room_id alone.
     */
    @GET("live/getLiveRoomShareUrl")
    fun getLiveRoomShareUrl(@Query("room_id") room_id: Int)
            : Observable<Resp<GetLiveRoomShareUrlReturnInfo>>

    /**
     * Posts a ModifyClassReq and parses ModifyVideoReturnInfo, exactly as updateVideo does. Only
     * the endpoint path separates creating a video from changing one.
     */
    @POST("video/addVideo")
    fun addClassVideo(@Body modifyClassReq: ModifyClassReq)
            : Observable<Resp<ModifyVideoReturnInfo>>

    /**
     * Shares its body and reply types with addClassVideo, so the same request object can feed
     * either call.
     */
    @POST("video/updateVideo")
    fun updateVideo(@Body modifyClassReq: ModifyClassReq)
            : Observable<Resp<ModifyVideoReturnInfo>>

}
