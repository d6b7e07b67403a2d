/*
 * Retrofit interface for bill history; both methods call the same GET endpoint with a payfor query
 * and differ only in the entity Gson parses the body into.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.ChargeHistoryEntity
import cn.xa.gnews.entity.ConsumptionHistoryEntity

import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

interface MyBillApi {
    //充值历史
    @GET("/api/user/pay")
    fun getChargeHistory(@Query("payfor") payfor: String): Observable<ChargeHistoryEntity>

    //消费历史
    @GET("/api/user/pay")
    fun getConsumptionHistory(@Query("payfor") payfor: String): Observable<ConsumptionHistoryEntity>
}
