/*
 * Drives the account screens end to end under Robolectric, with the app's real network and cache
 * code talking to the local test server. Before each test the bus is fresh, nobody is signed in,
 * and MainActivity shows its 个人中心 tab. Tests open the login, registration, phone login, binding,
 * profile, password, gift, bill, collection and recharge screens. They type into fields, click,
 * and wait through Screen.until for toasts, finished screens or updated rows. Private helpers open
 * screens, sign in through the login form, read texts and list rows, and fetch the verification
 * codes the server issued.
 */
package cn.xa.gnews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.app.Constants;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.cache.OutDatabaseUtils;
import cn.xa.gnews.entity.ChargeHistoryEntity;
import cn.xa.gnews.event.RemoveCollectSuccessEvent;
import cn.xa.gnews.event.SaveUserInfoSuccessEvent;
import cn.xa.gnews.fragment.PersonalMessageFragment;
import cn.xa.gnews.network.MyBillApi;
import cn.xa.gnews.network.NetManager;
import cn.xa.gnews.network.NewsApi;
import cn.xa.gnews.network.UserApi;
import cn.xa.gnews.utils.FunctionsKt;
import cn.xa.gnews.utils.NetWorkUtils;
import cn.xa.gnews.utils.RxBus;
import cn.xa.gnews.view.CustomEditText;
import com.alipay.sdk.app.PayTask;

import java.lang.reflect.Field;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Response;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import testing.App;

