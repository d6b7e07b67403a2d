package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * The launcher's remote config (https://api.example/api.php?flag=cp01, the app's flag; another flag
 * is not found): which part opens is the "baidu" setting; the API and chat socket addresses are this
 * server's own; "inviteCode" is a setting too. With the setting configReachable "false" the config
 * address answers nothing (the connection closes).
 */
final class ConfigApi {
    static void register() {
        StubServer.settings.putIfAbsent("inviteCode", "0");
        StubServer.settings.putIfAbsent("configReachable", "true");
        StubServer.route("GET", "api.example", "/api.php", call -> {
            if (!Boolean.parseBoolean(StubServer.settings.get("configReachable"))) return;
            if (!"cp01".equals(call.query().get("flag"))) {
                call.text(404, "not found");
                return;
            }
            String inviteCode = StubServer.settings.get("inviteCode");
            Map<String, Object> config = new HashMap<>();
            config.put("inviteCode", inviteCode.matches("\\d+") ? (Object) Integer.valueOf(inviteCode) : inviteCode);
            config.put("version", List.of(Map.of("market", "baidu", "version", StubServer.settings.get("baidu"))));
            config.put("passportUrl", "https://api.example/");
            config.put("publishUrl", "https://api.example/");
            config.put("socketUrl", "ws://api.example:8800/chat");
            call.json(config);
        });
    }
}
