/*
 * Retrofit interface for articles: paged or searched lists, details, collected lists, tab titles,
 * banners, tag-based strategy lists, and adding or removing a collected article. List and detail
 * calls return Observables, and the collect calls return a raw Call.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.BannerEntity
import cn.xa.gnews.entity.CollectListEntity
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.entity.TabTitleEntity

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import rx.Observable

interface NewsApi {
    @GET("/api/article/")
    fun getItems(@Query ("page") page: String, @Query ("searchKey") searchKey: String) : Observable<MainRecycleViewEntity>

    /**
     * A bare GET with a Url parameter means the caller supplies the whole address, and a relative
     * one is resolved against BASE_URL.
     */
    @GET
    fun getDetailsUrl( @Url url: String) : Observable<MainRecycleViewEntity.DataBean>

    @GET
    fun getCollectList( @Url url: String) : Observable<CollectListEntity>

    @GET
    fun getTabTitleUrl(@Url url: String) : Observable<ArrayList<TabTitleEntity>>

    @POST("/api/article/banner")
    fun getBannerData() : Observable<ArrayList<BannerEntity>>

    @GET("/api/article/tag/{id}")
    fun getGameStrategyItems(@Path ("id") tagId : Int, @Query ("page")  page: Int) : Observable<MainRecycleViewEntity>

    /**
     * Collect and delete-collect return Call<ResponseBody>, so the caller must execute or enqueue
     * them and read the raw body itself.
     */
    @POST ( "/api/user/article/collect/{id}")
    fun getCollect(@Path("id") id : String) : Call<ResponseBody>

    @POST ( "/api/user/article/collect/delete/{id}")
    fun deleteCollect(@Path("id") id : String) : Call<ResponseBody>
}
