package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.NoScrollViewPager;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.chat.model.PublishConfigModel;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.MainPagerAdapter;
import com.ixnetro.lot.component.ui.list.BuyHallFragment;
import com.ixnetro.lot.component.ui.list.LotteryHallFragment;
import com.ixnetro.lot.component.ui.list.MineFragment;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.ServiceConfig;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;
import java.util.List;

/**
 * The lottery part's home: a tab bar over a pager whose pages, in tab order, are the buy hall,
 * the lottery hall and the user's own page.
 */
public class MainActivity extends BaseActivity {

    private NoScrollViewPager viewPager;
    private RadioGroup tabs;
    private long lastBackPressTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lot_main;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        viewPager = findViewById(R.id.vp_lot_main);
        tabs = findViewById(R.id.rg_lot_tabs);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new BuyHallFragment());
        fragments.add(new LotteryHallFragment());
        fragments.add(new MineFragment());
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
        // Every page is made at the start: a page made while its tab is selected would start a
        // fragment transaction inside the pager's own (MineFragment's onResume selects a tab).
        viewPager.setOffscreenPageLimit(2);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            int position = i;
            tabs.getChildAt(i).setOnClickListener(v -> selectTab(position));
        }
        checkUpdate();
        Beta.checkUpgrade(false, false);
    }

    public void selectTab(int position) {
        tabs.check(tabs.getChildAt(position).getId());
        viewPager.setCurrentItem(position);
    }

    /**
     * The server's switches: the chat-room flag that the lot screens read (when open, the chat
     * connects, as in the chat home), and the download address.
     */
    private void checkUpdate() {
        ChatRepository.getInstance().getConfig()
                .compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new ApiCallback<ServiceConfig>() {
                    @Override
                    protected void onSuccess(long systemTime, ServiceConfig serviceConfig) {
                        boolean open = "open".equals(serviceConfig.chatRoomOpenStatus);
                        if (open && !ChatRoomManager.getInstance().getRoomState().isOpen()) {
                            ChatRoomManager.getInstance().connect();
                        }
                        PrefUtils.putBoolean("key_show_chat_room", open);
                    }
                });

        ChatRepository.getInstance().getPublishConfig()
                .compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(new ApiCallback<PublishConfigModel>() {
                    @Override
                    protected void onSuccess(long systemTime, PublishConfigModel response) {
                        AppUpdateConfig.getInstance().downloadUrl = response.BUY_ADDRESS;
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A second back press within 2 s leaves the app. */
    private void confirmExit() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtils.show("再按一次退出程序");
        } else {
            startActivity(new Intent(this, FixLeakActivity.class));
            finish();
        }
    }
}