/** The 个人中心 tab signed out and in, and the account screens it opens, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The tab's seven account entries, in the order the signed-in test pairs them with their
     * screens. The two bind entries open the same screen and differ only in the isTelephone extra.
     */
    private static final int[] ENTRIES = {R.id.user_layout_login, R.id.user_recharge, R.id.user_bindTelephone, R.id.user_bindEmail,
            R.id.user_myGift, R.id.user_myBill, R.id.user_myCollection};
    private MainActivity main;

    /** Nobody is signed in and no screen of an earlier test hears the bus; MainActivity (network, cache) on its 个人中心 tab. */
    @Before
    public void start() throws Exception {
        Screen.prepare();
        // A new PublishSubject, wrapped in a SerializedSubject, replaces the private bus field, so
        // subscribers of the old subject get none of this test's sends.
        Field bus = RxBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(RxBus.instance, new SerializedSubject<>(PublishSubject.create()));
        // An empty token means signed out. The pay-way map is emptied so the recharge test waits
        // for its own screen to fill it.
        Constants.token = "";
        Constants.payWayMap.clear();
        main = open(MainActivity.class, null);
        ((FragmentTabHost) main.findViewById(R.id.gnews_mainTabHost)).getTabWidget().getChildTabViewAt(2).performClick();
        Screen.until(() -> main.findViewById(R.id.user_username) != null);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, postCreate, resume and visible, so the
        // returned activity is shown with its fragments attached.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A new account with the password secret99, registered as RegisterActivity registers. */
    private static String freshUser() throws Exception {
        String name = App.freshName();
        // Calls the register endpoint synchronously with the app id and secret and the password
        // given twice, as the form sends it.
        NetManager.INSTANCE.createServer(UserApi.class).registerUser("register", Constants.appID, Constants.appSecret, name, "secret99", "secret99").execute();
        return name;
    }

    private static void signIn(String name, String password) {
        AccountLoginActivity login = open(AccountLoginActivity.class, null);
        type(login, R.id.accountLogin_account, name);
        type(login, R.id.accountLogin_password, password);
        login.findViewById(R.id.accountLogin_submit).performClick();
        // Login finishes its screen only on success. A rejected sign-in keeps this waiting until
        // the 15 s limit fails the test.
        Screen.until(login::isFinishing);
    }

    /**
     * These ids are CustomEditText wrappers, so the text goes into their inner EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((CustomEditText) activity.findViewById(id)).getEditText().setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        // Takes the next recorded start off the shadow's queue, so each call checks a different
        // start. If nothing was started, the null intent makes this throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String userInfo() {
        // Returns the stored user JSON from the app's gameNews preferences, or an empty string
        // when none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("gameNews", Context.MODE_PRIVATE).getString("userInfo", "");
    }

    /** The code the stand-in last sent to a phone or e-mail address. */
    private static String code(String key) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1/_stub/gnews/code?key=" + key).build()).execute().body().string();
    }

    private static String row(RecyclerView list, int position, int id) {
        // Rows are bound only as frames run, so the wait lets the list lay out this position
        // before its view holder is read.
        Screen.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void signedOutEveryEntryOpensLogin() {
        // Signed out, every entry goes to login. The toast is checked once after the loop because
        // only the latest toast is compared.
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
        // player01 with secret01 is an account the server already has, with the profile values
        // asserted below.
        signIn("player01", "secret01");
        Screen.until(() -> "小明".equals(text(main, R.id.user_username)));
        assertEquals("13800000001", text(main, R.id.user_mobile));
        assertEquals("更换", text(main, R.id.user_bindTelephone));
        assertEquals("未绑定", text(main, R.id.user_email));
        assertEquals("100", text(main, R.id.user_money));
        // Same order as ENTRIES. Only user_bindEmail is expected to carry isTelephone false, and a
        // missing extra reads as the default true.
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
        // Both parts must be empty after logout; any stored user info or token left over makes the
        // joined string non-empty.
        assertEquals("", userInfo() + Constants.token);
        main.findViewById(R.id.user_recharge).performClick();
        assertEquals(AccountLoginActivity.class.getName(), started(main));
    }

    @Test
    public void loginChecksItsFieldsThenSignsIn() {
        AccountLoginActivity login = open(AccountLoginActivity.class, null);
        // Each case is account, password and expected toast. The checks come in the order empty
        // name, empty password, short name, short password, wrong password, success, so each case
        // fails only the check it targets.
        String[][] cases = {{"", "", "请输入用户名"}, {"player01", "", "请输入密码"}, {"play", "secret01", "请输入超过6位数的的用户名"},
                {"player01", "sec", "密码长度不得少于6位"}, {"player01", "secret02", "用户名或密码错误"}, {"player01", "secret01", "登录成功！"}};
        for (String[] c : cases) {
            type(login, R.id.accountLogin_account, c[0]);
            type(login, R.id.accountLogin_password, c[1]);
            login.findViewById(R.id.accountLogin_submit).performClick();
            Screen.toast(c[2]);
        }
        // Success must both finish the screen and leave the cache database holding the same token
        // as Constants.
        Screen.until(() -> login.isFinishing() && Constants.token.equals(CacheManager.instance.getFromDatabase("token")));
        assertTrue(userInfo().contains("\"username\":\"player01\""));
        login.findViewById(R.id.accountLogin_register).performClick();
        assertEquals(RegisterActivity.class.getName(), started(login));
    }

    @Test
    public void registerChecksItsFieldsThenSignsInTheNewUser() {
        AccountLoginActivity login = open(AccountLoginActivity.class, null);
        // Login is opened first because a successful registration must finish it as well, as the
        // wait below checks.
        RegisterActivity register = open(RegisterActivity.class, null);
        String name = App.freshName();
        String[][] cases = {{"", "secret99", "secret99", "请填写完整"}, {"abc", "secret99", "secret99", "账号长度必须大于6个字符"},
                {name, "secret99", "secret98", "两次密码不一致"}, {name, "abc", "abc", "密码长度必须大于6个字符"},
                {"player01", "secret99", "secret99", "用户已存在"}, {name, "secret99", "secret99", "恭喜您注册成功！"}};
        for (String[] c : cases) {
            type(register, R.id.register_account, c[0]);
            type(register, R.id.register_password, c[1]);
            type(register, R.id.register_password_confirm, c[2]);
            register.findViewById(R.id.register_submit).performClick();
            // showedToast searches every toast shown so far, not only the latest one as
            // Screen.toast does.
            Screen.until(() -> ShadowToast.showedToast(c[3]));
        }
        Screen.until(() -> register.isFinishing() && login.isFinishing());
        assertTrue(userInfo().contains("\"username\":\"" + name + "\""));
    }

    @Test
    public void phoneLoginSendsACodeAndSignsInWithIt() throws Exception {
        AccountLoginActivity login = open(AccountLoginActivity.class, null);
        // Switching to phone login starts TeleLoginActivity and finishes the account login screen.
        login.findViewById(R.id.accountLogin_telephone).performClick();
        assertEquals(TeleLoginActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());
        TeleLoginActivity tele = open(TeleLoginActivity.class, null);
        TextView getCode = tele.findViewById(R.id.login_getCode);
        // A number not starting with 1 is rejected by its format. The wait then lets the code
        // button return to its idle label before the cases run.
        type(tele, R.id.login_telephone, "23800000001");
        getCode.performClick();
        Screen.toast("手机号格式不正确");
        Screen.until(() -> getCode.isClickable() && "获取验证码".equals(getCode.getText().toString()));
        String[][] cases = {{"1380000000", "", "请输入正确的手机号"}, {"13800000001", "", "短信已发送,请查收"}, {"13800000001", "", "请输入验证码"},
                {"13800000001", "12345", "验证码错误或手机号未绑定"}};
        for (String[] c : cases) {
            type(tele, R.id.login_telephone, c[0]);
            type(tele, R.id.login_checkCode, c[1]);
            // A case with an empty code and a message not ending in 验证码 presses get-code; the
            // others press submit. The first two cases therefore request codes, 请输入验证码 submits
            // with no code, and 12345 submits a wrong code.
            tele.findViewById(c[1].isEmpty() && !c[2].endsWith("验证码") ? R.id.login_getCode : R.id.login_submit).performClick();
            Screen.toast(c[2]);
        }
        // Once a code has been sent, the get-code button is not clickable.
        assertFalse(tele.findViewById(R.id.login_getCode).isClickable());
        // Typing the code the server issued for this number lets submit sign in as player01.
        type(tele, R.id.login_checkCode, code("13800000001"));
        tele.findViewById(R.id.login_submit).performClick();
        Screen.until(() -> tele.isFinishing() && Constants.token.equals(CacheManager.instance.getFromDatabase("token")));
        assertTrue(userInfo().contains("\"username\":\"player01\""));
        tele.findViewById(R.id.login_withAccount).performClick();
        assertEquals(AccountLoginActivity.class.getName(), started(tele));
    }

    @Test
    public void phoneLoginClosedWithoutALoginIsLeftAloneByLaterOnes() {
        // Driving it through a controller takes it through pause, stop and destroy without
        // finish(). The later sign-in must not call finish on this destroyed screen.
        ActivityController<TeleLoginActivity> tele = Robolectric.buildActivity(TeleLoginActivity.class).setup();
        tele.pause().stop().destroy();
        signIn("player01", "secret01");
        assertFalse(tele.get().isFinishing());
    }

    @Test
    public void eachUserKeepsOneLoginRowThatLaterLoginsUpdate() throws Exception {
        String name = freshUser();
        // The app's login database, read directly so the test can count this user's rows.
        OutDatabaseUtils db = OutDatabaseUtils.Companion.getInstance(main);
        for (int i = 0; i < 2; i++) {
            signIn(name, "secret99");
            Screen.until(() -> {
                // try-with-resources closes each cursor on every poll. After both the first and
                // the second sign-in there must be exactly one row, holding the current token.
                try (Cursor row = db.retrieveByUsername(name)) {
                    return row.getCount() == 1 && row.moveToFirst() && Constants.token.equals(row.getString(row.getColumnIndex("token")));
                }
            });
        }
    }

    @Test
    public void bindPhoneAndEmailWithTheCodesSent() throws Exception {
        String name = freshUser();
        signIn(name, "secret99");
        BindActivity bind = open(BindActivity.class, null);
        // With no extra, BindActivity binds a phone, as its title shows.
        assertEquals("绑定手机", bind.getSupportActionBar().getTitle().toString());
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("请输入您的手机号");
        // 139 followed by the last eight digits of nanoTime, zero-padded, gives an 11-digit number
        // that changes between runs: digits ending 00012345 give 13900012345.
        String phone = String.format("139%08d", System.nanoTime() % 100000000L);
        type(bind, R.id.bind_account, phone);
        bind.findViewById(R.id.bind_getCode).performClick();
        Screen.toast("手机验证码发送成功");
        type(bind, R.id.bind_code, "12345");
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("验证码错误");
        type(bind, R.id.bind_code, code(phone));
        bind.findViewById(R.id.bind_bind).performClick();
        Screen.toast("手机绑定成功");
        // A successful bind finishes the screen, and the account tab shows the new number.
        Screen.until(() -> bind.isFinishing() && phone.equals(text(main, R.id.user_mobile)));

        // isTelephone false switches the same screen to email binding.
        BindActivity email = open(BindActivity.class, new Intent(main, BindActivity.class).putExtra("isTelephone", false));
        assertEquals("绑定邮箱", email.getSupportActionBar().getTitle().toString());
        type(email, R.id.bind_account, name + "@mail.example");
        email.findViewById(R.id.bind_getCode).performClick();
        Screen.toast("验证码发送成功，请到邮箱查收");
        type(email, R.id.bind_code, code(name + "@mail.example"));
        email.findViewById(R.id.bind_bind).performClick();
        Screen.toast("邮箱绑定成功");
        Screen.until(() -> (name + "@mail.example").equals(text(main, R.id.user_email)));
        // a saved profile reloads the tab from the stored user: the bindings stay
        RxBus.instance.send(new SaveUserInfoSuccessEvent());
        assertEquals(phone + "更换" + name + "@mail.example", text(main, R.id.user_mobile) + text(main, R.id.user_bindTelephone) + text(main, R.id.user_email));
    }

    @Test
    public void personalInfoSavesOnceABirthdayIsPicked() throws Exception {
        signIn(freshUser(), "secret99");
        UserMessageActivity message = open(UserMessageActivity.class, null);
        // The second tab is the change-password page. The wait below covers the first page's
        // fragment view being created.
        assertEquals("修改密码", ((TabLayout) message.findViewById(R.id.UserMessage_tabLayout)).getTabAt(1).getText().toString());
        Screen.until(() -> message.findViewById(R.id.personalMsg_birthday) != null);
        TextView birthday = message.findViewById(R.id.personalMsg_birthday);
        assertEquals("点击填写生日", birthday.getHint().toString());
        ((EditText) message.findViewById(R.id.personalMsg_name)).setText("新昵称");
        message.findViewById(R.id.personalMsg_save).performClick();
        Screen.toast("请填写完整");
        birthday.performClick();
        // The first pager page is the personal-info fragment. Once its dialog fragment tagged
        // datePicker exists, the test calls onDateSet on the page directly.
        PersonalMessageFragment page = (PersonalMessageFragment) ((FragmentPagerAdapter) ((ViewPager) message.findViewById(R.id.UserMessage_viewpager)).getAdapter()).getItem(0);
        Screen.until(() -> page.getFragmentManager().findFragmentByTag("datePicker") != null);
        // DatePicker months start at 0, so month 0 is stored as 1990/1/5.
        page.onDateSet(null, 1990, 0, 5);
        ((RadioButton) message.findViewById(R.id.radio_female)).setChecked(true);
        message.findViewById(R.id.personalMsg_save).performClick();
        Screen.until(() -> message.isFinishing() && "新昵称".equals(text(main, R.id.user_username)));
        // In the stored JSON the checked female button is saved as sex Woman, directly after the
        // birthday.
        assertTrue(userInfo().contains("\"birthday\":\"1990/1/5\",\"sex\":\"Woman\""));
    }

    @Test
    public void changePasswordChecksThenSignsInWithTheNewOne() throws Exception {
        signIn(freshUser(), "secret99");
        String oldToken = Constants.token;
        // Each case is old password, new password, confirmation and expected toast. The successful
        // change to abcdef comes fifth, and the last case uses abcdef as the old password.
        String[][] cases = {{"", "abcdef", "abcdef", "请填写完整"}, {"secret99", "abcdef", "abcdeg", "两次新密码输入不一致"},
                {"secret99", "abc", "abc", "新密码长度应不小于6位"}, {"secret98", "abcdef", "abcdef", "密码修改失败，错误原因:原密码错误"},
                {"secret99", "abcdef", "abcdef", "密码修改成功！"}, {"abcdef", "secret77", "secret77", "登录凭证过期，请重新登录"}};
        int[] fields = {R.id.changePassWord_oldPassword, R.id.changePassWord_password, R.id.changePassWord_confirm};
        UserMessageActivity message = null;
        for (String[] c : cases) {
            // The case with old password abcdef comes after the successful change. First wait for
            // the app's automatic sign-in with the new password, then restore the token from
            // before it, so the next request carries that token and is answered as expired.
            if (c[0].equals("abcdef")) {
                Screen.until(() -> ShadowToast.showedToast("登录成功！") && !oldToken.equals(Constants.token));
                Constants.token = oldToken;
            }
            // A successful change finishes the screen, so a new one is opened for the next case.
            if (message == null || message.isFinishing()) message = open(UserMessageActivity.class, null);
            // A copy that does not change, so the lambdas below can use it.
            UserMessageActivity screen = message;
            Screen.until(() -> screen.findViewById(R.id.changePassWord_save) != null);
            for (int i = 0; i < 3; i++) ((EditText) screen.findViewById(fields[i])).setText(c[i]);
            screen.findViewById(R.id.changePassWord_save).performClick();
            Screen.until(() -> ShadowToast.showedToast(c[3]));
        }
        // The expired-token answer starts the login screen and finishes the message screen.
        assertEquals(AccountLoginActivity.class.getName(), started(message));
        assertTrue(message.isFinishing());
    }

    @Test
    public void myGiftsListOnceEachVisitAndShowTheirCode() {
        // Stores a user with uuid 1001 directly in the preferences, with no sign-in. The cache is
        // then seeded under a key made of that uuid and the my-gift path.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameNews", Context.MODE_PRIVATE).edit()
                .putString("userInfo", "{\"uuid\":\"1001\",\"username\":\"player01\"}").commit();
        CacheManager.instance.put("1001/api/user/mygift", "{\"data\":[{\"id\":1,\"name\":\"新手礼包\",\"game\":{\"gameid\":1,\"name\":\"剑与远征\","
                + "\"thumbnails\":\"uploads/game1.png\"},\"gift_code_count\":[{\"count\":10}],\"gift_code_have\":[{\"count\":4}],\"my_gift_code\":{\"code\":\"JYYZ2026\"}}]}");
        ActivityController<MyGiftActivity> controller = Robolectric.buildActivity(MyGiftActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.myGift_recyclerView);
        assertEquals("新手礼包", row(list, 0, R.id.myGiftAdapter_name));
        // Pausing and resuming loads the list again. A count still at 1 shows the reload replaces
        // the rows instead of adding to them.
        controller.pause().resume();
        assertEquals("新手礼包", row(list, 0, R.id.myGiftAdapter_name));
        assertEquals(1, list.getAdapter().getItemCount());
        // The check button opens a dialog showing the user's own code from my_gift_code.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.myGiftAdapter_check).performClick();
        assertEquals("JYYZ2026", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_code)).getText().toString());
    }

    @Test
    public void billsListChargesAndConsumption() throws Exception {
        signIn("player01", "secret01");
        MyBillActivity bill = open(MyBillActivity.class, null);
        Screen.until(() -> bill.findViewById(R.id.consumptionHistory_recyclerView) != null);
        RecyclerView charges = bill.findViewById(R.id.chargeHistory_recyclerView);
        RecyclerView spent = bill.findViewById(R.id.consumptionHistory_recyclerView);
        assertEquals("130Y币", row(charges, 0, R.id.chargeHistory_amount));
        assertEquals("已完成", row(charges, 0, R.id.chargeHistory_state));
        assertEquals("Y币充值", row(charges, 0, R.id.chargeHistory_payway));
        assertEquals("剑与远征月卡", row(spent, 0, R.id.consumptionHistory_productName));
        assertEquals("钱包支付", row(spent, 0, R.id.consumptionHistory_payway_name));
        // Counts cannot be negative, so a product of 1 means each list has exactly one row.
        assertEquals(1, charges.getAdapter().getItemCount() * spent.getAdapter().getItemCount());

        // A new account has no bills, so once loading ends both lists show their no-data views.
        signIn(freshUser(), "secret99");
        MyBillActivity empty = open(MyBillActivity.class, null);
        Screen.until(() -> empty.findViewById(R.id.consumptionHistory_noDataView) != null
                && empty.findViewById(R.id.consumptionHistory_noDataView).getVisibility() == View.VISIBLE
                && empty.findViewById(R.id.chargeHistory_noDataView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void collectionListsEditsRemovesAndOpensArticles() throws Exception {
        signIn(freshUser(), "secret99");
        NewsApi news = NetManager.INSTANCE.createServer(NewsApi.class);
        // Collects articles 11, 9 and 4 through the API before the screen opens.
        for (String id : new String[] {"11", "9", "4"}) news.getCollect(id).execute();
        ActivityController<CollectActivity> screen = Robolectric.buildActivity(CollectActivity.class).setup();
        CollectActivity collect = screen.get();
        RecyclerView list = collect.findViewById(R.id.collect_recyclerView);
        assertEquals("剑与远征阵营攻略", row(list, 0, R.id.home_recycleview_item_title));
        assertEquals(3, list.getAdapter().getItemCount());
        // Tapping a row starts NewsDetailsActivity, and the recorded intent is then used to open
        // that screen.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NewsDetailsActivity details = open(NewsDetailsActivity.class, shadowOf(collect).getNextStartedActivity());
        assertEquals("剑与远征阵营攻略阵营克制一览", text(details, R.id.news_details_title) + text(details, R.id.news_details_mainTitle));

        collect.findViewById(R.id.collect_edit).performClick();
        assertEquals("取消", text(collect, R.id.collect_edit));
        // Edit mode relabels the edit button 取消 and shows each row's remove button.
        View remove = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.home_recyclerView_item_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // Removing row 0 must drop it from the adapter and from the server's list, which is read
        // with a blocking call.
        Screen.until(() -> list.getAdapter().getItemCount() == 2 && news.getCollectList("/api/user/article/collect").toBlocking().first().data.size() == 2);
        // A removal event sent on the bus for id 9 also drops that row from the open list.
        RxBus.instance.send(new RemoveCollectSuccessEvent(9));
        Screen.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("三国战纪阵容攻略", row(list, 0, R.id.home_recycleview_item_title));
        // Once destroyed, the screen no longer reacts to the bus, so the event for 4 leaves one
        // row.
        screen.pause().stop().destroy();
        RxBus.instance.send(new RemoveCollectSuccessEvent(4));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void rechargeChecksThenAlipayEndsUnpaidOrPaid() throws Exception {
        signIn(freshUser(), "secret99");
        // A new account starts with a balance of 0.
        Screen.until(() -> "0".equals(text(main, R.id.user_money)));
        RechargeActivity recharge = open(RechargeActivity.class, null);
        // The recharge screen fills Constants.payWayMap, and the cases need both the Alipay and
        // the wallet entries.
        Screen.until(() -> Constants.payWayMap.containsKey("支付宝") && Constants.payWayMap.containsKey("钱包支付"));
        String[][] cases = {{"", "请输入金额"}, {"0", "请输入大于0的充值金额"}, {"5", "请选择支付方式"}, {"1", "微信充值最低金额为￥2.00元 "}, {"5", "支付失败"}};
        // WeChat is selected before the amount of 1, which hits its ¥2 minimum. Alipay is selected
        // before the last 5, and until answerPaid(true) that payment reports failure.
        for (String[] c : cases) {
            if (c[0].equals("1")) recharge.findViewById(R.id.xa_pay_wx).performClick();
            if (c[1].equals("支付失败")) recharge.findViewById(R.id.xa_pay_alipay).performClick();
            ((EditText) recharge.findViewById(R.id.recharge_money)).setText(c[0]);
            recharge.findViewById(R.id.recharge_pay).performClick();
            Screen.toast(c[1]);
        }
        assertEquals(R.mipmap.xa_alipay, shadowOf(((ImageView) recharge.findViewById(R.id.xa_pay_alipay)).getDrawable()).getCreatedFromResId());
        // From here PayTask answers paid. The finally restores the unpaid answer for later tests
        // even if this block fails.
        PayTask.answerPaid(true);
        try {
            // Two payments of 5 raise the balance from 0 to 5, then to 10, and the tab must show
            // each value.
            for (String balance : new String[] {"5", "10"}) {
                RechargeActivity paid = open(RechargeActivity.class, null);
                paid.findViewById(R.id.xa_pay_alipay).performClick();
                ((EditText) paid.findViewById(R.id.recharge_money)).setText("5");
                paid.findViewById(R.id.recharge_pay).performClick();
                Screen.until(() -> paid.isFinishing() && ShadowToast.showedToast("充值成功") && balance.equals(text(main, R.id.user_money)));
            }
        } finally {
            PayTask.answerPaid(false);
        }
        assertTrue(userInfo().contains("\"money\":10"));
        MyBillApi bills = NetManager.INSTANCE.createServer(MyBillApi.class);
        // The wait runs until the server reports the fourth charge as Complete. The orders list
        // two unpaid ones before the two completed ones.
        Screen.until(() -> "Complete".equals(bills.getChargeHistory("Money").toBlocking().first().data.get(3).status));
        String states = "";
        for (ChargeHistoryEntity.DataBean bill : bills.getChargeHistory("Money").toBlocking().first().data) states += bill.status + " ";
        assertEquals("Unpaid Unpaid Complete Complete ", states);
    }

    @Test
    public void initTokenRestoresOnlyATokenThatHasNotExpired() {
        CacheManager cache = CacheManager.instance;
        // Times are in seconds. With refresh_time 7200, a current_time 7300 s ago puts the token
        // past its lifetime, so initToken leaves the token empty. Moving current_time to 7100 s
        // ago keeps the token within its lifetime, and both token and type are restored.
        long now = System.currentTimeMillis() / 1000;
        String[][] values = {{"token", "saved"}, {"token_type", "Bearer"}, {"refresh_token", "r"}, {"refresh_time", "7200"}, {"current_time", "" + (now - 7300)}};
        for (String[] v : values) cache.putToDatabase(v[0], v[1]);
        // The wait makes sure the written value can be read back before initToken runs.
        Screen.until(() -> ("" + (now - 7300)).equals(cache.getFromDatabase("current_time")));
        FunctionsKt.initToken();
        assertEquals("", Constants.token);
        cache.putToDatabase("current_time", "" + (now - 7100));
        Screen.until(() -> ("" + (now - 7100)).equals(cache.getFromDatabase("current_time")));
        FunctionsKt.initToken();
        assertEquals("savedBearer", Constants.token + Constants.tokenType);
    }

    @Test
    public void errorBodiesAndNetworkFailuresGiveTheirMessages() {
        // An errors map gives the first message of its first field. A body holding only a message,
        // or one that is not JSON, comes back as the raw body text.
        String[][] cases = {{"{\"errors\":{\"mobile\":[\"验证码错误\",\"x\"]}}", "验证码错误"}, {"{\"message\":\"Unauthenticated.\"}", "{\"message\":\"Unauthenticated.\"}"},
                {"Server Error", "Server Error"}};
        for (String[] c : cases) assertEquals(c[1], NetWorkUtils.INSTANCE.handleErrorBody(Response.error(422, ResponseBody.create(null, c[0]))));
        // An unknown host is reported with the general no-connection toast.
        NetWorkUtils.INSTANCE.netErrorHandle(new UnknownHostException("api2.games.example"), main);
        Screen.toast("无法连接到服务器,请检查您的网络设置");
    }
}
