package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The launcher's remote config (https://api.example/api.php): which part opens is the "baidu" setting. */
final class ConfigApi {
    static void register() {
        StubServer.route("GET", "api.example", "/api.php", call -> {
            Map<String, Object> config = new HashMap<>();
            config.put("inviteCode", 0);
            config.put("version", List.of(Map.of("market", "baidu", "version", StubServer.settings.get("baidu"))));
            call.json(config);
        });
    }
}
