/*
 * Hosts the chat area: four pages (chat room, ranking, group and message list) in a ViewPager
 * under a SlidingTabLayout, plus a scrolling notice banner and a top snackbar for connection
 * state. initView binds the views. initData then builds the pages, opens the chat room on the
 * session's default room, selects currentTab and applies any badge value stored earlier. EventBus
 * events drive the rest: RoomEvent sets the room id or the notice text, the sticky RoomUpdateEvent
 * toggles the dot on the message tab, and NetworkStateEvent shows connection tips. The host
 * activity must be a BuyHallActivity, because initData and the "init" event both cast to it.
 */
package com.ixnetro.lot.component.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.utils.UnreadMsgUtils;
import com.flyco.tablayout.widget.MsgView;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.chat.ui.fragment.ChatGroupFragment;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.BuyHallActivity;
import com.ixnetro.lot.component.ui.activity.NoticeDetailActivity;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.NoticeModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.event.RoomUpdateEvent;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.marqueeview.Marquee2View;
import com.sun.easysnackbar.EasySnackBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ChatMediaFragment extends BaseFragment2 {
    private View snackbarRoot;
    private Marquee2View noticeView;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Indexed by page position; its length also tells updateMsgBadge whether the tabs have been
     * built.
     */
    private final String[] tabTitles = {"大厅", "高手榜", "计划群", "我的消息"};
    private ChatRoomFragment chatFragment;
    private ChatPagerAdapter pagerAdapter;
    /**
     * Set through newInstance; a value of 1 makes the "init" room event always use the default
     * room.
     */
    private int roomType;
    private int currentTab = 0;
    private NoticeModel notice;
    /**
     * Last value from RoomUpdateEvent, kept so a value that arrives before the tabs exist can be
     * applied in initData.
     */
    private int badgeValue;

    public static ChatMediaFragment newInstance(int type) {
        ChatMediaFragment fragment = new ChatMediaFragment();
        fragment.roomType = type;
        return fragment;
    }

    public void setCurrentTab(int currentTab) {
        // Only takes effect if called before initData, which applies it once.
        this.currentTab = currentTab;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_media;
    }

    @Override
    protected void initView(View view) {
        snackbarRoot = view.findViewById(R.id.top_snackbar_root);
        noticeView = view.findViewById(R.id.mv_notice);
        noticeView.setTextSpeed(0.80f);
        tabLayout = view.findViewById(R.id.stl_shortcut);
        viewPager = view.findViewById(R.id.vp_chat);
        noticeView.setOnClickListener((v) -> {
            // Opens the detail screen only for a chat-room notice whose openStatus is 1; in every
            // other case the click does nothing.
            if (notice != null && notice.isChatRoomNotice && notice.openStatus == 1) {
                startActivity(new Intent(activity, NoticeDetailActivity.class).putExtra("NOTICE_MODEL", notice));
            }
        });
        // The close icon hides the whole system notice row, not only the banner.
        view.findViewById(R.id.imv_chat_close).setOnClickListener((v) -> view.findViewById(R.id.ll_system_notice).setVisibility(View.GONE));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Fails with a ClassCastException unless the host activity is a BuyHallActivity.
        BuyHallActivity activity = (BuyHallActivity) this.activity;
        LotteryModel selectedLottery = activity.getSelectedLottery();
        chatFragment = ChatRoomFragment.newInstance(UserSession.getInstance().defaultRoomId,
                true, selectedLottery);
        // Records the default room as current, matching the room the chat fragment was just
        // created with.
        UserSession.getInstance().setCurrentRoomId(UserSession.getInstance().defaultRoomId);
        fragments.add(chatFragment);
        fragments.add(new ProficientFragment());
        fragments.add(new ChatGroupFragment());
        DialogueListFragment dialogueListFragment = new DialogueListFragment();
        // The message list can send the user back to the first (chat room) tab through this
        // callback.
        dialogueListFragment.setCallback(() -> tabLayout.setCurrentTab(0));
        fragments.add(dialogueListFragment);
        pagerAdapter = new ChatPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The tab layout is linked to the pager before currentTab is selected, so the selection
        // can move the pager; a limit of 3 keeps all four pages alive.
        tabLayout.setViewPager(viewPager);
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setCurrentTab(currentTab);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                LogUtil.log("onTabSelect=" + position);
                // Leaving the chat room tab hides its input panel; coming back does not reopen it.
                if (position != 0) {
                    chatFragment.hideInputPanel();
                }
            }

            @Override
            public void onTabReselect(int position) {
                LogUtil.log("onTabReselect=" + position);
            }
        });
        // Applies a badge value that the sticky event may have stored before the tabs existed.
        updateMsgBadge(badgeValue);
    }

    public void selectTab(int index) {
        if (tabLayout != null) {
            tabLayout.setCurrentTab(index);
        }
    }

    /**
     * Returns the instance from the fragments list at the pager's position, because the adapter's
     * getItem simply reads that list.
     */
    public Fragment getCurrentFragment() {
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RoomEvent event) {
        // "init" acts only while the chat fragment has no room id. It picks the default room when
        // no lottery is selected or roomType is 1, and otherwise the room mapped from the lottery
        // class name. The session's current room changes only if the chat page is visible, but the
        // chat fragment always receives the id.
        switch (event.type){
            case "init":
                if(chatFragment!=null) {
                    if (TextUtils.isEmpty(chatFragment.getRoomId())) {
                        BuyHallActivity activity = (BuyHallActivity) this.activity;
                        LotteryModel lotteryModel = activity.getSelectedLottery();
                        String classRoomId;
                        if (lotteryModel == null || roomType == 1) {
                            classRoomId = UserSession.getInstance().defaultRoomId;
                        } else {
                            classRoomId = UserSession.getInstance().getRoomIdByClass(lotteryModel.lotteryClassName);
                        }
                        if (chatFragment.getUserVisibleHint()) {
                            UserSession.getInstance().setCurrentRoomId(classRoomId);
                        }
                        chatFragment.setRoomId(classRoomId);
                    }
                }
                break;
            case "initRoom":
            // Both events reload the notice from the session and fall back to the default notice
            // when there is none or its openStatus is not 1.
            case "chatroomNoticeNotify":
                notice = UserSession.getInstance().getNotice();
                if (notice == null) {
                    noticeView.setContent(UserSession.getInstance().defaultNotice);
                } else {
                    noticeView.setContent(notice.openStatus == 1 ? notice.content : UserSession.getInstance().defaultNotice);
                }
                break;
        }
    }

    /**
     * Sticky, so a value posted before registration is still delivered. It is stored for initData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEvent(RoomUpdateEvent event) {
        // Stored before the tab check so that initData can apply it once the tabs exist.
        badgeValue = event.value;
        if (tabLayout != null) {
            updateMsgBadge(event.value);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkStateEvent event) {
        // States -1 to 3 each show a tip; only the connected state (2) passes -1 as duration, the
        // others pass -2, and unknown states show nothing.
        switch (event.state) {
            case -1:
                showTopTips("连接已断开", -2);
                break;
            case 0:
                showTopTips("正在初始化连接", -2);
                break;
            case 1:
                showTopTips("正在连接到聊天室", -2);
                break;
            case 2:
                showTopTips("已连接到聊天室", -1);
                break;
            case 3:
                showTopTips("连接已断开，正在尝试重连", -2);
                break;
            default:
                break;
        }
    }

    public void setPlayWay(PlayWayModel model) {
        if (chatFragment != null) {
            chatFragment.setPlayWay(model);
        }
    }

    private void updateMsgBadge(int value) {
        // Tab count equals the title count only after setViewPager has built the tabs, so tab
        // index 3 (the message tab) exists. A positive value shows a plain dot, not a number.
        if (tabLayout.getTabCount() == tabTitles.length) {
            if (value > 0) {
                tabLayout.showDot(3);
                tabLayout.setMsgMargin(3, 8, 2);
                MsgView msgView = tabLayout.getMsgView(3);
                if (msgView != null) {
                    UnreadMsgUtils.setSize(msgView, (int) getResources().getDimension(R.dimen.dp_6));
                }
            } else {
                tabLayout.hideMsg(3);
            }
        }
    }

    private void showTopTips(String text, int duration) {
        // Inflates a fresh tip view into the snackbar root on each call.
        final View snackbarView = EasySnackBar.convertToContentView(snackbarRoot, R.layout.layout_chat_top_tips);
        TextView textView = snackbarView.findViewById(R.id.tvTips);
        textView.setText(text);
        EasySnackBar.make(snackbarRoot, snackbarView, duration, true).show();
    }

    /**
     * Reads pages and titles from the outer fields; the count follows the fragments list, so
     * tabTitles needs at least that many entries.
     */
    private class ChatPagerAdapter extends FragmentPagerAdapter {

        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
