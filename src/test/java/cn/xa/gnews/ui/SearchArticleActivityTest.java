/*
 * Runs the search screen through its cases in order: an empty key, a first request that fails,
 * paging through the hits, a key with no hits, and a new search that replaces the list. Each step
 * waits on the adapter count or a toast, because results arrive asynchronously.
 */
package cn.xa.gnews.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchArticleActivityTest {

    @Test
    public void searchListsHitsFromTheFirstPageAndLoadsMore() throws Exception {
        Screen.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        SearchArticleActivity activity = Robolectric.buildActivity(SearchArticleActivity.class).setup().get();
        EditText key = activity.findViewById(R.id.search_inputText);
        RecyclerView list = activity.findViewById(R.id.search_recyclerView);
        // With the field still empty, submitting only toasts the prompt for a key.
        activity.findViewById(R.id.search_commit).performClick();
        Screen.toast("请输入关键字");

        key.setText("攻略");
        Screen.failRequests();
        activity.findViewById(R.id.search_commit).performClick();
        // A failed request still hides the loading layout, and the same key is submitted again
        // once NetManager is initialised.
        Screen.until(() -> activity.findViewById(R.id.search_loading_layout).getVisibility() == android.view.View.GONE);
        cn.xa.gnews.network.NetManager.INSTANCE.init();
        activity.findViewById(R.id.search_commit).performClick();
        Screen.until(() -> list.getAdapter().getItemCount() == 4);
        // Four hits fill the first page, one pull adds a fifth, and the next pull finds no more.
        Screen.pull(list, false);
        Screen.until(() -> list.getAdapter().getItemCount() == 5);
        Screen.pull(list, false);
        Screen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("没有了"));

        // A search with no hits leaves the list empty instead of keeping the earlier rows.
        key.setText("没有这篇");
        activity.findViewById(R.id.search_commit).performClick();
        Screen.toast("未查询到相关数据");
        assertEquals(0, list.getAdapter().getItemCount());

        key.setText("攻略");
        activity.findViewById(R.id.search_commit).performClick();
        Screen.until(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("剑与远征阵营攻略", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.home_recycleview_item_title)).getText().toString());
    }
}
