/*
 * Retrofit interface for gift packs: paged listing, a game's series, game details, the user's own
 * gifts and claiming a code. Every method returns an RxJava Observable, and numeric values such as
 * page and page size are passed as strings.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.GiftCodeEntity
import cn.xa.gnews.entity.GiftDetailsEntity
import cn.xa.gnews.entity.GiftSeriesEntity

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * getItems and getSeriesGift call the same path and differ only in their query parameters.
 * getMyGift wraps the entity in Response, so callers can read the HTTP status and headers as well
 * as the body.
 */
interface GiftApi {
    //礼包列表url
    @GET("/api/gift/")
    fun getItems(@Query("page") page: String, @Query("page_size") pageSize: String): Observable<GiftSeriesEntity>

    //系列礼包url
    @GET("/api/gift/")
    fun getSeriesGift(@Query("game") id: String): Observable<GiftSeriesEntity>

    //礼包详情url
    @GET("/api/game/{gameId}")
    fun getDetailsUrl(@Path("gameId") gameId: String): Observable<GiftDetailsEntity>

    //我的礼包
    @GET("/api/user/mygift")
    fun getMyGift(@Query("active") active: String, @Query("search") search: String, @Query("page") page: String, @Query("all") all: String,
                  @Query("page_size") pageSize: String): Observable<Response<GiftSeriesEntity>>

    //拿到礼包码
    @POST("/api/user/mygift/{id}")
    fun getGiftCode(@Path("id") id: String): Observable<GiftCodeEntity>
}
