/*
 * Retrofit interface for account calls: fetching the user, token requests, registration, password
 * and profile changes, binding a phone or email, and sending a code. Form-encoded methods return a
 * raw Call<ResponseBody>. Methods taking a JSON body return Observable<Response<ResponseBody>>, so
 * callers can check the HTTP status before reading the body.
 */
package cn.xa.gnews.network

import cn.xa.gnews.entity.BindEmailEntity
import cn.xa.gnews.entity.BindTelephoneEntity
import cn.xa.gnews.entity.CommonTokenEntity

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

import rx.Observable

interface UserApi {
    @GET("/api/user/")
    fun getUUID(): Call<ResponseBody>

    /**
     * getToken and registerUser post to the same token endpoint and differ only in their fields.
     * registerUser sends password_confirmation where getToken sends key and code.
     */
    @FormUrlEncoded
    @POST("/api/oauth/access_token")
    fun getToken(@Field("grant_type") grant_type: String, @Field("client_id") client_id: String, @Field("client_secret") client_secret: String,
                 @Field("username") username: String, @Field("password") password: String, @Field("key") key: String,
                 @Field("code") code: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/oauth/access_token")
    fun registerUser(@Field("grant_type") grant_type: String, @Field("client_id") client_id: String, @Field("client_secret") client_secret: String,
                     @Field("username") username: String, @Field("password") password: String, @Field("password_confirmation") password_confirmation: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/user/password")
    fun changePassword(@Field("oldpassword") oldpassword: String, @Field("newpassword") newpassword: String,
                       @Field("newpassword_confirmation") newpassword_confirmation: String, @Field("type") type: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("/api/user/profile")
    fun changeUserInfo(@Field("nickname") nickname: String, @Field("birthday") birthday: String,
                       @Field("sex") sex: String): Call<ResponseBody>

    /**
     * bindTelephone and bindEmail share one endpoint, and Gson serializes the given entity as the
     * JSON request body.
     */
    @POST("/api/user/bindcode")
    fun bindTelephone(@Body body: BindTelephoneEntity): Observable<Response<ResponseBody>>

    @POST("/api/user/bindcode")
    fun bindEmail(@Body body: BindEmailEntity): Observable<Response<ResponseBody>>

    /**
     * sendCode posts a JSON body to the same token endpoint that getToken and registerUser send
     * form fields to.
     */
    @POST("/api/oauth/access_token")
    fun sendCode(@Body body: CommonTokenEntity): Observable<Response<ResponseBody>>
}
