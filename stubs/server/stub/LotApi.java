package stub;

import java.util.HashMap;
import java.util.Map;

/**
 * The lottery and chat API on the addresses the config hands out (https://api.example/). Every
 * answer is the app's envelope {code, msg, data, system_time}; code 0 is success. The chat-room
 * switch is the setting "chatRoomOpenStatus", the download address the setting "buyAddress".
 */
final class LotApi {
    static void register() {
        StubServer.settings.putIfAbsent("chatRoomOpenStatus", "open");
        StubServer.settings.putIfAbsent("buyAddress", "http://download.example/mobile/lot/download.html");
        StubServer.route("POST", "api.example", "/front/get_config.do", call ->
                call.json(resp(0, "success", Map.of("chatRoomOpenStatus", StubServer.settings.get("chatRoomOpenStatus")))));
        StubServer.route("GET", "api.example", "/app_publish/sys_config.do", call ->
                call.json(resp(0, "success", Map.of("INVITE_CODE", StubServer.settings.get("inviteCode"),
                        "BUY_ADDRESS", StubServer.settings.get("buyAddress")))));
    }

    /** The app's answer envelope. */
    static Map<String, Object> resp(int code, String msg, Object data) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("code", code);
        resp.put("msg", msg);
        resp.put("data", data);
        resp.put("system_time", System.currentTimeMillis());
        return resp;
    }
}
