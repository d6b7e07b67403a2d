package com.ixnetro.chat.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.chat.adapter.NewsAdapter;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.WBVCommonActivity;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.manager.ChatRoomManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class NewsFragment2Test {

    @Before
    public void config() throws Exception {
        App.config();
    }

    /**
     * A login's chat connects before the chat home it opens exists: its 资讯 page, made after the
     * "init", loads the first 20 rows; an "init" that comes while that page is on its way (the
     * page was made between the socket's open state and its init event) does not add them twice.
     */
    @Test
    public void pageMadeAfterTheLoginsInitLoads() {
        PrefUtils.putBoolean("key_show_chat_room", true);
        LoginActivity login = App.start(LoginActivity.class, null).get();
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        Await.until(() -> UserProvider.getInstance().isLogin() && ChatRoomManager.getInstance().getRoomState().isOpen());
        MainActivity activity = App.start(MainActivity.class, shadowOf(login).getNextStartedActivity()).get();
        activity.findViewById(R.id.tab_news).performClick();
        EventBus.getDefault().post(new RoomEvent("init", null, null));
        RecyclerView list = activity.findViewById(R.id.rcv_news);
        Await.until(() -> list.getAdapter() != null && ((NewsAdapter) list.getAdapter()).getData().size() == 20);
        long second = System.currentTimeMillis() + 1000;
        Await.until(() -> System.currentTimeMillis() > second);
        assertEquals(20, ((NewsAdapter) list.getAdapter()).getData().size());
    }

    /**
     * The chat socket's "init" (before or after the page is made) lets the list load; a refresh
     * event empties it and the chat connects anew, as a login does; it pages on past the first 20
     * rows, to the end (25).
     */
    @Test
    public void refreshEventEmptiesTheListAndInitLoadsItPageByPage() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        activity.findViewById(R.id.tab_news).performClick();
        RecyclerView list = activity.findViewById(R.id.rcv_news);
        Await.until(() -> list.getAdapter() != null && ((NewsAdapter) list.getAdapter()).getData().size() == 20
                && PrefUtils.getBoolean("key_show_chat_room", false));
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().post(new ChatRefreshEvent());
        assertEquals(0, adapter.getData().size());
        ChatRoomManager.getInstance().refresh();
        Await.until(() -> adapter.getData().size() == 20);
        // a page that fails (here the chat session is gone) shows the footer's failure, a tap on it asks again
        String token = ChatRoomManager.getInstance().accessToken;
        ChatRoomManager.getInstance().accessToken = "gone";
        list.scrollToPosition(adapter.getItemCount() - 1);
        Await.until(() -> list.findViewById(R.id.load_more_fail) != null && list.findViewById(R.id.load_more_fail).isShown());
        ChatRoomManager.getInstance().accessToken = token;
        ((View) list.findViewById(R.id.load_more_fail).getParent()).performClick();
        Await.until(() -> adapter.getData().size() == 25);

        list.scrollToPosition(0);
        Await.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(WBVCommonActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("双色球第2024030期开奖分析", article.getStringExtra("title"));
        assertEquals("http://news.example/article/1.html", article.getStringExtra("url"));
        WBVCommonActivity page = App.start(WBVCommonActivity.class, article).get();
        assertEquals("双色球第2024030期开奖分析", ((TextView) page.findViewById(R.id.tv_title_main)).getText().toString());
        assertEquals("http://news.example/article/1.html", shadowOf((WebView) page.findViewById(R.id.wbv_common)).getLastLoadedUrl());
    }
}
