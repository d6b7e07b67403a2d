package testing;

import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat socket's room events as the app gets them, from register() to unregister(); as a test's
 * rule, from after App.config() to the test's end.
 */
public class RoomEvents extends ExternalResource {
    public final List<RoomEvent> list = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(RoomEvent event) {
        list.add(event);
    }

    public RoomEvents register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void before() throws Exception {
        App.config();
        register();
    }

    @Override
    protected void after() {
        unregister();
    }

    /** The latest event of this type, once one has come. */
    public RoomEvent last(String type) {
        Await.until(() -> list.stream().anyMatch(e -> e.type.equals(type)));
        return list.stream().filter(e -> e.type.equals(type)).reduce((a, b) -> b).get();
    }

    /** The logged-in user's chat connects (rooms on). */
    public static void connect() {
        PrefUtils.putBoolean("key_show_chat_room", true);
        ChatRoomManager.getInstance().refresh();
        Await.until(() -> ChatRoomManager.getInstance().getRoomState().isOpen());
    }

    /** The logged-in user's chat connects and he enters the room. */
    public void enter(String roomId) {
        connect();
        UserSession.getInstance().enterRoom(roomId);
        last("initRoom");
    }
}
