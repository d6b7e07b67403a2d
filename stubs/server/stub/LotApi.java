package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * The lottery and chat API on the addresses the config hands out (https://api.example/). Every
 * answer is the app's envelope {code, msg, data, system_time}; code 0 is success. The chat-room
 * switch is the setting "chatRoomOpenStatus", the download address the setting "buyAddress"; the
 * customer service's page is ChatApi's.
 */
final class LotApi {
    static void register() {
        StubServer.settings.putIfAbsent("chatRoomOpenStatus", "open");
        StubServer.settings.putIfAbsent("buyAddress", "http://download.example/mobile/lot/download.html");
        StubServer.route("POST", "api.example", "/front/get_config.do", call ->
                call.json(resp(0, "success", Map.of("chatRoomOpenStatus", StubServer.settings.get("chatRoomOpenStatus"),
                        "serviceUrl", "https://api.example/service/chat?name={name}"))));
        StubServer.route("GET", "api.example", "/app_publish/sys_config.do", call ->
                call.json(resp(0, "success", Map.of("INVITE_CODE", StubServer.settings.get("inviteCode"),
                        "BUY_ADDRESS", StubServer.settings.get("buyAddress")))));
        registerAccounts();
    }

    // ---- accounts, own page, news ----

    /** Users by account: data.json's "users" (with their passwords), then those registered here. */
    static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** Passport sessions: session id to the account logged in with it ("" before a login). */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private static void registerAccounts() {
        for (JsonElement user : StubServer.data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("account").getAsString(), user.getAsJsonObject().deepCopy());
        }
        StubServer.route("POST", "api.example", "/passport/distribute_sessionid.do", call -> {
            String id = UUID.randomUUID().toString();
            sessions.put(id, "");
            call.json(resp(0, "success", Map.of("sessionId", id)));
        });
        StubServer.route("POST", "api.example", "/passport/login.do", call -> {
            Map<String, String> form = call.form();
            String session = session(call);
            JsonObject user = users.get(String.valueOf(form.get("username")));
            if (session == null) {
                call.json(resp(1, "会话已失效，请重新登录", null));
            } else if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                call.json(resp(1, "账号或密码错误", null));
            } else {
                sessions.put(session, user.get("account").getAsString());
                call.json(resp(0, "success", userModel(user)));
            }
        });
        StubServer.route("POST", "api.example", "/passport/register.do", call -> {
            Map<String, String> form = call.form();
            String session = session(call);
            String name = String.valueOf(form.get("username"));
            String password = String.valueOf(form.get("password"));
            if (session == null) {
                call.json(resp(1, "会话已失效，请重新登录", null));
            } else if (!name.matches("[A-Za-z0-9]{4,16}") || !password.matches("[a-zA-Z0-9_]{6,12}")) {
                call.json(resp(1, "账号或密码格式不正确", null));
            } else if (users.putIfAbsent(name, newUser(name, password)) != null) {
                call.json(resp(1, "该账号已被注册", null));
            } else {
                sessions.put(session, name);
                call.json(resp(0, "success", userModel(users.get(name))));
            }
        });
        StubServer.route("GET", "api.example", "/passport/reg_options.do", call ->
                call.json(resp(0, "success", StubServer.data.get("regOptions"))));
        StubServer.route("POST", "api.example", "/passport/update_password.do", call -> {
            JsonObject user = loggedIn(call);
            Map<String, String> form = call.form();
            if (user == null) {
                call.json(resp(401, "请先登录", null));
            } else if (!user.get("password").getAsString().equals(form.get("oldPassword"))) {
                call.json(resp(1, "原密码错误", null));
            } else if (!String.valueOf(form.get("newPassword")).matches("[a-zA-Z0-9_]{6,12}")) {
                call.json(resp(1, "新密码格式不正确", null));
            } else {
                user.addProperty("password", form.get("newPassword"));
                call.json(resp(0, "success", null));
            }
        });
        StubServer.route("GET", "api.example", "/user/info.do", call -> {
            JsonObject user = loggedIn(call);
            call.json(user == null ? resp(401, "请先登录", null) : resp(0, "success", userModel(user)));
        });
        StubServer.route("GET", "api.example", "/user/squares.do", call ->
                call.json(resp(0, "success", StubServer.data.get("squares"))));
        // each square's page (opened in WBVCommonActivity): a plain page with the square's name
        for (JsonElement square : StubServer.data.getAsJsonArray("squares")) {
            String name = square.getAsJsonObject().get("name").getAsString();
            URI url = URI.create(square.getAsJsonObject().get("url").getAsString());
            StubServer.route("GET", url.getHost(), url.getPath(), call -> call.html("<h1>" + name + "</h1>"));
        }
        StubServer.route("GET", "api.example", "/record/withdraw.do", call -> {
            JsonObject user = loggedIn(call);
            call.json(user == null ? resp(401, "请先登录", null) : resp(0, "success", user.get("withdraws")));
        });
        StubServer.route("POST", "api.example", "/withdraw/apply.do", call -> {
            JsonObject user = loggedIn(call);
            Map<String, String> form = call.form();
            double amount = Double.parseDouble(form.getOrDefault("amount", "0"));
            synchronized (LotApi.class) {
                if (user == null) {
                    call.json(resp(401, "请先登录", null));
                } else if (user.get("abnormal").getAsBoolean()) {
                    call.json(resp(1, "账户异常，暂不能提现", null));
                } else if (amount <= 0 || amount > user.get("balance").getAsDouble()) {
                    call.json(resp(1, "提现金额超过可用余额", null));
                } else {
                    user.addProperty("balance", user.get("balance").getAsDouble() - amount);
                    JsonObject record = new JsonObject();
                    record.addProperty("status", 0);
                    record.addProperty("amount", amount);
                    record.addProperty("applyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    record.addProperty("orderId", "W" + System.currentTimeMillis());
                    record.addProperty("bank", form.get("bank"));
                    record.addProperty("collectionAccount", form.get("account"));
                    record.addProperty("processedTime", "");
                    record.addProperty("payee", form.get("payee"));
                    JsonArray withdraws = new JsonArray();
                    withdraws.add(record);
                    withdraws.addAll(user.getAsJsonArray("withdraws"));
                    user.add("withdraws", withdraws);
                    call.json(resp(0, "success", record));
                }
            }
        });
        StubServer.route("GET", "api.example", "/recharge/pay_ways.do", call ->
                call.json(resp(0, "success", StubServer.data.get("payWays"))));
        StubServer.route("GET", "api.example", "/publish/article/news/{accessToken}", call -> {
            if (!ChatSocket.tokens.containsKey(call.params.get("accessToken"))) {
                call.json(resp(401, "聊天会话无效", null));
                return;
            }
            JsonArray news = StubServer.data.getAsJsonArray("news");
            int offset = Integer.parseInt(call.query().getOrDefault("offset", "0"));
            int count = Integer.parseInt(call.query().getOrDefault("count", "20"));
            List<JsonElement> page = new ArrayList<>();
            for (int i = Math.max(offset, 0); i < Math.min(offset + count, news.size()); i++) {
                page.add(news.get(i));
            }
            call.json(resp(0, "success", page));
        });
        StubServer.route("GET", "api.example", "/relation/{list}/{accessToken}", call -> {
            if ("manager".equals(call.params.get("list"))) {
                ChatApi.planners(call);
                return;
            }
            JsonObject user = users.get(ChatSocket.tokens.getOrDefault(call.params.get("accessToken"), ""));
            if (user == null) {
                call.json(resp(401, "请先登录", null));
                return;
            }
            List<JsonElement> accounts = new ArrayList<>();
            for (JsonElement openid : user.getAsJsonArray("follow".equals(call.params.get("list")) ? "follow" : "friends")) {
                users.values().stream().map(u -> u.get("chat")).filter(c -> c.getAsJsonObject().get("openid").equals(openid))
                        .forEach(accounts::add);
            }
            call.json(resp(0, "success", accounts));
        });
    }

    /** The passport session the request's cookie names, if this server handed it out. */
    static String session(Call call) {
        String cookie = call.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";\\s*")) {
                if (part.startsWith("sessionId=") && sessions.containsKey(part.substring(10))) {
                    return part.substring(10);
                }
            }
        }
        return null;
    }

    /** The user logged in with the request's session, or null. */
    static JsonObject loggedIn(Call call) {
        String session = session(call);
        return session == null ? null : users.get(sessions.get(session));
    }

    /** The user as the app reads it: no password, chat identity, relations or records. */
    static JsonObject userModel(JsonObject user) {
        JsonObject model = user.deepCopy();
        for (String key : new String[] {"password", "chat", "follow", "friends", "withdraws"}) {
            model.remove(key);
        }
        return model;
    }

    private static JsonObject newUser(String name, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("account", name);
        user.addProperty("password", password);
        user.addProperty("role", 0);
        user.addProperty("balance", 0.0);
        user.addProperty("levelId", 1);
        user.addProperty("progress", 0.0);
        user.addProperty("abnormal", false);
        JsonObject chat = new JsonObject();
        chat.addProperty("openid", "u" + name);
        chat.addProperty("nickname", name);
        chat.addProperty("type", 0);
        chat.addProperty("identity", "");
        user.add("chat", chat);
        user.add("follow", new JsonArray());
        user.add("friends", new JsonArray());
        user.add("withdraws", new JsonArray());
        return user;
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
