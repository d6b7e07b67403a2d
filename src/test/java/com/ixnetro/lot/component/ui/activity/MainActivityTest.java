/*
 * Robolectric tests of the home screen: the start-up config, connecting a saved user's chat, tab
 * selection, and the double back press that finishes the screen and starts FixLeakActivity. The
 * stub server is started once for the whole class. Before each test the config JSON is fetched
 * from it over OkHttp and saved as base URLs. Every activity built afterwards therefore reads the
 * same addresses.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.ixnetro.base.model.BaseUrlModel;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.UserSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.StubServer;
import testing.App;
import testing.Await;
import testing.RoomEvents;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs once before any test, so the config fetch in the per-test setup always has a server to
     * answer it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureRunning();
    }

    /** What the splash does before it opens this screen: the config's addresses for the API clients. */
    @Before
    public void config() throws Exception {
        // The call is a blocking execute on the test thread. The body is parsed into BaseUrlModel
        // and stored through ConfigManager before any activity is built, because the screen's API
        // clients take their addresses from it.
        String json = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api.php?flag=cp01").build())
                .execute().body().string();
        ConfigManager.getInstance().saveBaseUrl(JsonUtils.fromJson(json, BaseUrlModel.class));
    }

    @Test
    public void startUpConfigWritesTheChatRoomSwitchAndTheDownloadAddress() {
        // Forcing the flag to false first means the wait below can pass only if the home screen
        // writes it back to true from the config.
        PrefUtils.putBoolean("key_show_chat_room", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions must hold at the same time: the chat-room flag is true and the update
        // config's download URL equals the config's value.
        Await.until(() -> PrefUtils.getBoolean("key_show_chat_room", false)
                && "http://download.example/mobile/lot/download.html".equals(AppUpdateConfig.getInstance().downloadUrl));
    }

    /** A user saved by an earlier run starts the app with no socket: the home connects his chat. */
    @Test
    public void startWithASavedUserConnectsHisChat() {
        App.login("bettor02", "bet123");
        // Releasing the manager leaves no socket open. The "init" event awaited below can then
        // only come from the home screen's own connect.
        ChatRoomManager.getInstance().release();
        // The listener is unregistered in finally, so a failed assertion does not leave it
        // receiving events in later tests.
        RoomEvents events = new RoomEvents().register();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            events.last("init");
            assertEquals("u3002", UserSession.getInstance().chatAccount.openid);
        } finally {
            events.unregister();
        }
    }

    @Test
    public void selectTabAndTabClicksCheckTheirTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 2 checks the mine tab. A click on the lottery hall tab must then move the check,
        // so mine is left unchecked as in a radio group.
        activity.selectTab(2);
        assertTrue(((RadioButton) activity.findViewById(R.id.tab_mine)).isChecked());
        activity.findViewById(R.id.tab_lottery_hall).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.tab_lottery_hall)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.tab_mine)).isChecked());
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling the main looper lets the posted toast show before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press follows the first at once, well inside the two-second window. The
        // activity finishes and its next started activity is FixLeakActivity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(FixLeakActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
