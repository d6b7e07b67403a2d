/*
 * Tests the own tab of the chat home. When logged in, its header shows the chat account's nickname
 * and role, and the setting, follow and online entries each respond. The intent the follow entry
 * starts opens a list holding one followed account. When logged out, the setting button asks for a
 * login instead.
 */
package com.ixnetro.chat.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixnetro.chat.ui.MainActivity;
import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.ChatMultiListActivity;
import com.ixnetro.lot.component.ui.activity.SettingActivity;
import com.ixnetro.lot.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testing.App;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class OwnFragmentTest {

    @Before
    public void config() throws Exception {
        App.config();
    }

    @Test
    public void headerShowsTheChatAccountAndLinksOpenTheirScreens() {
        // Logging in before MainActivity starts makes the home open as a logged-in user.
        App.login("demo", "demo123");
        MainActivity activity = App.start(MainActivity.class, null).get();
        // The chat account arrives asynchronously; the header is read only after it is set.
        Await.until(() -> UserSession.getInstance().chatAccount != null);
        activity.findViewById(R.id.tab_own).performClick();
        assertEquals("彩友小明", ((TextView) activity.findViewById(R.id.own_nickname)).getText().toString());
        assertEquals("会员", ((TextView) activity.findViewById(R.id.tv_header_agent)).getText().toString());

        activity.findViewById(R.id.imv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.container_follow).performClick();
        // The follow entry's intent carries flag follow_list and is reused below to start
        // ChatMultiListActivity itself.
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals("follow_list", follow.getStringExtra("flag"));
        activity.findViewById(R.id.container_online).performClick();
        // The online entry reports the current status in a toast, which appears asynchronously.
        Await.until(() -> "当前状态：在线".equals(ShadowToast.getTextOfLatestToast()));

        ChatMultiListActivity list = App.start(ChatMultiListActivity.class, follow).get();
        RecyclerView rows = list.findViewById(R.id.rcv_multi_list);
        // The test waits for both the adapter count and the laid-out children, because rows are
        // drawn after the data arrives; each row is a plain TextView.
        Await.until(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        assertEquals("计划员老王", ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsAskForALoginWhenLoggedOut() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        activity.findViewById(R.id.imv_setting).performClick();
        // When logged out, the setting button starts LoginActivity for a result, so the test reads
        // getNextStartedActivityForResult instead of getNextStartedActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
