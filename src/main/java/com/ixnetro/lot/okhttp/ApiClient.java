package com.ixnetro.lot.okhttp;

import com.ixnetro.base.BaseApplication;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.lot.component.ui.base.BaseFragment;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.model.RechargeBankModel;
import com.ixnetro.lot.model.RecordRechargeModel;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.model.RegOption;
import com.ixnetro.lot.model.SessionModel;
import com.ixnetro.lot.model.SquareItemModel;
import com.ixnetro.lot.utils.CacheFiles;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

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

        // money (money branch)
        @FormUrlEncoded
        @POST("recharge/bank.do")
        Observable<BaseResp<RechargeBankModel>> rechargeBank(@FieldMap Map<String, Object> params);

        @GET("record/recharge.do")
        Observable<BaseResp<List<RecordRechargeModel>>> getRechargeRecords();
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

    // ---- money (money branch) ----

    /** A bank-transfer report (bankId, depositor, depositTime, amount, depositType): the server keeps it as a pending recharge. */
    public void post(BaseFragment owner, Map<String, Object> params, ApiCallback<RechargeBankModel> callback) {
        publish().rechargeBank(params).compose(ApiSchedulers.applySchedulers()).compose(owner.bindLifecycle()).subscribe(callback);
    }

    public Observable<BaseResp<List<RecordRechargeModel>>> getRechargeRecords() {
        return publish().getRechargeRecords();
    }
}
