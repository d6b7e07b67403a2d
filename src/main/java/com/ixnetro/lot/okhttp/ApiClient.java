package com.ixnetro.lot.okhttp;

import com.google.gson.JsonObject;
import com.ixnetro.base.BaseApplication;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.model.RegOption;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.model.SquareItemModel;
import com.ixnetro.lot.utils.CacheFiles;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The lottery screens' API: passport calls on the passport address, the rest on the publish
 * address (base ApiClient), each answer in the envelope BaseResp. The user's calls go with the
 * passport session (HeaderInterceptor).
 */
public final class ApiClient {

    private static final ApiClient INSTANCE = new ApiClient();

    interface LotService {
        @POST("passport/distribute_sessionid.do")
        Observable<BaseResp<SessionModel>> requestSessionId();

        @GET("passport/reg_options.do")
        Observable<BaseResp<List<RegOption>>> getRegOptions();

        @FormUrlEncoded
        @POST("passport/update_password.do")
        Observable<BaseResp<Object>> updatePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

        @GET("user/info.do")
        Observable<BaseResp<UserModel>> getUserInfo();

        @GET("user/squares.do")
        Observable<BaseResp<List<SquareItemModel>>> getSquares();

        @GET("record/withdraw.do")
        Observable<BaseResp<List<RecordWithdrawModel>>> getWithdrawRecords();

        @FormUrlEncoded
        @POST("withdraw/apply.do")
        Observable<BaseResp<RecordWithdrawModel>> withdraw(@Field("amount") double amount, @Field("bank") String bank,
                                                          @Field("account") String account, @Field("payee") String payee);

        @GET("recharge/pay_ways.do")
        Observable<BaseResp<List<PayWayModel2>>> getPayWays();

        @GET("relation/{list}/{accessToken}")
        Observable<BaseResp<List<ChatAccountModel>>> getRelations(@Path("list") String list, @Path("accessToken") String accessToken);

        // ---- chat branch ----

        @FormUrlEncoded
        @POST("chat/nickname.do")
        Observable<BaseResp<Object>> updateNickname(@Field("nickname") String nickname, @Field("openid") String openid);

        @GET("redpacket/status.do")
        Observable<BaseResp<RedPacketResultModel>> grabRedPacket(@Query("rid") String rid);

        @FormUrlEncoded
        @POST("redpacket/grab.do")
        Observable<BaseResp<RedPacketResultModel>> grabPacket(@Field("roomId") String roomId, @Field("rid") String rid, @Field("openid") String openid);

        @FormUrlEncoded
        @POST("redpacket/send.do")
        Observable<BaseResp<Object>> sendRedPacket(@Field("roomId") String roomId, @Field("event") String event, @Field("amount") String amount,
                                                  @Field("count") int count, @Field("greeting") String greeting, @Field("receiver") String receiver);

        @GET("redpacket/detail.do")
        Observable<BaseResp<RedPacketResultModel>> getRedPacketDetail(@Query("rid") String rid);

        @FormUrlEncoded
        @POST("room/share_order.do")
        Observable<BaseResp<Object>> shareOrder(@Field("roomId") String roomId, @Field("openid") String openid, @Field("orderId") String orderId,
                                               @Field("subId") int subId, @Field("type") int type);

        @FormUrlEncoded
        @POST("relation/{action}.do")
        Observable<BaseResp<Object>> relate(@Path("action") String action, @Field("openid") String openid);

        @GET("room/members/{accessToken}")
        Observable<BaseResp<List<Role>>> getRoomMembers(@Path("accessToken") String accessToken, @Query("roomId") String roomId, @Query("list") String list);

        @FormUrlEncoded
        @POST("room/push_switch.do")
        Observable<BaseResp<Object>> setPushSwitch(@Field("roomId") String roomId, @Field("pushSwitch") boolean pushSwitch);

        @GET("dialogue/list/{accessToken}")
        Observable<BaseResp<List<DialogueModel>>> getDialogues(@Path("accessToken") String accessToken, @Query("offset") int offset, @Query("count") int count);

        @FormUrlEncoded
        @POST("dialogue/delete.do")
        Observable<BaseResp<JsonObject>> deleteDialogue(@Field("chatId") String chatId);
    }

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    private LotService passport() {
        return com.ixnetro.base.network.ApiClient.getInstance().create(LotService.class);
    }

    private LotService publish() {
        return com.ixnetro.base.network.ApiClient.getInstance().createPublish(LotService.class);
    }

    /** A new passport session, asked for before a login or register. */
    public Observable<BaseResp<SessionModel>> observable() {
        return passport().requestSessionId();
    }

