package cn.xa.gnews;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import cn.xa.gnews.app.Constants;
import cn.xa.gnews.network.NetManager;
import cn.xa.gnews.network.UserApi;
import cn.xa.gnews.ui.AccountLoginActivity;
import cn.xa.gnews.ui.MainActivity;
import cn.xa.gnews.utils.RxBus;
import cn.xa.gnews.view.CustomEditText;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.robolectric.Robolectric;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import testing.App;

/** What the account tests share: a signed-out app, the 个人中心 tab, sign-in, fresh users, the codes the stand-in sent. */
public final class Account {
    private Account() {
    }

    /** Call first: the stand-in runs, nobody is signed in, and no screen of an earlier test hears the bus. */
    public static void prepare() throws Exception {
        Screen.prepare();
        Field bus = RxBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(RxBus.instance, new SerializedSubject<>(PublishSubject.create()));
        Constants.token = "";
        Constants.payWayMap.clear();
    }

    /** MainActivity (it sets up network and cache) on its 个人中心 tab. */
    public static MainActivity userTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.gnews_mainTabHost)).getTabWidget().getChildTabViewAt(2).performClick();
        Screen.until(() -> main.findViewById(R.id.user_username) != null);
        return main;
    }

    /** A new account with the password secret99, registered as RegisterActivity registers. */
    public static String freshUser() throws IOException {
        String name = App.freshName();
        NetManager.INSTANCE.createServer(UserApi.class).registerUser("register", Constants.appID, Constants.appSecret, name, "secret99", "secret99").execute();
        return name;
    }

    /** Signs in through AccountLoginActivity. */
    public static void signIn(String name, String password) {
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        type(login, R.id.accountLogin_account, name);
        type(login, R.id.accountLogin_password, password);
        login.findViewById(R.id.accountLogin_submit).performClick();
        Screen.until(login::isFinishing);
    }

    public static void type(Activity activity, int id, String text) {
        ((CustomEditText) activity.findViewById(id)).getEditText().setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The code the stand-in last sent to a phone or e-mail address. */
    public static String code(String key) throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1/_stub/gnews/code?key=" + key).build()).execute().body().string();
    }
}
