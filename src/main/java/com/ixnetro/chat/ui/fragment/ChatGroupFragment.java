/*
 * Shows the session's chat accounts in a swipeable pager and a list of group rooms, and opens a
 * private chat or a group screen on tap. initData first paints both from UserSession's cached
 * accountList and roomMap, then asks ChatRepository for fresh accounts and rooms. Pull-to-refresh
 * and the reload text repeat those two requests. AppUpdateConfig's update flag picks which
 * repository endpoint each load calls. Room results are written back into UserSession.roomMap, and
 * a RoomEvent saying a room was deleted or the user was removed drops that row and reloads the
 * rooms.
 */
package com.ixnetro.chat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ChatAccountPagerAdapter;
import com.ixnetro.lot.adapter.MoreChatRoomAdapter;
import com.ixnetro.lot.component.ui.activity.MoreGroupActivity;
import com.ixnetro.lot.component.ui.activity.PrivateChatActivity;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.okhttp.ResponseCallback;
import com.ixnetro.lot.util.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own refresh listener and as the click listener handed to every
 * ChatAccountPagerAdapter built here, so swipes and account taps come back to onRefresh and
 * onAccountClick.
 */
public class ChatGroupFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener,
        ChatAccountPagerAdapter.OnAccountClickListener {
    private SwipeRefreshLayout refreshLayout;
    private ViewPager pager;
    private RelativeLayout emptyLayout;
    private LinearLayout noneFlagLayout;
    private MoreChatRoomAdapter roomAdapter;
    /**
     * Replaced by a new instance on every showAccounts call; the failure callbacks read its page
     * count to decide whether anything is on screen.
     */
    private ChatAccountPagerAdapter pagerAdapter;
    /**
     * The previous and next arrows; updatePagerButtons hides each at its end of the pager.
     */
    private View beforeButton;
    private View nextButton;
    private ProgressBar loadingBar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mgroup;
    }

    @Override
    protected void initView(View view) {
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, cn.xa.gnews.R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(this);
        pager = view.findViewById(R.id.vp_planner);
        // Provisional adapter over the cached session list; initData's showAccounts replaces it
        // straight away.
        pagerAdapter = new ChatAccountPagerAdapter(UserSession.getInstance().accountList, this);
        pager.setAdapter(pagerAdapter);
        loadingBar = view.findViewById(R.id.pb_planner_loading);
        emptyLayout = view.findViewById(R.id.container_none_planner);
        noneFlagLayout = view.findViewById(R.id.container_none_planner_flag);
        RecyclerView roomList = view.findViewById(R.id.rcv_groups);
        roomList.setHasFixedSize(true);
        roomList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with no data and is filled by fillRoomsFromSession and then by the room loads.
        roomAdapter = new MoreChatRoomAdapter(null);
        roomList.setAdapter(roomAdapter);
        // getItem is checked for null so a stale position opens nothing.
        roomAdapter.setOnItemClickListener((adapter, view1, position) -> {
            ServerInitMessage message = roomAdapter.getItem(position);
            if (message != null) {
                openGroup(message);
            }
        });

        beforeButton = view.findViewById(R.id.imv_chat_room_before);
        nextButton = view.findViewById(R.id.imv_chat_room_next);
        beforeButton.setOnClickListener(v -> {
            int cur = pager.getCurrentItem();
            if (cur != 0) {
                pager.setCurrentItem(cur - 1);
            }
        });
        nextButton.setOnClickListener(v -> {
            int cur = pager.getCurrentItem();
            // Stops at the last page: with 3 accounts, cur 2 equals 3 - 1 and the click does
            // nothing.
            if (cur != pagerAdapter.getCount() - 1) {
                pager.setCurrentItem(cur + 1);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the arrows in step when the user swipes instead of tapping them.
                updatePagerButtons(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        view.findViewById(R.id.tv_load_special).setOnClickListener(v -> loadChatAccounts());
    }

    /**
     * With 3 pages, i = 0 hides the previous arrow and shows next, and i = 2 shows previous and
     * hides next. With 0 or 1 pages, i = 0 is at least count - 1, so both arrows are hidden.
     */
    private void updatePagerButtons(int i) {
        beforeButton.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(i >= pagerAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void openGroup(ServerInitMessage message) {
        Intent intent = new Intent(context, MoreGroupActivity.class);
        intent.putExtra("ServerInitMessage", message);
        startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Cached data is shown before the requests so the screen is filled while they run; both
        // network loads return early when no chat account is set.
        showAccounts(UserSession.getInstance().accountList);
        fillRoomsFromSession();
        loadChatAccounts();
        loadServerRooms();
    }

    private void fillRoomsFromSession() {
        Map<String, ServerInitMessage> rooms = UserSession.getInstance().roomMap;
        if (rooms != null && !rooms.isEmpty()) {
            List<ServerInitMessage> messageList = new ArrayList<>();
            for (Map.Entry<String, ServerInitMessage> entry : rooms.entrySet()) {
                ServerInitMessage message = entry.getValue();
                // Uses the same threshold as loadServerRooms, types below 3 are left out; unlike
                // that path, no row index is set here.
                if (message.getType() >= 3) {
                    messageList.add(message);
                }
            }
            roomAdapter.setNewData(messageList);
        }
    }

    @Override
    public void onAccountClick(ChatAccountModel account) {
        // A null session chatAccount means no one is logged in, so the tap is ignored.
        if (account == null || UserSession.getInstance().chatAccount == null) {
            return;
        }
        // An own account with a type above 0 may not open private chats; a toast is shown and
        // nothing starts.
        if (UserSession.getInstance().chatAccount.type > 0) {
            ToastUtils.showToast("系统内部人员不可以相互聊天");
            return;
        }
        // A fresh Role is stored in the session and bound to the tapped account; the intent
        // carries no extras, so the choice is recorded only through UserSession.
        Role role = new Role();
        UserSession.getInstance().role = role;
        UserSession.getInstance().bindRole(role, account);
        startActivity(new Intent(getContext(), PrivateChatActivity.class));
    }

    @Override
    public void onRefresh() {
        loadChatAccounts();
        loadServerRooms();
    }

    /**
     * Not logged in: stops the refresh spinner and returns without a request. Otherwise hides the
     * "none" flag and shows the progress bar until a callback ends it.
     */
    private void loadChatAccounts() {
        //判断当前是否登录
        if (UserSession.getInstance().chatAccount == null) {
            refreshLayout.setRefreshing(false);
            return;
        }
        noneFlagLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // Both branches filter and display the result in the same way and differ only in the
        // repository call.
        if (AppUpdateConfig.getInstance().hasBaiduUpdate()) {
            ChatRepository.getInstance().loadAccounts(this, new ResponseCallback<List<ChatAccountModel>>() {
                @Override
                protected void onSuccess(long systemTime, List<ChatAccountModel> list) {
                    refreshLayout.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    if (list == null) {
                        showAccounts(null);
                    } else {
                        // keep only accounts of type 2
                        Iterator<ChatAccountModel> iterator = list.iterator();
                        // Removes in place through the iterator: types [1, 2, 2, 0] leave two
                        // accounts. If no account has type 2, showAccounts gets an empty list and
                        // shows the empty layout.
                        while (iterator.hasNext()) {
                            if (iterator.next().type != 2) {
                                iterator.remove();
                            }
                        }
                        showAccounts(list);
                    }
                }

                @Override
                protected void onFailure(int code, String message) {
                    refreshLayout.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    // A failure keeps the pager as it was; the flag appears only when the pager
                    // has no pages.
                    boolean hasAccount = pagerAdapter != null && pagerAdapter.getCount() > 0;
                    noneFlagLayout.setVisibility(hasAccount ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            loadChatAccountsPublic();
        }
    }

    /**
     * Same callback handling as the other branch of loadChatAccounts, against loadPublishAccounts.
     */
    private void loadChatAccountsPublic() {
        ChatRepository.getInstance().loadPublishAccounts(this, new ResponseCallback<List<ChatAccountModel>>() {
            @Override
            protected void onSuccess(long systemTime, List<ChatAccountModel> list) {
                refreshLayout.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                if (list == null) {
                    showAccounts(null);
                } else {
                    // keep only accounts of type 2
                    Iterator<ChatAccountModel> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().type != 2) {
                            iterator.remove();
                        }
                    }
                    showAccounts(list);
                }
            }

            @Override
            protected void onFailure(int code, String message) {
                refreshLayout.setRefreshing(false);
                loadingBar.setVisibility(View.GONE);
                boolean hasAccount = pagerAdapter != null && pagerAdapter.getCount() > 0;
                noneFlagLayout.setVisibility(hasAccount ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Null and empty lists are treated alike. The pager is made INVISIBLE rather than GONE, so it
     * keeps its space. A new adapter is always built, even for null, which puts the pager back on
     * page 0; that is why the arrows are reset for index 0.
     */
    private void showAccounts(List<ChatAccountModel> list) {
        if (list == null || list.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.INVISIBLE);
            noneFlagLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            noneFlagLayout.setVisibility(View.GONE);
        }
        pagerAdapter = new ChatAccountPagerAdapter(list, this);
        pager.setAdapter(pagerAdapter);
        updatePagerButtons(0);
    }

    /**
     * Skipped when not logged in. The update flag picks loadRoomList or loadServerRoomsPublic.
     */
    private void loadServerRooms() {
        if (UserSession.getInstance().chatAccount == null) {
            // Clears a spinner started by pull-to-refresh even though nothing is requested.
            refreshLayout.setRefreshing(false);
            return;
        }
        if (AppUpdateConfig.getInstance().hasBaiduUpdate()) {
            ChatRepository.getInstance().loadRoomList(this, new ResponseCallback<List<ServerInitMessage>>() {
                @Override
                protected void onSuccess(long systemTime, List<ServerInitMessage> list) {
                    refreshLayout.setRefreshing(false);
                    if (list == null) {
                        roomAdapter.setNewData(null);
                    } else {
                        // Every returned room, including types below 3, is cached under its room
                        // id; fillRoomsFromSession filters again when the view is next built.
                        for (ServerInitMessage value : list) {
                            UserSession.getInstance().roomMap.put(value.getRoomId(), value);
                        }
                        // show only rooms of type 3 and above, numbered from 1
                        List<ServerInitMessage> showData = new ArrayList<>(list);
                        Iterator<ServerInitMessage> iterator = showData.iterator();
                        // Numbering counts only kept rows: types [3, 1, 4] give the type 3 room
                        // index 1 and the type 4 room index 2. The copy holds the same objects as
                        // roomMap, so setIndex also changes the cached entries.
                        int index = 1;
                        while (iterator.hasNext()) {
                            ServerInitMessage msg = iterator.next();
                            if (msg.getType() < 3) {
                                iterator.remove();
                            } else {
                                msg.setIndex(index);
                                index += 1;
                            }
                        }
                        roomAdapter.setNewData(showData);
                    }
                }

                @Override
                protected void onFailure(int code, String message) {
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            loadServerRoomsPublic();
        }
    }

    private void loadServerRoomsPublic() {
        // This branch caches every room and shows them all, with no type filter and no index set.
        ChatRepository.getInstance().loadRooms(this, new ResponseCallback<List<ServerInitMessage>>() {
            @Override
            protected void onSuccess(long systemTime, List<ServerInitMessage> list) {
                refreshLayout.setRefreshing(false);
                if (list == null) {
                    roomAdapter.setNewData(null);
                } else {
                    for (ServerInitMessage value : list) {
                        UserSession.getInstance().roomMap.put(value.getRoomId(), value);
                    }
                    List<ServerInitMessage> showData = new ArrayList<>(list);
                    roomAdapter.setNewData(showData);
                }
            }

            @Override
            protected void onFailure(int code, String message) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomEvent event) {
        // Both notify types share the handling: the first row whose room id matches is removed at
        // once, then the full room list is fetched again.
        switch (event.type) {
            case "roomDeleteNotify":
            case "removeFromRoomNotify":
                List<ServerInitMessage> messageList = roomAdapter.getData();
                int pos = -1;
                for (int i = 0; i < messageList.size(); i++) {
                    if (event.roomId.equals(messageList.get(i).getRoomId())) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    roomAdapter.remove(pos);
                }
                // Reloads even when no row matched, so the list follows the server's view.
                loadServerRooms();
                break;
            default:
                break;
        }
    }
}
