/*
 * Declares the chat server's HTTP endpoints for Retrofit, each returning an RxJava Observable of a
 * BaseResp wrapper. Paths with a leading slash resolve from the host root and ignore any path in
 * the base URL, while the others resolve relative to that base URL.
 */
package com.ixnetro.chat.api;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.chat.model.PublishConfigModel;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.model.DiscountModel;
import com.ixnetro.lot.model.ServiceConfig;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.okhttp.protocol.LoginReq;
import com.ixnetro.lot.okhttp.protocol.RegisterReq;

import java.util.List;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatService {

    @POST("passport/distribute_sessionid.do")
    Observable<BaseResp<SessionModel>> requestSessionId ();

    /**
     * The request object is serialized as the body by the Retrofit converter in use.
     */
    @POST("passport/login.do")
    Observable<BaseResp<UserModel>> login(@Body LoginReq loginReq);

    @POST("passport/register.do")
    Observable<BaseResp<UserModel>> register(@Body RegisterReq registerReq);

    /**
     * The access token goes into the URL path, not into a header or the query string.
     */
    @GET("/publish/room/list/{accessToken}")
    Observable<BaseResp<List<ServerInitMessage>>> getPublishRooms(@Path("accessToken") String accessToken);


    /**
     * offset and count are appended as query parameters; for example offset 20 and count 10 send
     * ?offset=20&count=10.
     */
    @GET("publish/article/news/{accessToken}")
    Observable<BaseResp<List<DiscountModel>>> getNews(@Path("accessToken") String accessToken, @Query("offset") int offset, @Query("count") int count);

    @POST("/front/get_config.do")
    Observable<BaseResp<ServiceConfig>>  getConfig();

    @GET("/room/list/{accessToken}")
    Observable<BaseResp<List<ServerInitMessage>>> getRooms(@Path("accessToken") String accessToken);

    @GET("/app_publish/sys_config.do")
    Observable<BaseResp<PublishConfigModel>>  getPublishConfig();

    @GET("/relation/manager/{accessToken}")
    Observable<BaseResp<List<ChatAccountModel>>> getAccounts(@Path("accessToken") String accessToken);

    @GET("/publish/relation/manager/{accessToken}")
    Observable<BaseResp<List<ChatAccountModel>>> getPublishAccounts(@Path("accessToken") String accessToken);

}
