/*
 * Checks the chat MainActivity's tab switching, its login gate, the red dot driven by events, and
 * exit on a double back press. App.config() runs before each test and App.start opens the
 * activity. Events go through the default EventBus, and the main looper is idled so their handlers
 * run before the assertions.
 */
package com.ixnetro.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.ixnetro.chat.ui.activity.LoginActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.FixLeakActivity;
import com.ixnetro.lot.event.ChatRefreshEvent;
import com.ixnetro.lot.event.RoomUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void config() throws Exception {
        App.config();
    }

    @Test
    public void ownTabNeedsALoginAndARefreshGoesBackToTheFirstTab() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        ViewPager pager = activity.findViewById(R.id.fg_container);
        activity.findViewById(R.id.tab_news).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.tab_own).performClick();
        // Without a login, the own tab starts LoginActivity for a result and passes the current
        // tab as position, and the pager stays on tab 2.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2, login.intent.getIntExtra("position", 0));
        assertEquals(2, pager.getCurrentItem());

        // After App.login, the same click switches the pager to page 3.
        App.login("demo", "demo123");
        activity.findViewById(R.id.tab_own).performClick();
        assertEquals(3, pager.getCurrentItem());
        // A sticky room update shows the red dot, and a chat refresh then returns the pager to
        // page 0 and hides the dot.
        EventBus.getDefault().postSticky(new RoomUpdateEvent(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imv_red_point).getVisibility());
        EventBus.getDefault().post(new ChatRefreshEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.imv_red_point).getVisibility());
        // Removing the sticky event keeps it from reaching receivers registered by later tests.
        EventBus.getDefault().removeStickyEvent(RoomUpdateEvent.class);
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() {
        MainActivity activity = App.start(MainActivity.class, null).get();
        // The first back press only toasts, and the second, sent right after, finishes the
        // activity and starts FixLeakActivity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(FixLeakActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
