/*
 * Retrofit interface that searches gift packs by game, paged by string page and page_size, parsed
 * into GiftSeriesEntity.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.GiftSeriesEntity

import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

interface SearchApi {
    @GET("/api/gift/search/game")
    fun searchGift(@Query("search") search: String, @Query("page") page: String, @Query("page_size") pageSize: String): Observable<GiftSeriesEntity>
}
