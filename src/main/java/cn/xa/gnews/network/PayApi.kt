/*
 * Retrofit interface for fetching payment ways and placing an order; both return
 * Call<ResponseBody>, so callers run them and parse the raw body themselves.
 */
package cn.xa.gnews.network

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PayApi {
    @POST("/api/paywayApp")
    fun getPayWay():Call<ResponseBody>

    /**
     * Every order field, amount included, is sent as a form string.
     */
    @FormUrlEncoded
    @POST("/api/order")
    fun pay(@Field("amount")amount:String,@Field("role") role:String, @Field("agent") agent:String,
            @Field("serverid") serverid:String, @Field("productName") productName: String, @Field("payfor") payfor:String,
            @Field("payway")payway:String, @Field("attach")attach:String):Call<ResponseBody>

}
