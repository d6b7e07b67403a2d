/*
 * Builds the account tab: a header with avatar, nickname, role label, balance, level progress and
 * recharge, withdraw, reload and settings actions, set above a three-column grid of squares.
 * createView inflates the root layout, and loadData builds the adapter, header and listeners, then
 * shows the stored user. When the tab becomes visible or resumes, loadUserInfo refreshes the user:
 * the result is saved to UserProvider and then drawn. loadHomeData fetches squares, falling back
 * to a cached file, and withdraw records, which set the latest withdraw amount. Every login launch
 * uses request code 2, and its result reloads the home data.
 */
package com.ixnetro.lot.component.ui.list;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.utils.ConnectionUtils;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.OwnSquareAdapter;
import com.ixnetro.lot.comparator.SquareComparator;
import com.ixnetro.lot.component.ui.activity.LoginActivity2;
import com.ixnetro.lot.component.ui.activity.MainActivity;
import com.ixnetro.lot.component.ui.activity.PersonInfoActivity;
import com.ixnetro.lot.component.ui.activity.RechargeIndexActivity2;
import com.ixnetro.lot.component.ui.activity.SettingActivity;
import com.ixnetro.lot.component.ui.activity.WithdrawActivity;
import com.ixnetro.lot.component.ui.base.BaseFragment;
import com.ixnetro.lot.model.RecordWithdrawModel;
import com.ixnetro.lot.model.SquareItemModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.utils.CacheFiles;
import com.ixnetro.lot.util.ToastHelper;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.CustomNumProgressBar;
import com.google.gson.reflect.TypeToken;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MineFragment extends BaseFragment {
    private OwnSquareAdapter squareAdapter;
    private View headerView;

    private ImageView avatarImage;
    private TextView nickText;
    private TextView agentText;
    private TextView balanceText;

    private TextView levelNowText;
    private TextView levelNextText;
    private CustomNumProgressBar levelProgress;

    @Override
    protected View createView() {
        // rootView is the inherited field that loadData reads back, so createView has to run
        // before loadData.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_ownv33, null);
        TitleBarView titleBar = rootView.findViewById(R.id.title_bar);
        titleBar.setRightVisible(false);
        return rootView;
    }

    @Override
    protected void loadData() {
        // Starts with no data; squares arrive later through setNewData from the network or the
        // cache.
        squareAdapter = new OwnSquareAdapter(null);

        RecyclerView squareList = rootView.findViewById(R.id.rcv_carousel);
        squareList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        squareList.setHasFixedSize(true);
        squareList.setNestedScrollingEnabled(false);
        squareList.setAdapter(squareAdapter);

        headerView = LayoutInflater.from(getContext()).inflate(R.layout.own_header33, null);

        avatarImage = headerView.findViewById(R.id.imv_header_photo);
        nickText = headerView.findViewById(R.id.tv_header_nick);
        agentText = headerView.findViewById(R.id.tv_header_agent);
        balanceText = headerView.findViewById(R.id.tv_header_balance);

        levelNowText = headerView.findViewById(R.id.tv_level_now);
        levelNextText = headerView.findViewById(R.id.tv_level_next);
        levelProgress = headerView.findViewById(R.id.hpb_level);
        // Shows the stored user at once, before any network refresh arrives.
        showUser(UserProvider.getInstance().getUserInfo());

        avatarImage.setOnClickListener(v -> {
            if (isLoggedIn()) {
                activity.startActivity(new Intent(getContext(), PersonInfoActivity.class));
            } else {
                // Request code 2 is shared by every login launch in this fragment, and
                // onActivityResult reloads home data for it.
                startActivityForResult(new Intent(getContext(), LoginActivity2.class), 2);
            }
        });

        headerView.findViewById(R.id.ll_header_recharge).setOnClickListener(v -> {
            // Recharge returns without any message when there is no network or isMobileAllowed is
            // false.
            if (!ConnectionUtils.isNetworkConnected(getContext())) {
                return;
            }

            if (!ConnectionUtils.isMobileAllowed(getContext())) {
                return;
            }

            // The abnormal-account check comes before the login check, so an abnormal account gets
            // the toast even when not logged in.
            if (UserProvider.getInstance().isAccountAbnormal()) {
                ToastHelper.show(activity, R.string.unnormal_recharge);
            } else {
                if (isLoggedIn()) {
                    activity.startActivity(new Intent(activity, RechargeIndexActivity2.class));
                } else {
                    startActivityForResult(new Intent(getContext(), LoginActivity2.class), 2);
                }
            }
        });

        // Unlike recharge, withdraw has no network checks before opening its screen.
        headerView.findViewById(R.id.ll_header_withdraw).setOnClickListener(v -> {
            if (UserProvider.getInstance().isAccountAbnormal()) {
                ToastHelper.show(activity, R.string.unnormal_withdraw);
            } else {
                if (isLoggedIn()) {
                    activity.startActivity(new Intent(activity, WithdrawActivity.class));
                } else {
                    startActivityForResult(new Intent(getContext(), LoginActivity2.class), 2);
                }
            }
        });

        headerView.findViewById(R.id.ll_balance_reload).setOnClickListener(v -> {
            // Spins the reload icon one full turn over 1200 ms. The spin is not tied to the
            // request, which delays its result by 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(headerView.findViewById(R.id.header_balance_load), "rotation", 0.0F, 360.0F);
            animator.setDuration(1200L);
            animator.setInterpolator(new LinearInterpolator(getContext(), null));
            animator.start();

            loadUserInfo();
        });

        headerView.findViewById(R.id.imv_header_set).setOnClickListener(v -> {
            if (isLoggedIn()) {
                startActivity(new Intent(getContext(), SettingActivity.class));
            } else {
                startActivityForResult(new Intent(getContext(), LoginActivity2.class), 2);
            }
        });

        // The header goes in as the adapter's header view after all its listeners are wired.
        squareAdapter.addHeaderView(headerView);
        squareAdapter.setOnLoginClickListener(() -> {
            startActivityForResult(new Intent(getContext(), LoginActivity2.class), 2);
        });
    }

    private void showUser(UserModel user) {
        if (user != null) {
            // Truncates to two decimals, for example 12.349 becomes "12.34" and 0.5 becomes
            // "0.50".
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            decimalFormat.setRoundingMode(RoundingMode.DOWN);
            balanceText.setText("¥  ".concat(decimalFormat.format(user.balance)));
            nickText.setText(user.account);

            levelNowText.setText("V".concat(String.valueOf(user.levelId)));
            levelNextText.setText("V".concat(String.valueOf(user.levelId + 1)));

            // Reads progress from UserProvider's stored user, not the user parameter. loadUserInfo
            // saves the user before calling showUser, so both match on that path. A progress of
            // 0.456 becomes 45, since the int cast truncates.
            levelProgress.setMyProgress((int) (UserProvider.getInstance().getUserInfo().progress * 100D));

            // With the key_show_chat_room preference on, the chat account's head image is used, or
            // null if there is no chat account. A null or failing load falls back to
            // default_avatar through the error drawable.
            String avatar = null;
            if (PrefUtils.getBoolean("key_show_chat_room", false)) {
                if (UserSession.getInstance().chatAccount != null) {
                    avatar = UserSession.getInstance().chatAccount.headImg;
                }
            } else {
                avatar = user.avatar;
            }
            Glide.with(avatarImage)
                    .load(avatar)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar))
                    .into(avatarImage);

            // A chat account with a positive type shows its own identity. Otherwise role 1 gets
            // the agent label and any other role gets the member label.
            ChatAccountModel chatAccount = UserSession.getInstance().chatAccount;
            if (chatAccount != null && chatAccount.type > 0) {
                agentText.setText(chatAccount.identity);
            } else {
                if (user.role == 1) {
                    agentText.setText("代理");
                } else {
                    agentText.setText("会员");
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isPrepared gates the work so that the header views from loadData exist before showUser
        // touches them.
        if (isVisibleToUser && isPrepared) {
            showUser(UserProvider.getInstance().getUserInfo());
            loadUserInfo();
            loadHomeData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Works only while this tab is visible. A logged-out user is sent to tab 0 when the host
        // is MainActivity; otherwise the user and home data are reloaded.
        if (getUserVisibleHint()) {
            if (!UserProvider.getInstance().isLogin() && getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).selectTab(0);
            } else {
                loadUserInfo();
                loadHomeData();
            }
        }
    }

    private void loadUserInfo() {
        // Does nothing when logged out, and shows no message.
        if (UserProvider.getInstance().isLogin()) {
            // 获取用户详情
            ApiClient.getInstance().getUserInfo()
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .compose(ApiSchedulers.<UserModel>ioToMain())
                    .compose(bindLifecycle())
                    .subscribe(new ApiCallback<UserModel>() {
                        @Override
                        protected void onSuccess(long systemTime, UserModel user) {
                            UserProvider.getInstance().saveUser(user);
                            showUser(user);
                        }

                        @Override
                        protected void onError(int code, String errorMsg) {
                            super.onError(code, errorMsg);
                            ToastHelper.show(getContext(), errorMsg);
                        }
                    });
        }
    }

    private void loadHomeData() {
        // The loading dialog covers only the squares request; the withdraw request runs at the
        // same time with no delay and no dialog.
        showLoading(getString(R.string.loading_show), true, false);

        // 获取广场消息
        ApiClient.getInstance().getSquares()
                .delay(300L, TimeUnit.MILLISECONDS)
                .compose(ApiSchedulers.<List<SquareItemModel>>ioToMain())
                .compose(this.<List<SquareItemModel>>bindLifecycle())
                .subscribe(new ApiCallback<List<SquareItemModel>>() {
                    @Override
                    protected void onSuccess(long systemTime, List<SquareItemModel> squares) {
                        hideLoading();
                        squareAdapter.setNewData(squares);
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        super.onError(code, errorMsg);
                        hideLoading();
                        ToastHelper.show(getContext(), errorMsg);
                        // After the error toast, the cached squares list is shown in place of
                        // network data.
                        loadLocalSquares();
                    }
                });

        // 提现记录
        ApiClient.getInstance().getWithdrawRecords()
                .compose(ApiSchedulers.<List<RecordWithdrawModel>>ioToMain())
                .compose(this.<List<RecordWithdrawModel>>bindLifecycle())
                .subscribe(new ApiCallback<List<RecordWithdrawModel>>() {
                    @Override
                    protected void onSuccess(long systemTime, List<RecordWithdrawModel> records) {
                        // Records are scanned in order, and only the first with status 2 is stored
                        // and shown. If none matches, the displayed amount is left unchanged.
                        for (RecordWithdrawModel item : records) {
                            if (item.status == 2) {
                                UserProvider.getInstance().setLatestWithdrawAmount(item.amount);
                                showLatestWithdraw();
                                break;
                            }
                        }
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        super.onError(code, errorMsg);
                        // On failure the amount stored earlier in UserProvider is shown.
                        showLatestWithdraw();
                    }
                });
    }

    private void showLatestWithdraw() {
        // No rounding mode is set, so DecimalFormat's default HALF_EVEN applies here, unlike the
        // truncated balance.
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        TextView latestText = headerView.findViewById(R.id.tv_latest_withdraw);
        latestText.setText("¥  ".concat(decimalFormat.format(UserProvider.getInstance().getLatestWithdrawAmount())));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so returning from login reloads home data even if login was
        // cancelled.
        if (requestCode == 2) {
            loadHomeData();
        }
    }

    private void loadLocalSquares() {
        TypeToken<List<SquareItemModel>> type = new TypeToken<List<SquareItemModel>>() {
        };
        // Reads the own_squares.list cache file; this fragment only reads it and never writes it.
        List<SquareItemModel> list = JsonUtils.fromJson(CacheFiles.getFile(getContext().getApplicationContext(), "own_squares.list"), type.getType());
        // No squares have come yet: nothing to show.
        if (list == null) {
            return;
        }
        // The cached list is sorted with SquareComparator before display, while network results
        // are shown in the order they arrive.
        Collections.sort(list, new SquareComparator());
        // squareAdapter is created in loadData, so this check skips the update if the fallback
        // runs before that.
        if (squareAdapter != null) {
            squareAdapter.setNewData(list);
        }
    }
}
