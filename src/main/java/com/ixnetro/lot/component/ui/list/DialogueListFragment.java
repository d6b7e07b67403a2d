/*
 * Shows a paged, newest-first list of dialogues that merges private chats read back from
 * ChatDbManager with room entries kept only in memory. loadDialogues fetches 20 items at offset
 * page * 20. Entries with a chatId are tagged with the account openid and saved to the database.
 * Room-only entries go into pendingDialogues. subscribeDialogues then resubscribes to the database
 * stream, adds pendingDialogues to each emission, sorts the result and passes it to showDialogues.
 * Pull-to-refresh and several events reset to page 0, load-more advances the page, and item child
 * clicks open or delete a dialogue.
 */
package com.ixnetro.lot.component.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.ListDividerDecoration;
import com.ixnetro.base.widget.LoadMoreView;
import com.ixnetro.base.widget.RecyclerViewNoBugLinearLayoutManager;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.OwnMessageAdapter;
import com.ixnetro.lot.component.ui.activity.MoreGroupActivity;
import com.ixnetro.lot.component.ui.activity.PrivateChatActivity;
import com.ixnetro.lot.component.ui.activity.PrivateChatService2ClientActivity;
import com.ixnetro.lot.db.ChatDbManager;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.event.DataEvent;
import com.ixnetro.lot.event.RoomUpdateEvent;
import com.ixnetro.lot.event.SocketEvent;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.NotReadModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.okhttp.ResponseCallback;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.EasySwipeMenuLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * description:聊一聊
 */
