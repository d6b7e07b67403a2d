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

import u780.u58f.u781_2;

import u783.u780.u58f_2;
import u783.u780.u783_2;
import u783.u780.u78c;
import u783.u780.u790;
import u783.u780.u791;

public interface ChatService {

    /**
     * These three are built from the passport service in ChatRepository. The rest use the publish
     * service.
     */
    @u78c(֏ = "passport/distribute_sessionid.do")
    u781_2<BaseResp<SessionModel>> requestSessionId ();

    @u78c(֏ = "passport/login.do")
    u781_2<BaseResp<UserModel>> login(@u58f_2 LoginReq loginReq);

    @u78c(֏ = "passport/register.do")
    u781_2<BaseResp<UserModel>> register(@u58f_2 RegisterReq registerReq);

    /**
     * The {accessToken} placeholder and the parameter's annotation value are the same name. Rename
     * both together or the path is left unfilled.
     */
    @u783_2(֏ = "/publish/room/list/{accessToken}")
    u781_2<BaseResp<List<ServerInitMessage>>> getPublishRooms(@u790(֏ = "accessToken") String accessToken);


    /**
     * offset and count are sent as separately annotated parameters, outside the path, unlike
     * accessToken.
     */
    @u783_2(֏ = "publish/article/news/{accessToken}")
    u781_2<BaseResp<List<DiscountModel>>> getNews(@u790(֏ = "accessToken") String accessToken, @u791(֏ = "offset") int offset, @u791(֏ = "count") int count);

    @u78c(֏ = "/front/get_config.do")
    u781_2<BaseResp<ServiceConfig>>  getConfig();

    /**
     * This differs from getPublishRooms only by the publish prefix. Keep the two paired methods in
     * ChatRepository pointing at the right one.
     */
    @u783_2(֏ = "/room/list/{accessToken}")
    u781_2<BaseResp<List<ServerInitMessage>>> getRooms(@u790(֏ = "accessToken") String accessToken);

    @u783_2(֏ = "/app_publish/sys_config.do")
    u781_2<BaseResp<PublishConfigModel>>  getPublishConfig();

    @u783_2(֏ = "/relation/manager/{accessToken}")
    u781_2<BaseResp<List<ChatAccountModel>>> getAccounts(@u790(֏ = "accessToken") String accessToken);

    @u783_2(֏ = "/publish/relation/manager/{accessToken}")
    u781_2<BaseResp<List<ChatAccountModel>>> getPublishAccounts(@u790(֏ = "accessToken") String accessToken);

}
