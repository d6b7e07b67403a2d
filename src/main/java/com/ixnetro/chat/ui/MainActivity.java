/*
 * Runs the four-tab home screen. A view pager holds the message, group, news and own fragments,
 * and radio-button tabs drive it through selectTab, which sends the user to login instead when tab
 * 3 is chosen while logged out. On start it asks the server whether the chat room is open,
 * connecting the room and storing that flag, and reads the publish config to replace the shared
 * download address in AppUpdateConfig. Event-bus subscribers reset the tabs and notification state
 * on a chat refresh, and show or hide the red dot from room update counts. The back key goes
 * through a two-press exit that releases the chat managers.
 */
package com.ixnetro.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.NoScrollViewPager;
import com.ixnetro.chat.model.PublishConfigModel;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.chat.ui.fragment.ChatGroupFragment;
import com.ixnetro.chat.ui.fragment.MessageFragment;
import com.ixnetro.chat.ui.fragment.NewsFragment2;
import com.ixnetro.chat.ui.fragment.OwnFragment;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.MainPagerAdapter;
import com.ixnetro.lot.component.ui.activity.FixLeakActivity;
import com.ixnetro.lot.model.ServiceConfig;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.event.RoomUpdateEvent;
import com.ixnetro.lot.manager.ChatMessageManager;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.PrefsUtil;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Static, so the last back-press time outlives a recreated activity; starting at 0 makes the
     * first press always show the exit prompt.
     */
    private static long lastBackPressTime = 0;

    private NoScrollViewPager viewPager;
    /**
     * Index of the page last shown through selectTab; sent as the login screen's "position" extra
     * when tab 3 is refused.
     */
    private int currentTab = 0;
    private ImageView redPoint;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_main;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Both views are looked up first because initFragments sets the adapter on viewPager, and
        // selectTab and the event handlers use both fields.
        viewPager = findViewById(R.id.fg_container);
        redPoint = findViewById(R.id.imv_red_point);
        initFragments();
        bindTabClicks();
        checkUpdate();
        Beta.checkUpgrade(false, false);
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Switches tab only when the new intent carries "position", falling back to 0 if
        // getIntExtra finds no int there.
        if (intent != null && intent.hasExtra("position")) {
            selectTab(intent.getIntExtra("position", 0));
        }
    }

    /**
     * Priority 1 delivers this before default-priority subscribers on the same thread mode; it
     * moves off the own tab (3) to tab 0, hides the dot and resets the two notification prefs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ChatRefreshEvent chatRefreshEvent) {
        if (viewPager.getCurrentItem() == 3) {
            selectTab(0);
        }
        if (redPoint != null) {
            redPoint.setVisibility(View.GONE);
        }
        PrefsUtil.put(getApplicationContext(), "NotifyClick", -1L);
        PrefsUtil.put(getApplicationContext(), "Notify", "undisplay");
        ChatMessageManager.getInstance().clear();
    }

    /**
     * Checks the matching radio button for positions 0 to 2 only; tab 3 has no case here, and the
     * pager is moved after the login check below.
     */
    public final void selectTab(int position) {
        switch (position) {
            case 0:
                RadioButton msg = findViewById(R.id.tab_msg);
                msg.setChecked(true);
                break;
            case 1:
                RadioButton group = findViewById(R.id.tab_group);
                group.setChecked(true);
                break;
            case 2:
                RadioButton news = findViewById(R.id.tab_news);
                news.setChecked(true);
                break;
            default:
                break;
        }
        if (position == 3) {
            // When logged out, login opens with request code 2 and the method returns early, so
            // currentTab and the visible page stay as they were.
            if (!UserProvider.getInstance().isLogin()) {
                Intent it = new Intent(this, LoginActivity.class);
                it.putExtra("position", currentTab);
                startActivityForResult(it, 2);
                RadioButton msg = findViewById(R.id.tab_msg);
                msg.setChecked(false);
                return;
            }
        }
        currentTab = position;
        viewPager.setCurrentItem(position);
        // Page 3 has no radio button set by this method, so the message tab is unchecked to avoid
        // showing it as selected over the own page.
        if (currentTab == 3) {
            RadioButton msg = findViewById(R.id.tab_msg);
            msg.setChecked(false);
        }
    }

    private void checkUpdate() {
        ChatRepository.getInstance().getConfig()
                .subscribeOn(ApiSchedulers.io())
                .compose(bindToLifecycle())
                .subscribe(new ApiCallback<ServiceConfig>() {
                    @Override
                    protected void onSuccess(long systemTime, ServiceConfig serviceConfig) {
                        // Only the exact string "open" counts; any other status, or null, gives
                        // false.
                        boolean open = "open".equals(serviceConfig.chatRoomOpenStatus);
                        if (open) {
                            // A connect is started only if the room is not already open; a closed
                            // status never disconnects here, it only stores false below.
                            if (!ChatRoomManager.getInstance().getRoomState().isOpen()) {
                                ChatRoomManager.getInstance().connect();
                            }
                        }

                        // The flag is written only when it differs, and
                        // AppUpdateConfig.isRoomEnabled reads this same key.
                        if (open != PrefUtils.getBoolean("key_show_chat_room", false)) {
                            PrefUtils.putBoolean("key_show_chat_room", open);
                        }
                    }
                });

        ChatRepository.getInstance().getPublishConfig()
                .compose(bindToLifecycle())
                .subscribeOn(ApiSchedulers.io())
                .subscribe(new ApiCallback<PublishConfigModel>() {
                    @Override
                    protected void onSuccess(long systemTime, PublishConfigModel response) {
                        // Overwrites the singleton's download address with BUY_ADDRESS on every
                        // successful response.
                        AppUpdateConfig.getInstance().downloadUrl = response.BUY_ADDRESS;
                    }
                });
    }

    private void initFragments() {
        // List order is the tab order: 0 message, 1 group, 2 news, 3 own, matching selectTab's
        // positions.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MessageFragment());
        fragments.add(new ChatGroupFragment());
        fragments.add(new NewsFragment2());
        fragments.add(new OwnFragment());

        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        // After the activity is recreated, the fragment manager may still hold the old fragments;
        // they are all removed so only the new instances below are shown.
        if (list != null && !list.isEmpty()) {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment fragment : list) {
                ft.remove(fragment);
            }
            ft.commitAllowingStateLoss();
        }

        viewPager.setAdapter(new MainPagerAdapter(fm, fragments));
        viewPager.setCurrentItem(currentTab);
        // With four pages, a limit of 3 keeps every page alive whichever one is current.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    private void bindTabClicks() {
        findViewById(R.id.tab_msg).setOnClickListener(v -> selectTab(0));
        findViewById(R.id.tab_group).setOnClickListener(v -> selectTab(1));
        findViewById(R.id.tab_news).setOnClickListener(v -> selectTab(2));
        findViewById(R.id.tab_own).setOnClickListener(v -> selectTab(3));
    }

    /**
     * Being sticky, this also receives the last RoomUpdateEvent already posted when the activity
     * registers; a count above 0 shows the dot, 0 or less hides it, and any exception is only
     * printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEvent(RoomUpdateEvent event) {
        try {
            if (event.count > 0) {
                redPoint.setVisibility(View.VISIBLE);
            } else {
                redPoint.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Fragment getFragmentAt(int position) {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        // Returns null outside the list bounds, including when the fragment manager holds no
        // fragments.
        if (position >= 0 && position < list.size()) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super, so the default back handling does not run; leaving
        // happens only through confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmExit() {
        // Two presses within 2000 ms exit; for example, a press at 10000 then one at 11500 (gap
        // 1500) exits, while one at 12500 (gap 2500) shows the prompt again and resets the time.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.show("再按一次退出程序");
        } else {
            // Before leaving, the chat room and message managers are released, then
            // FixLeakActivity is started and this activity finishes.
            ChatRoomManager.getInstance().release();
            ChatMessageManager.getInstance().clear();
            startActivity(new Intent(this, FixLeakActivity.class));
            finish();
            getApplication().onTerminate();
        }
    }

    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            Fragment fragment = getFragmentAt(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    }
}
