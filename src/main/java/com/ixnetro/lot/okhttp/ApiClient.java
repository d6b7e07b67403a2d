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
import com.ixnetro.lot.component.ui.base.BaseFragment;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.model.RechargeBankModel;
import com.ixnetro.lot.model.RecordRechargeModel;
import com.ixnetro.lot.model.PlayWayTypeModel;
import com.ixnetro.lot.model.ProficientModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.model.RegOption;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.model.SquareItemModel;
import com.ixnetro.lot.utils.CacheFiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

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

        // money
        @FormUrlEncoded
        @POST("recharge/bank.do")
        Observable<BaseResp<RechargeBankModel>> rechargeBank(@FieldMap Map<String, Object> params);

        @GET("record/recharge.do")
        Observable<BaseResp<List<RecordRechargeModel>>> getRechargeRecords();
        // ---- chat ----

        @FormUrlEncoded
        @POST("chat/nickname.do")
        Observable<BaseResp<Object>> updateNickname(@Field("nickname") String nickname, @Field("openid") String openid);

        @GET("redpacket/status.do")
        Observable<BaseResp<RedPacketResultModel>> getRedPacketStatus(@Query("rid") String rid);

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
    public Observable<BaseResp<SessionModel>> requestSessionId() {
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

    // ---- money ----

    /** A bank-transfer report (bankId, depositor, depositTime, amount, depositType): the server keeps it as a pending recharge. */
    public void rechargeBank(BaseFragment owner, Map<String, Object> params, ApiCallback<RechargeBankModel> callback) {
        publish().rechargeBank(params).compose(ApiSchedulers.applySchedulers()).compose(owner.bindLifecycle()).subscribe(callback);
    }

    public Observable<BaseResp<List<RecordRechargeModel>>> getRechargeRecords() {
        return publish().getRechargeRecords();
    }

    // ---- betting: lotteries, draws, play ways, bets and orders, experts ----

    interface BetService {
        @GET("lottery/list.do")
        Observable<BaseResp<List<LotteryModel>>> getLotteries();

        @GET("lottery/current.do")
        Observable<BaseResp<LotteryModel>> getLottery(@Query("lotteryId") String lotteryId);

        @GET("lottery/play_ways.do")
        Observable<BaseResp<List<PlayWayTypeModel>>> getPlayWays(@Query("lotteryId") int lotteryId);

        @GET("lottery/lucky_nums.do")
        Observable<BaseResp<List<LotteryLuckyNumModel>>> getLuckyNums();

        @GET("lottery/history.do")
        Observable<BaseResp<List<LotteryLuckyNumModel>>> getHistory(@Query("lotteryId") int lotteryId);

        @GET("lottery/long_dragon.do")
        Observable<BaseResp<List<Map<String, String>>>> getLongDragons(@Query("flag") String flag);

        @POST("order/bet.do")
        Observable<BaseResp<Object>> submitBet(@Body Map<String, Object> body);

        @GET("order/list.do")
        Observable<BaseResp<List<RecordDetailModel>>> getOrders(@Query("lotteryId") Integer lotteryId);

        @GET("order/detail.do")
        Observable<BaseResp<RecordDetailModel>> getOrder(@Query("orderId") String orderId, @Query("subId") int subId);

        @FormUrlEncoded
        @POST("order/follow.do")
        Observable<BaseResp<Object>> followOrder(@Field("orderId") String orderId, @Field("subId") int subId);

        /** roomId: the room to share into; without it the room of the order's lottery. */
        @FormUrlEncoded
        @POST("chat/share_order.do")
        Observable<BaseResp<Object>> shareOrder(@Field("token") String token, @Field("openid") String openId, @Field("orderId") String orderId,
                                                @Field("subId") int subId, @Field("type") int type, @Field("roomId") String roomId);

        @GET("chat/proficient.do")
        Observable<BaseResp<List<ProficientModel>>> getProficientList(@QueryMap Map<String, Integer> params);
    }

    /** A request that is bound to a screen and its threads, then run with a callback. */
    public static final class Request<T> {
        private Observable<BaseResp<T>> call;

        Request(Observable<BaseResp<T>> call) {
            this.call = call;
        }

        public Request<T> bindLifecycle(ObservableTransformer<BaseResp<T>, BaseResp<T>> lifecycle) {
            call = call.compose(lifecycle);
            return this;
        }

        public Request<T> schedulers(ObservableTransformer<BaseResp<T>, BaseResp<T>> schedulers) {
            call = call.compose(schedulers);
            return this;
        }

        public void execute(ApiCallback<T> callback) {
            call.subscribe(callback);
        }
    }

    private BetService bet() {
        return com.ixnetro.base.network.ApiClient.getInstance().createPublish(BetService.class);
    }

    public Request<UserModel> userInfoRequest() {
        return new Request<>(getUserInfo());
    }

    /** The lotteries on sale with their draw state. */
    public Observable<BaseResp<List<LotteryModel>>> getLotteries() {
        return bet().getLotteries();
    }

    public Observable<BaseResp<LotteryModel>> getLottery(String lotteryId) {
        return bet().getLottery(lotteryId);
    }

    public Observable<BaseResp<List<PlayWayTypeModel>>> getPlayWays(int lotteryId) {
        return bet().getPlayWays(lotteryId);
    }

    /** The latest draw of each lottery. */
    public Observable<BaseResp<List<LotteryLuckyNumModel>>> getLuckyNums() {
        return bet().getLuckyNums();
    }

    /** A lottery's draws, newest first. */
    public Observable<BaseResp<List<LotteryLuckyNumModel>>> getHistory(int lotteryId) {
        return bet().getHistory(lotteryId);
    }

    /** Runs of the same result (大/小, 单/双) in the draws, for the lotteries of a room's flag ("" for all). */
    public Observable<BaseResp<List<Map<String, String>>>> getLongDragons(String flag) {
        return bet().getLongDragons(flag);
    }

    /** Places bets (type 1 quick bet, 0 the bet list): each order {playId, issue, rebate, unitFee, numbers}. */
    public void submitBet(BaseView owner, int type, List<Map<String, Object>> orders, ApiCallback<Object> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        body.put("orders", orders);
        bet().submitBet(body).compose(ApiSchedulers.applySchedulers()).compose(owner.getLifecycleProvider()).subscribe(callback);
    }

    /** The user's orders, of one lottery or (lotteryId null) all, newest first. */
    public Observable<BaseResp<List<RecordDetailModel>>> getOrders(Integer lotteryId) {
        return bet().getOrders(lotteryId);
    }

    public Observable<BaseResp<RecordDetailModel>> getOrder(String orderId, int subId) {
        return bet().getOrder(orderId, subId);
    }

    /** The same bet again, on the issue now on sale. */
    public Observable<BaseResp<Object>> followOrder(String orderId, int subId) {
        return bet().followOrder(orderId, subId);
    }

    /** Shares a bet of an order into the chat room of its lottery (shareType 4, 10 for a planner). */
    public Request<Object> shareBet(String token, String openId, String orderId, int subId, int shareType) {
        return new Request<>(bet().shareOrder(token, openId, orderId, subId, shareType, null));
    }

    /** The experts by winnings, best first: params page (from 0) and pageSize. */
    public Observable<BaseResp<List<ProficientModel>>> getProficientList(Map<String, Integer> params) {
        return bet().getProficientList(params);
    }

    // ---- chat: nickname, red packets, sharing, relations, room members, dialogues ----

    public Observable<BaseResp<Object>> updateNickname(String nickname, String openid) {
        return publish().updateNickname(nickname, openid);
    }

    /** The packet as the user sees it before grabbing (RedPacketResultModel.status). */
    public Observable<BaseResp<RedPacketResultModel>> getRedPacketStatus(String rid) {
        return publish().getRedPacketStatus(rid);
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