    public Observable<BaseResp<UserModel>> register(String nickname, String username, String password, String inviteCode,
                                                    String realName, String qq, String mobile, String email, String wechat) {
        return ChatRepository.getInstance().register(nickname, username, password, inviteCode, realName, qq, mobile, email, wechat);
    }

    public void getRegOptions(BaseActivity owner, ApiCallback<List<RegOption>> callback) {
        passport().getRegOptions().compose(ApiSchedulers.applySchedulers()).compose(owner.bindLifecycle()).subscribe(callback);
    }

    public Observable<BaseResp<Object>> updatePassword(String oldPassword, String newPassword) {
        return passport().updatePassword(oldPassword, newPassword);
    }

    /** The session is the cookie the requests carry: it goes. */
    public void clearCookies() {
        UserProvider.getInstance().setSessionId("");
    }

    public Observable<BaseResp<UserModel>> getUserInfo() {
        return publish().getUserInfo();
    }

    /** Squares that come are kept in the cache file own_squares.list for an offline start. */
    public Observable<BaseResp<List<SquareItemModel>>> getSquares() {
        return publish().getSquares().doOnNext(resp -> {
            if (resp.code != null && resp.code == 0) {
                CacheFiles.putFile(BaseApplication.getContext(), "own_squares.list", JsonUtils.toJson(resp.data));
            }
        });
    }

    public Observable<BaseResp<List<RecordWithdrawModel>>> getWithdrawRecords() {
        return publish().getWithdrawRecords();
    }

    public Observable<BaseResp<RecordWithdrawModel>> withdraw(double amount, String bank, String account, String payee) {
        return publish().withdraw(amount, bank, account, payee);
    }

    public Observable<BaseResp<List<PayWayModel2>>> getPayWays() {
        return publish().getPayWays();
    }

    /** list "follow" or "friend": the chat accounts the user follows, or the user's friends. */
    public Observable<BaseResp<List<ChatAccountModel>>> getRelations(String list) {
        return publish().getRelations(list, ChatRoomManager.getInstance().accessToken);
    }

    // ---- chat branch: nickname, red packets, sharing, relations, room members, dialogues ----

    public Observable<BaseResp<Object>> updateNickname(String nickname, String openid) {
        return publish().updateNickname(nickname, openid);
    }

    /** The packet as the user sees it before grabbing (RedPacketResultModel.status). */
    public Observable<BaseResp<RedPacketResultModel>> grabRedPacket(String rid) {
        return publish().grabRedPacket(rid);
    }

    /** Grabs a share of the packet; roomId null for one sent in a private chat. */
    public Observable<BaseResp<RedPacketResultModel>> grabPacket(String roomId, String packetId, String openid) {
        return publish().grabPacket(roomId, packetId, openid);
    }

    /** Sends a red packet of amount (yuan) in count shares to the room (event: its kind), or to a receiver. */
    public Observable<BaseResp<Object>> sendRedPacket(String roomId, String event, String amount, int count, String greeting, String receiver) {
        return publish().sendRedPacket(roomId, event, amount, count, greeting, receiver);
    }

    public Observable<BaseResp<RedPacketResultModel>> getRedPacketDetail(String rid) {
        return publish().getRedPacketDetail(rid);
    }

    /** Shares the user's order (openid: the sharer) into a room. */
    public Observable<BaseResp<Object>> shareOrder(String roomId, String openid, String orderId, int subId, int type) {
        return publish().shareOrder(roomId, openid, orderId, subId, type);
    }

    /** action "follow", "unfollow" or "friend" (adds a friend) of the member with openid. */
    public Observable<BaseResp<Object>> relate(String action, String openid) {
        return publish().relate(action, openid);
    }

    /** list "online", "muted" or "black": the room's members on it. */
    public Observable<BaseResp<List<Role>>> getRoomMembers(String roomId, String list) {
        return publish().getRoomMembers(ChatRoomManager.getInstance().accessToken, roomId, list);
    }

    public Observable<BaseResp<Object>> setPushSwitch(String roomId, boolean pushSwitch) {
        return publish().setPushSwitch(roomId, pushSwitch);
    }

    public Observable<BaseResp<List<DialogueModel>>> getDialogues(int offset, int count) {
        return publish().getDialogues(ChatRoomManager.getInstance().accessToken, offset, count);
    }

    public void deleteDialogue(BaseView view, String joinedChatId, ResponseCallback<JsonObject> callback) {
        publish().deleteDialogue(joinedChatId).compose(ApiSchedulers.applySchedulers()).compose(view.getLifecycleProvider()).subscribe(callback);
    }
}
