package testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.BaseUrlModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.manager.ChatRoomManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the app has done before the screen a test starts: the splash's config, a login. */
public final class App {
    private App() {
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen (intent may be null); the next test's config() destroys it, ending its requests. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * The stand-in runs, the config's addresses are saved, and nothing is left from another test:
     * its screens are destroyed (their requests end) and its chat session goes.
     */
    public static void config() throws Exception {
        // An event on its way to the main thread when the last test ended went with the looper's
        // queue, and EventBus sends none there after it: wake its poster.
        android.os.Handler poster = org.robolectric.util.ReflectionHelpers.getField(org.greenrobot.eventbus.EventBus.getDefault(), "mainThreadPoster");
        poster.sendMessage(poster.obtainMessage());
        endStarted();
        StubServer.ensureRunning();
        String json = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api.php?flag=cp01").build())
                .execute().body().string();
        BaseUrlModel model = JsonUtils.fromJson(json, BaseUrlModel.class);
        ConfigManager.getInstance().saveBaseUrl(model);
        AppUpdateConfig.getInstance().appStores = model.getVersion();
        ChatRoomManager.getInstance().refresh();
    }

    /** Destroys the screens the last test started, ending their requests and bus listeners. */
    public static void endStarted() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        started.clear();
    }

    /** Registers a new account through the passport calls as the register screens do, logged in. */
    public static String register(String password) {
        String name = freshName();
        UserModel user = ChatRepository.getInstance().requestSessionId().flatMap(session -> {
            UserProvider.getInstance().setSessionId(session.data.sessionId);
            return ChatRepository.getInstance().register(null, name, password, null, null, null, null, null, null);
        }).blockingFirst().data;
        UserProvider.getInstance().setUser(user);
        return name;
    }

    /** Logs in through the passport calls as the login screens do. */
    public static UserModel login(String account, String password) {
        BaseResp<UserModel> resp = ChatRepository.getInstance().requestSessionId().flatMap(session -> {
            UserProvider.getInstance().setSessionId(session.data.sessionId);
            return ChatRepository.getInstance().login(account, password);
        }).blockingFirst();
        UserProvider.getInstance().setUser(resp.data);
        return resp.data;
    }

    /** A click a second after the last one: the app's click listeners let one through per half second. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
    }

    /** A user name no test has registered yet. */
    public static String freshName() {
        return "t" + System.nanoTime() % 1000000000L;
    }
}
