/*
 * Retrofit interface for reading a game's comments as an RxJava Observable and posting a new one
 * as a raw Call.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.CommentEntity

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

import rx.Observable

interface CommentApi {
    @GET("/api/comment/game/{gameId}")
    fun getComment(@Path("gameId") gameId: String): Observable<CommentEntity>

    /**
     * FormUrlEncoded is required here because the parameters are sent as Field values, which
     * Retrofit accepts only on form-encoded requests.
     */
    @FormUrlEncoded
    @POST("/api/user/comment/game")
    fun setComment(@Field("game") gameId: String, @Field("content") content: String): Call<ResponseBody>
}
