/*
 * Gives screens one shared entry point to the HTTP API declared in ChatService. The passport calls
 * and getConfig go through ApiClient's create proxy, and the rest go through createPublish. The
 * load methods subscribe at once: they bind the request to the caller's lifecycle and thread
 * schedulers and report results to the callback. The other methods return the Observable for the
 * caller to subscribe. Calls that carry a token read ChatRoomManager's accessToken at the moment
 * they run, so the next request picks up a token set later.
 */
package com.ixnetro.chat.api;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.network.ApiClient;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.chat.model.PublishConfigModel;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.DiscountModel;
import com.ixnetro.lot.model.ServiceConfig;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.okhttp.protocol.LoginReq;
import com.ixnetro.lot.okhttp.protocol.RegisterReq;

import java.util.List;

import io.reactivex.Observable;

public class ChatRepository {

    private ChatRepository() {
    }

    public static ChatRepository getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each call asks ApiClient for the proxy again instead of holding one in a field.
     */
    private ChatService getPassportService() {
        return ApiClient.getInstance().create(ChatService.class);
    }

    private ChatService getPublishService() {
        return ApiClient.getInstance().createPublish(ChatService.class);
    }

    public void loadRoomList(BaseView baseView, ApiCallback<List<ServerInitMessage>> callback) {
        // Uses the room/list endpoint, while loadRooms uses publish/room/list. The lifecycle
        // transformer is applied before the scheduler transformer, and nothing is returned, so
        // results arrive only through the callback.
        getPublishService().getRooms(ChatRoomManager.getInstance().accessToken)
                .compose(baseView.getLifecycleProvider())
                .compose(ApiSchedulers.applySchedulers())
                .subscribe(callback);
    }


    public void loadRooms(BaseView baseView, ApiCallback<List<ServerInitMessage>> callback) {
        getPublishService().getPublishRooms(ChatRoomManager.getInstance().accessToken)
                .compose(baseView.getLifecycleProvider())
                .compose(ApiSchedulers.applySchedulers())
                .subscribe(callback);
    }

    /**
     * Returns an unsubscribed Observable; the request is not sent until the caller subscribes.
     */
    public Observable<BaseResp<SessionModel>> requestSessionId () {
        return getPassportService().requestSessionId();
    }

    public Observable<BaseResp<UserModel>> register(String nickname, String username, String password, String inviteCode, String realName, String qq, String mobile, String email, String wechat) {
        // The nine strings are passed to RegisterReq in the same order as this method's
        // parameters.
        RegisterReq registerReq = new RegisterReq(nickname, username, password, inviteCode, realName, qq, mobile, email, wechat);
        return getPassportService().register(registerReq);
    }

    public Observable<BaseResp<UserModel>> login(String username, String password) {
        return getPassportService().login(new LoginReq(username, password));
    }

    public Observable<BaseResp<ServiceConfig>> getConfig() {
        return getPassportService().getConfig();
    }

    public void loadPublishAccounts(BaseView baseView, ApiCallback<List<ChatAccountModel>> callback) {
        getPublishService().getPublishAccounts(ChatRoomManager.getInstance().accessToken)
                .compose(baseView.getLifecycleProvider())
                .compose(ApiSchedulers.applySchedulers())
                .subscribe(callback);
    }


    public void loadAccounts(BaseView baseView, ApiCallback<List<ChatAccountModel>> callback) {
        // Uses relation/manager, while loadPublishAccounts uses publish/relation/manager.
        getPublishService().getAccounts(ChatRoomManager.getInstance().accessToken)
                .compose(baseView.getLifecycleProvider())
                .compose(ApiSchedulers.applySchedulers())
                .subscribe(callback);
    }
    public Observable<BaseResp<List<DiscountModel>>> getNews(int offset, int count) {
        return getPublishService().getNews(ChatRoomManager.getInstance().accessToken, offset, count);
    }

    public Observable<BaseResp<PublishConfigModel>> getPublishConfig() {
        return getPublishService().getPublishConfig();
    }

    /**
     * The single instance is built by class initialization the first time getInstance reads this
     * holder.
     */
    private static class InstanceHolder {
        static ChatRepository instance = new ChatRepository();
    }

}
