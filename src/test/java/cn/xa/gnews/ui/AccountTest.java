package cn.xa.gnews.ui;

import static cn.xa.gnews.Account.text;
import static cn.xa.gnews.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.xa.gnews.Account;
import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.app.Constants;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.utils.FunctionsKtKt;
import cn.xa.gnews.utils.NetWorkUtils;

import okhttp3.ResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Response;

/** The 个人中心 tab signed out and in, logout, and the login, register and phone login screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final int[] ENTRIES = {R.id.user_layout_login, R.id.user_recharge, R.id.user_bindTelephone, R.id.user_bindEmail,
            R.id.user_myGift, R.id.user_myBill, R.id.user_myCollection};

    @Before
    public void start() throws Exception {
        Account.prepare();
    }

    private static String userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("userInfo", "");
    }

    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedOutEveryEntryOpensLogin() {
        MainActivity main = Account.userTab();
        assertEquals("请登录", text(main, R.id.user_username));
        assertEquals(View.GONE, main.findViewById(R.id.user_exit).getVisibility());
        for (int id : ENTRIES) {
            main.findViewById(id).performClick();
            assertEquals(AccountLoginActivity.class.getName(), started(main));
        }
        Screen.toast("请先登录");
    }

    @Test
    public void signedInEntriesOpenTheirScreensUntilLogout() {
        MainActivity main = Account.userTab();
        Account.signIn("player01", "secret01");
        Screen.until(() -> "小明".equals(text(main, R.id.user_username)));
        assertEquals("13800000001", text(main, R.id.user_mobile));
        assertEquals("更换", text(main, R.id.user_bindTelephone));
        assertEquals("未绑定", text(main, R.id.user_email));
        assertEquals("100", text(main, R.id.user_money));
        Class<?>[] screens = {UserMessageActivity.class, RechargeActivity.class, BindActivity.class, BindActivity.class,
                MyGiftActivity.class, MyBillActivity.class, CollectActivity.class};
        for (int i = 0; i < ENTRIES.length; i++) {
            main.findViewById(ENTRIES[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(ENTRIES[i] != R.id.user_bindEmail, intent.getBooleanExtra("isTelephone", true));
        }

        main.findViewById(R.id.user_exit).performClick();
        assertEquals("请登录", text(main, R.id.user_username));
        assertEquals(View.GONE, main.findViewById(R.id.user_exit).getVisibility());
        assertEquals("", userInfo());
        assertEquals("", Constants.token);
        main.findViewById(R.id.user_recharge).performClick();
        assertEquals(AccountLoginActivity.class.getName(), started(main));
    }

    @Test
    public void loginChecksItsFieldsThenSignsIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        String[][] cases = {{"", "", "请输入用户名"}, {"player01", "", "请输入密码"}, {"play", "secret01", "请输入超过6位数的的用户名"},
                {"player01", "sec", "密码长度不得少于6位"}, {"player01", "secret02", "登录失败，请检查账号密码是否正确"}, {"player01", "secret01", "登录成功！"}};
        for (String[] c : cases) {
            type(login, R.id.accountLogin_account, c[0]);
            type(login, R.id.accountLogin_password, c[1]);
            login.findViewById(R.id.accountLogin_submit).performClick();
            Screen.toast(c[2]);
        }
        Screen.until(login::isFinishing);
        assertTrue(userInfo().contains("\"username\":\"player01\""));
        Screen.until(() -> Constants.token.equals(CacheManager.instance.getFromDatabase("token")));
        login.findViewById(R.id.accountLogin_register).performClick();
        assertEquals(RegisterActivity.class.getName(), started(login));
    }

    @Test
    public void registerChecksItsFieldsThenSignsInTheNewUser() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String name = testing.App.freshName();
        String[][] cases = {{"", "secret99", "secret99", "请填写完整"}, {"abc", "secret99", "secret99", "账号长度必须大于6个字符"},
                {name, "secret99", "secret98", "两次密码不一致"}, {name, "abc", "abc", "密码长度必须大于6个字符"},
                {"player01", "secret99", "secret99", "用户已存在"}, {name, "secret99", "secret99", "恭喜您注册成功！"}};
        for (String[] c : cases) {
            type(register, R.id.register_account, c[0]);
            type(register, R.id.register_password, c[1]);
            type(register, R.id.register_password_confirm, c[2]);
            register.findViewById(R.id.register_submit).performClick();
            Screen.until(() -> ShadowToast.showedToast(c[3]));
        }
        Screen.until(() -> register.isFinishing() && login.isFinishing());
        assertTrue(userInfo().contains("\"username\":\"" + name + "\""));
    }

    @Test
    public void phoneLoginSendsACodeAndSignsInWithIt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        login.findViewById(R.id.accountLogin_telephone).performClick();
        assertEquals(TeleLoginActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());
        TeleLoginActivity tele = Robolectric.buildActivity(TeleLoginActivity.class).setup().get();
        type(tele, R.id.login_telephone, "1380000000");
        tele.findViewById(R.id.login_getCode).performClick();
        Screen.toast("请输入正确的手机号");
        type(tele, R.id.login_telephone, "13800000001");
        tele.findViewById(R.id.login_getCode).performClick();
        Screen.toast("短信已发送,请查收");
        assertFalse(tele.findViewById(R.id.login_getCode).isClickable());
        String[][] cases = {{"", "请输入验证码"}, {"12345", "登录失败，请检查账号密码是否正确"}};
        for (String[] c : cases) {
            type(tele, R.id.login_checkCode, c[0]);
            tele.findViewById(R.id.login_submit).performClick();
            Screen.toast(c[1]);
        }
        type(tele, R.id.login_checkCode, Account.code("13800000001"));
        tele.findViewById(R.id.login_submit).performClick();
        Screen.until(tele::isFinishing);
        assertTrue(userInfo().contains("\"username\":\"player01\""));
        Screen.until(() -> Constants.token.equals(CacheManager.instance.getFromDatabase("token")));
        tele.findViewById(R.id.login_withAccount).performClick();
        assertEquals(AccountLoginActivity.class.getName(), started(tele));
    }

    @Test
    public void initTokenRestoresOnlyATokenThatHasNotExpired() {
        Robolectric.buildActivity(MainActivity.class).setup();
        CacheManager cache = CacheManager.instance;
        long now = System.currentTimeMillis() / 1000;
        String[][] values = {{"token", "saved"}, {"token_type", "Bearer"}, {"refresh_token", "r"}, {"refresh_time", "7200"}, {"current_time", "" + (now - 7300)}};
        for (String[] v : values) cache.putToDatabase(v[0], v[1]);
        Screen.until(() -> ("" + (now - 7300)).equals(cache.getFromDatabase("current_time")));
        FunctionsKtKt.initToken();
        assertEquals("", Constants.token);
        cache.putToDatabase("current_time", "" + (now - 7100));
        Screen.until(() -> ("" + (now - 7100)).equals(cache.getFromDatabase("current_time")));
        FunctionsKtKt.initToken();
        assertEquals("saved", Constants.token);
        assertEquals("Bearer", Constants.tokenType);
    }

    @Test
    public void errorBodiesGiveTheirFirstMessageOrThemselves() {
        String[][] cases = {{"{\"errors\":{\"mobile\":[\"验证码错误\",\"x\"]}}", "验证码错误"}, {"{\"message\":\"Unauthenticated.\"}", "{\"message\":\"Unauthenticated.\"}"},
                {"Server Error", "Server Error"}};
        for (String[] c : cases) {
            assertEquals(c[1], NetWorkUtils.INSTANCE.handleErrorBody(Response.error(422, ResponseBody.create(null, c[0]))));
        }
    }
}
