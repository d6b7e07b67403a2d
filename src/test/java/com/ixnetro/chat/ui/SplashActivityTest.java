/*
 * Checks which screen the splash opens after it fetches its config from the stub server, and how
 * it behaves offline. Each test sets stub keys, opened() runs a splash and waits for the intent it
 * starts, and the @After method puts the keys back so that settings do not carry into later tests.
 * The config singleton's store list is emptied before each test.
 */
package com.ixnetro.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.component.ui.activity.FixLeakActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.StubServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureRunning();
    }

    /** A fresh start: no config fetched yet. */
    @Before
    public void freshStart() {
        AppUpdateConfig.getInstance().appStores = new ArrayList<>();
    }

    @After
    public void serverDefaults() throws Exception {
        StubServer.set("baidu", "1.0.0");
        StubServer.set("inviteCode", "0");
        StubServer.set("configReachable", "true");
    }

    /** Starts the splash and waits for the screen it opens. */
    private static String opened() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent is only peeked here, so the wait leaves it in place for
        // getNextStartedActivity below.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theBaiduVersionDecidesThePartThatOpens() throws Exception {
        // With the stub's default version of 1.0.0 the game-news MainActivity opens. At 2.0.0 the
        // other MainActivity opens, and the invite code from the config is stored in
        // AppUpdateConfig.
        assertEquals(cn.xa.gnews.ui.MainActivity.class.getName(), opened());
        StubServer.set("baidu", "2.0.0");
        StubServer.set("inviteCode", "31");
        assertEquals(com.ixnetro.lot.component.ui.activity.MainActivity.class.getName(), opened());
        assertEquals(31, AppUpdateConfig.getInstance().inviteCode);
    }

    @Test
    public void everyAddressFailingOpensTheGameNews() throws Exception {
        StubServer.set("baidu", "2.0.0");
        // With the config address unreachable, the splash falls back to the game-news screen even
        // at version 2.0.0.
        StubServer.set("configReachable", "false");
        assertEquals(cn.xa.gnews.ui.MainActivity.class.getName(), opened());
    }

    @Test
    public void anUnparsableConfigToastsAndTriesTheNextAddress() throws Exception {
        // An invite code that is not a number makes the config unparsable: a toast appears, and
        // the splash still ends on game news.
        StubServer.set("inviteCode", "none");
        assertEquals(cn.xa.gnews.ui.MainActivity.class.getName(), opened());
        assertEquals("数据解析异常，请联系在线客服！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRequestFailingOnceOfflineShowsTheTip() throws Exception {
        StubServer.set("configReachable", "false");
        // The activity is only created and the network is dropped afterwards, so the failing
        // request finds no network and the tip dialog is expected.
        Robolectric.buildActivity(SplashActivity.class).create();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void offlineShowsATipWhoseButtonsRetryOrLeave() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline before setup, the tip is already showing once setup returns, so it is read
        // without a wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(tip).getTitle().toString());
        assertEquals("请检查网络配置，如有其它问题，请联系客服", shadowOf(tip).getMessage().toString());
        assertEquals("退出", tip.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // 重试 while still offline shows the tip again; once online it loads the config.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The retry builds a new dialog instead of showing the old one again, hence the identity
        // check.
        assertTrue(again != tip && again.isShowing());
        shadowOf(cm).setActiveNetworkInfo(online);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(cn.xa.gnews.ui.MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A second splash, offline again, checks the negative button, which finishes the splash
        // and starts FixLeakActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(FixLeakActivity.class.getName(), next.getComponent().getClassName());
    }
}
