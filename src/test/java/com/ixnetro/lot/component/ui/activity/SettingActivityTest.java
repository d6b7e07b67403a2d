/*
 * Robolectric tests of the settings screen and the screens its rows open. Before each test the
 * stub server's "baidu" value is set to "2.0.0" and the config is loaded; after each test the
 * value is set back to "1.0.0". Other test classes on the same running server therefore see the
 * default. The tests cover the user card and logout, the cache size and its clearing, row
 * navigation, the prefs written by the common and alert settings, a password change, and the
 * versions shown by profile and about.
 */
package com.ixnetro.lot.component.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stub.StubServer;
import testing.App;
import testing.Await;

/** The lottery app's settings (the config's market version is not 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void config() throws Exception {
        StubServer.ensureRunning();
        // This must come before App.config, so that the config loaded for the test carries the
        // changed value.
        StubServer.set("baidu", "2.0.0");
        App.config();
    }

    @After
    public void back() throws Exception {
        // Restores the server's shared state; without it, later tests on the same server would
        // still see 2.0.0.
        StubServer.set("baidu", "1.0.0");
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void userCardAndLogout() {
        App.login("demo", "demo123");
        SettingActivity activity = App.start(SettingActivity.class, null).get();
        assertEquals("demo", text(activity, R.id.tv_account));
        assertEquals("V1.0.0", text(activity, R.id.tv_version));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_common_setting).getVisibility());

        // Logout must clear the login and the session id, start LoginActivity2 from the activity
        // and MainActivity from the application context, and finish the screen.
        activity.findViewById(R.id.tv_exit).performClick();
        assertFalse(UserProvider.getInstance().isLogin());
        assertEquals("", UserProvider.getInstance().getSessionId());
        assertEquals(LoginActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // with no user stored the exit row still opens the login
        SettingActivity again = App.start(SettingActivity.class, null).get();
        again.findViewById(R.id.tv_exit).performClick();
        assertEquals(LoginActivity2.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        // Writes 2048 zero bytes into the cache folder, so the size has a known value before the
        // screen reads it.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached"))) {
            out.write(new byte[2048]);
        }
        SettingActivity activity = App.start(SettingActivity.class, null).get();
        // 2048 bytes show as "2.00KB", which fits bytes divided by 1024 with two decimals. After
        // clearing, the test waits for the asynchronous update to "0.00KB".
        assertEquals("2.00KB", text(activity, R.id.tv_cache_size));
        activity.findViewById(R.id.rl_clear_cache).performClick();
        Await.until(() -> "0.00KB".equals(text(activity, R.id.tv_cache_size)));
    }

    @Test
    public void rowsOpenTheirScreens() {
        App.login("demo", "demo123");
        SettingActivity activity = App.start(SettingActivity.class, null).get();
        // The two arrays run in parallel: rows[i] must open screens[i]. Each start is read from
        // the application's shadow.
        int[] rows = {R.id.rl_security, R.id.rl_user, R.id.rl_alert_setting, R.id.rl_common_setting, R.id.rl_about_us};
        Class<?>[] screens = {AccountSecurityActivity.class, PersonInfoActivity.class, AlertSettingActivity.class, CommonActivity.class, AboutUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void commonAndAlertSettingsWriteThePrefsTheScreensRead() {
        CommonActivity common = App.start(CommonActivity.class, null).get();
        // Each switch flips from its default. The defaults passed to the getters below are the
        // opposite of the expected values, so a key that was never written fails the check.
        common.findViewById(R.id.sw_shake_sel).performClick();
        common.findViewById(R.id.sw_long_dragon).performClick();
        common.findViewById(R.id.rb_size_big).performClick();
        assertFalse(PrefUtils.getBoolean("key_allow_shake_sel", true));
        assertTrue(PrefUtils.getBoolean("key_show_long_dragon", false));
        assertEquals("big", PrefUtils.getString("key_chat_size", "small"));
        AlertSettingActivity alert = App.start(AlertSettingActivity.class, null).get();
        alert.findViewById(R.id.sw_lucky_money_alert).performClick();
        assertFalse(PrefUtils.getBoolean("key_allow_lucky_money_alert", true));
    }

    @Test
    public void passwordChangeTakesEffectAtTheNextLogin() {
        String name = App.register("pass123");
        AccountSecurityActivity activity = App.start(AccountSecurityActivity.class, null).get();
        ((EditText) activity.findViewById(R.id.et_old_password)).setText("wrong1");
        ((EditText) activity.findViewById(R.id.et_new_password)).setText("pass456");
        ((EditText) activity.findViewById(R.id.et_ensure_password)).setText("pass456");
        // The wrong old password must bring the server's error toast. The right one then finishes
        // the screen, and a new login with the new password returns the same account.
        App.tap(activity.findViewById(R.id.btn_change_password));
        Await.until(() -> "原密码错误".equals(Await.toast()));
        ((EditText) activity.findViewById(R.id.et_old_password)).setText("pass123");
        App.tap(activity.findViewById(R.id.btn_change_password));
        Await.until(activity::isFinishing);
        assertEquals(name, App.login(name, "pass456").account);
    }

    @Test
    public void profileAndAboutShowTheUserAndVersion() {
        App.login("demo", "demo123");
        PersonInfoActivity info = App.start(PersonInfoActivity.class, null).get();
        assertEquals("账号：demo", text(info, R.id.tv_info_account));
        // demo's profile must show level V3, and the about screen the same V1.0.0 as the settings
        // card.
        assertEquals("等级：V3", text(info, R.id.tv_info_level));
        AboutUsActivity about = App.start(AboutUsActivity.class, null).get();
        assertEquals("V1.0.0", text(about, R.id.tv_about_version));
    }
}