public class DialogueListFragment extends BaseFragment2 implements
        SwipeRefreshLayout.OnRefreshListener
        , BaseQuickAdapter.OnItemChildClickListener
        , BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Spinner state is read in loadDialogues to decide whether it must be stopped after a
     * response.
     */
    private SwipeRefreshLayout refreshLayout;

    private OwnMessageAdapter messageAdapter;

    /**
     * Zero-based page index that becomes a request offset of page * 20, so page 2 asks for items
     * 40 to 59; onRefresh resets it to 0 and onLoadMoreRequested increments it.
     */
    private int page = 0;

    /**
     * Receives onRoomClick when the tapped room is the current room; it may be null, and
     * openDialogue checks for that.
     */
    private Callback2 callback;

    /**
     * Room-only dialogues from the server, which are never written to the database; the list is
     * recreated on each page-0 response and added to every database emission so rooms stay visible
     * whenever the database list changes.
     */
    private List<DialogueModel> pendingDialogues;

    /**
     * The active database subscription; it is disposed before a new one is made so only one stream
     * feeds the adapter.
     */
    private Disposable dialogueSubscription;

    /**
     * Posts the delayed refreshes from socket events; onDestroy removes whatever is still pending.
     */
    private Handler handler = new Handler();

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }


    @Override
    protected void initView(View rootView) {

        // The spinner starts on so the list shows loading until loadDialogues ends it on success,
        // failure or missing session.
        refreshLayout = rootView.findViewById(R.id.swf_root_chathistory);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary));
        refreshLayout.setRefreshing(true);

        // Starts with no rows; showDialogues supplies all data later.
        messageAdapter = new OwnMessageAdapter(null);

        RecyclerView recyclerView = rootView.findViewById(R.id.rcv_chats);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 0, R.drawable.shape_divider_horizontal));

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(getContext()));
        // Stable ids must be enabled before setAdapter, because RecyclerView rejects the change
        // once the adapter has observers.
        messageAdapter.setHasStableIds(true);
        messageAdapter.setLoadMoreView(new LoadMoreView());
        // Binds load-more to this RecyclerView so reaching the end calls onLoadMoreRequested.
        messageAdapter.setOnLoadMoreListener(this, recyclerView);

        recyclerView.setAdapter(messageAdapter);

        messageAdapter.setOnItemChildClickListener(this);

    }

    /**
     * Routes by account type first: account type 3 always opens PrivateChatService2ClientActivity.
     * Otherwise role type 3 goes through openServiceChat and any other role opens
     * PrivateChatActivity. The role is stored on the session before launching, and the chat is
     * marked read whichever branch ran.
     */
    private void openChat(String chatId, Role role) {
        ChatAccountModel accountModel = UserSession.getInstance().chatAccount;
        UserSession.getInstance().role = role;
        if (accountModel.type == 3) {
            Intent intent = new Intent(getContext(), PrivateChatService2ClientActivity.class);
            intent.putExtra("chatId", chatId);
            startActivity(intent);
        } else {
            if (role.getType() == 3) {
                UserSession.getInstance().openServiceChat(context, chatId);
            } else {
                Intent intent = new Intent(getContext(), PrivateChatActivity.class);
                intent.putExtra("chatId", chatId);
                startActivity(intent);
            }
        }
        //进入聊天室标记为已读
        ChatDbManager.getInstance().markRead(chatId);
    }

    /**
     * The spinner follows visibility, and only a visible fragment reloads from page 0 on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLayout.setRefreshing(getUserVisibleHint());
        if (getUserVisibleHint()) {
            onRefresh();
        }
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        onRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketEvent socketEvent) {
        // Only the three room and init socket types schedule a refresh; every other type is
        // ignored.
        switch (socketEvent.type) {
            case "init":
            case "removeFromRoomNotify":
            case "releaseFromRoomNotify":
                // 稍后刷新，等待服务端数据更新
                handler.postDelayed(() -> onRefresh(), 1000L);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isLazyLoad() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Needs both a chat account and a non-empty access token; without them it only stops the
     * spinner, and no request or empty view follows.
     */
    private void loadDialogues() {
        if (UserSession.getInstance().chatAccount != null
                && !TextUtils.isEmpty(ChatRoomManager.getInstance().accessToken)) {

            ApiClient.getInstance().getDialogues(page * 20, 20)
                    .compose(ApiSchedulers.ioToMain())
                    .compose(bindToLifecycle())
                    .subscribe(new ApiCallback<List<DialogueModel>>() {
                        @Override
                        protected void onSuccess(long systemTime, List<DialogueModel> dialogueModels) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            // A page-0 response discards earlier room entries, and later pages add
                            // to the same list.
                            if (page == 0) {
                                pendingDialogues = new ArrayList<>();
                            }
                            List<DialogueModel> dialogues = new ArrayList<>();
                            // Entries with a chatId go to the database. Room entries are kept only
                            // when the session has an init message for the room and rooms are
                            // enabled. Entries with neither id are dropped.
                            for (DialogueModel model : dialogueModels) {
                                if (!TextUtils.isEmpty(model.chatId)) {
                                    model.openId = UserSession.getInstance().chatAccount.openid;
                                    dialogues.add(model);
                                } else if (!TextUtils.isEmpty(model.roomId)) {
                                    if (UserSession.getInstance().getServerInitMessage(model.roomId) != null) {
                                        if (AppUpdateConfig.getInstance().isRoomEnabled()){
                                            pendingDialogues.add(model);
                                        }
                                    }
                                }
                            }
                            // Only chat entries are saved. The adapter is filled from the database
                            // stream in subscribeDialogues, not from this response, so saving must
                            // come first.
                            ChatDbManager.getInstance().saveDialogues(dialogues);
                            subscribeDialogues();
                        }

                        @Override
                        protected void onFailure(int errorCode, String error) {
                            super.onFailure(errorCode, error);
                            if (refreshLayout != null && refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);
                            // The empty view is shown only when the first page fails: a network
                            // error maps to code 1 and any other error maps to code 2.
                            if (page == 0) {
                                showEmptyView(errorCode == ApiCallback.NETWORK_ERROR ? 1 : 2, error);
                            }
                            ToastUtils.show(error);
                        }
                    });
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        page = 0;
        loadDialogues();
    }

    /**
     * Without an account openid there is no subscription, so the list keeps its previous contents.
     */
    private void subscribeDialogues() {
        ChatAccountModel accountModel = UserSession.getInstance().chatAccount;
        if (accountModel != null && !TextUtils.isEmpty(accountModel.openid)) {
            if (dialogueSubscription != null && !dialogueSubscription.isDisposed()) {
                dialogueSubscription.dispose();
            }
            dialogueSubscription = ChatDbManager.getInstance()
                    .observeDialogues(accountModel.openid)
                    .compose(ApiSchedulers.applySchedulers())
                    .compose(bindToLifecycle())
                    .subscribe(new Consumer<List<DialogueModel>>() {

                        @Override
                        public void accept(List<DialogueModel> dialogueModels) {
                            // Room entries are added to the emitted list itself before sorting, so
                            // each emission shows database chats and rooms together.
                            if (pendingDialogues != null && pendingDialogues.size() > 0) {
                                dialogueModels.addAll(pendingDialogues);
                            }
                            Collections.sort(dialogueModels, new Comparator<DialogueModel>() {
                                @Override
                                public int compare(DialogueModel o1, DialogueModel o2) {
                                    // The comparator returns the sign of the long difference
                                    // rather than a cast of it, so large gaps cannot overflow int.
                                    // For o1 = 1000 and o2 = 2000 the diff is 1000 and it returns
                                    // 1, which puts o1 after o2 and gives newest first.
                                    long diff = o2.timestamp - o1.timestamp;
                                    if (diff > 0L) {
                                        return 1;
                                    } else if (diff < 0L) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                            showDialogues(dialogueModels);
                        }

                    }, Throwable::printStackTrace);
        }
    }

    /**
     * The full merged list replaces the adapter data each time; whether more pages exist is judged
     * from how much the list grew.
     */
    private void showDialogues(List<DialogueModel> dialogues) {
        LogUtil.d("showDialogues: " + dialogues.size());
        int oriSize = messageAdapter.getData().size();
        messageAdapter.setNewData(dialogues);
        // On page 0 a list shorter than 20 ends paging and hides the load-more footer, and an
        // empty list also shows the no-data view.
        if (page == 0) {
            if (dialogues.size() < 20) {
                messageAdapter.loadMoreEnd(true);
            } else {
                messageAdapter.loadMoreComplete();
            }
            if (dialogues.isEmpty()) {
                showEmptyView(0, getString(R.string.request_no_data));
            }
        } else {
            // Later pages compare growth against the previous size. For example, 40 rows growing
            // to 55 is an increase of 15, which is under 20, so paging ends.
            if (dialogues.size() - oriSize < 20) {
                messageAdapter.loadMoreEnd(true);
            } else {
                messageAdapter.loadMoreComplete();
            }
        }
    }

    @Override
    public void onLoadMoreRequested() {
        page++;
        loadDialogues();
    }

    /**
     * Any lottery data event reloads page 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataEvent<LotteryModel> lotteryEvent) {
        onRefresh();
    }

    /**
     * Applies only while visible: the list is cleared and the spinner shown before reloading so
     * stale rows do not remain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatRefreshEvent refreshEvent) {
        if (getUserVisibleHint()) {
            messageAdapter.setNewData(null);
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int viewId = view.getId();
        // The swipe menu's right button deletes the row, and tapping the row content opens it.
        switch (viewId) {
            case R.id.fl_right:
                deleteDialogue(position);
                break;
            case R.id.rl_content:
                openDialogue(position);
                break;
        }
    }

    /**
     * A chat dialogue resolves the other party's role off the main thread and opens the chat on
     * the main thread; a null role or an error does nothing. A room dialogue either hands control
     * to the callback when it is the current room, or opens MoreGroupActivity with the room's init
     * message.
     */
    private void openDialogue(int position) {
        DialogueModel dialogue = messageAdapter.getData().get(position);
        if (!TextUtils.isEmpty(dialogue.chatId)) {
            Single.just(dialogue)
                    .map(new Function<DialogueModel, Role>() {

                        @Override
                        public Role apply(DialogueModel dialogueModel) throws Exception {
                            // The peer is the sender unless the account itself sent the message,
                            // in which case it is the receiver.
                            String openid = dialogueModel.sender;
                            if (UserSession.getInstance().chatAccount.openid.equals(dialogueModel.sender)) {
                                openid = dialogueModel.receiver;
                            }
                            return UserSession.getInstance().getRole(openid, dialogueModel.attachment);
                        }
                    }).compose(ApiSchedulers.singleIoToMain())
                    .subscribe(new SingleObserver<Role>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onSuccess(Role role) {
                            openRoleChat(role);
                        }

                        public void openRoleChat(Role role) {
                            if (role != null) {
                                openChat(dialogue.chatId, role);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        } else {
            if (!TextUtils.isEmpty(dialogue.roomId)) {
                if (dialogue.roomId.equals(UserSession.getInstance().currentRoomId)) {
                    if (callback != null)
                        callback.onRoomClick();
                } else {
                    ServerInitMessage serverInitMessage = UserSession.getInstance().getServerInitMessage(dialogue.roomId);
                    if (serverInitMessage != null) {
                        Intent intent = new Intent(context, MoreGroupActivity.class);
                        intent.putExtra("ServerInitMessage", serverInitMessage);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Acts only on chat dialogues, and room entries are left untouched. The server delete result
     * is only logged. Local state is updated right away: the swipe menu closes, unread counters
     * are cleared, and the chat is marked read and deleted in the database. The adapter's data is
     * not edited here.
     */
    private void deleteDialogue(int position) {

        final DialogueModel dialogue = messageAdapter.getData().get(position);
        if (dialogue != null) {
            if (!TextUtils.isEmpty(dialogue.chatId)) {
                //请求网络,删除聊天.
                ApiClient.getInstance().deleteDialogue(this, dialogue.getJoinedChatId(), new ResponseCallback<JsonObject>() {
                    @Override
                    protected void onSuccess(long systemTime, JsonObject result) {
                        LogUtil.d("deleteDialogue onSuccess");
                    }
                });

                //关闭侧滑按钮
                EasySwipeMenuLayout menuLayout = (EasySwipeMenuLayout) messageAdapter.getViewByPosition(position, R.id.swipe_menu);
                if (menuLayout != null) {
                    menuLayout.closeMenu();
                }
                //改变内存中nodread的值..
                List<NotReadModel> notReads = UserSession.getInstance().notReadList;
                if (notReads != null && notReads.size() > 0) {
                    // For example, entries for this chat with counts 3 and 2 and a session total
                    // of 10 give clearedCount 5 and a new total of 5, so RoomUpdateEvent(1) is
                    // posted.
                    int clearedCount = 0;
                    for (int i = 0; i < notReads.size(); i++) {
                        if (notReads.get(i).chatId.equals(dialogue.chatId)) {
                            clearedCount += notReads.get(i).count;
                            notReads.get(i).count = 0;
                        }
                    }
                    UserSession.getInstance().unreadCount = UserSession.getInstance().unreadCount - clearedCount;

                    // Sticky posting lets subscribers that register later still receive the latest
                    // unread state, which is 1 when unread messages remain and 0 otherwise.
                    if(UserSession.getInstance().unreadCount > 0) {
                        EventBus.getDefault().postSticky(new RoomUpdateEvent(1));
                    }else {
                        EventBus.getDefault().postSticky(new RoomUpdateEvent(0));
                    }
                }

                Map<String, Integer> customerUnread = UserSession.getInstance().customerUnreadMap;
                if (customerUnread != null && customerUnread.size() > 0) {
                    // Only an existing entry for this chat is set to 0; a chat that has no entry
                    // is not added.
                    for (String key : customerUnread.keySet()) {
                        if (key.equals(dialogue.chatId)) {
                            customerUnread.put(dialogue.chatId, 0);
                        }
                    }
                }
                ChatDbManager.getInstance().markRead(dialogue.chatId);
                ChatDbManager.getInstance().deleteDialogue(dialogue);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued delayed refreshes so none run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Code 1 shows the network error, code 2 shows the request failure with a fallback text when
     * the message is empty, and 0 or any other code shows the given message as no data. Tapping
     * the view shows the spinner and reloads page 0. Each call replaces the adapter's empty view.
     */
    private void showEmptyView(int errorCode, String errorMsg) {
        View emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null);
        ImageView emptyIcon = emptyView.findViewById(R.id.iv_empty_view);
        TextView emptyText = emptyView.findViewById(R.id.tv_error_msg);
        switch (errorCode) {
            case 1:
                emptyIcon.setImageResource(R.drawable.ic_empty_network_error);
                emptyText.setText("网络连接异常，刷新试试~");
                break;
            case 2:
                emptyIcon.setImageResource(R.drawable.ic_empty_request_failed);
                emptyText.setText(TextUtils.isEmpty(errorMsg) ? "请求出错，点击刷新试试~" : errorMsg);
                break;
            case 0:
            default:
                emptyIcon.setImageResource(R.drawable.ic_empty_without_data);
                emptyText.setText(errorMsg);
                break;
        }
        emptyView.setOnClickListener(view -> {
            refreshLayout.setRefreshing(true);
            onRefresh();
        });
        messageAdapter.setEmptyView(emptyView);
    }

    /**
     * Lets the host react when the user taps the room that is already current.
     */
    public interface Callback2 {
        void onRoomClick();
    }

}
