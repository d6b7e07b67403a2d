package testing;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.model.BaseUrlModel;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.utils.ConfigManager;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.chat.api.ChatRepository;
import com.ixnetro.lot.manager.ChatRoomManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.StubServer;

/** What the app has done before the screen a test starts: the splash's config, a login. */
public final class App {
    private App() {
    }

    /** The stand-in runs, the config's addresses are saved, and no chat connection is left from another test. */
    public static void config() throws Exception {
        StubServer.ensureRunning();
        String json = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api.php?flag=cp01cp01").build())
                .execute().body().string();
        ConfigManager.getInstance().saveBaseUrl(JsonUtils.fromJson(json, BaseUrlModel.class));
        ChatRoomManager.getInstance().release();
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
}
