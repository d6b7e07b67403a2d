package com.ixnetro.chat.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.chat.adapter.NewsAdapter;
import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.WBVCommonActivity;
import com.ixnetro.lot.event.ChatRefreshEvent;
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
     * The chat socket's "init" lets the list load; it pages on past the first 20 rows, to the end
     * (25). The socket's first "init" may come before the page exists (both start with the
     * screen): the list is emptied and the chat connects anew, as a login does.
     */
    @Test
    public void refreshEventEmptiesTheListAndInitLoadsItPageByPage() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        activity.findViewById(R.id.tab_news).performClick();
        RecyclerView list = activity.findViewById(R.id.rcv_news);
        Await.until(() -> list.getAdapter() != null && ChatRoomManager.getInstance().getRoomState().isOpen()
                && PrefUtils.getBoolean("key_show_chat_room", false));
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().post(new ChatRefreshEvent());
        assertEquals(0, adapter.getData().size());
        ChatRoomManager.getInstance().refresh();
        Await.until(() -> adapter.getData().size() == 20);
        list.scrollToPosition(adapter.getItemCount() - 1);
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
