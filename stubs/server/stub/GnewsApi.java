package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * The game-news API (https://api2.games.example/, article detail on http://news.example/): articles
 * by page, search and tag; comments of a game; a user's collected articles; the accounts (see
 * account()); the pictures under
 * /uploads/ (any host) and the game pages a game's link opens. Articles, games, users and
 * the first comments come from data.json; comments, collects and tokens live in memory.
 */
final class GnewsApi {
    static final String HOST = "api2.games.example";
    static final int PAGE_SIZE = 4;

    private static final List<JsonObject> comments = new ArrayList<>();
    /** username to (article id to collect id) */
    private static final Map<String, Map<Integer, Integer>> collects = new ConcurrentHashMap<>();
    /** access token to username */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static int nextCollectId = 1;

    static void register() {
        StubServer.data.getAsJsonArray("comments").forEach(c -> comments.add(c.getAsJsonObject()));

        StubServer.route("GET", HOST, "/api/article/", call -> {
            String key = call.query().getOrDefault("searchKey", "");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject a : articles()) {
                if (a.get("name").getAsString().contains(key) || a.get("subtitle").getAsString().contains(key)) hits.add(a);
            }
            call.json(page(hits, call.query().get("page")));
        });
        StubServer.route("GET", HOST, "/api/article/tag/{id}", call -> {
            int tag = Integer.parseInt(call.params.get("id"));
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject a : articles()) {
                for (JsonElement t : a.getAsJsonArray("tags")) if (t.getAsInt() == tag) hits.add(a);
            }
            call.json(page(hits, call.query().get("page")));
        });
        StubServer.route("GET", "news.example", "/api/article/{id}", call -> {
            JsonObject article = article(call.params.get("id"));
            if (article == null) call.json(404, error("id", "文章不存在"));
            else call.json(view(article));
        });
        StubServer.route("GET", HOST, "/api/comment/game/{gameId}", call -> {
            JsonArray list = new JsonArray();
            synchronized (comments) {
                for (JsonObject c : comments) {
                    if (!c.get("gameid").getAsString().equals(call.params.get("gameId"))) continue;
                    JsonObject user = user(c.get("username").getAsString());
                    JsonObject author = new JsonObject();
                    if (!user.get("nickname").getAsString().isEmpty()) author.add("nickname", user.get("nickname"));
                    JsonObject out = new JsonObject();
                    out.add("content", c.get("content"));
                    out.add("created_at", c.get("created_at"));
                    out.add("uuid", author);
                    list.add(out);
                }
            }
            call.json(data(list));
        });
        StubServer.route("POST", HOST, "/api/user/comment/game", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<String, String> form = call.form();
            String content = form.getOrDefault("content", "").trim();
            if (game(form.get("game")) == null) {
                call.json(422, error("game", "游戏不存在"));
            } else if (content.isEmpty()) {
                call.json(422, error("content", "评论内容不能为空"));
            } else {
                JsonObject c = new JsonObject();
                c.addProperty("gameid", Integer.parseInt(form.get("game")));
                c.add("username", user.get("username"));
                c.addProperty("content", content);
                c.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                synchronized (comments) {
                    comments.add(c);
                }
                call.json(201, c);
            }
        });
        StubServer.route("GET", HOST, "/api/user/article/collect", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            JsonArray list = new JsonArray();
            collectsOf(user).forEach((articleId, collectId) -> {
                JsonObject a = article(String.valueOf(articleId));
                JsonObject entry = new JsonObject();
                entry.addProperty("id", collectId);
                if (a != null) {
                    JsonObject brief = new JsonObject();
                    for (String f : new String[] {"id", "name", "subtitle", "updated_at", "thumbnails", "content"}) brief.add(f, view(a).get(f));
                    brief.add("description", a.get("subtitle"));
                    entry.add("article", brief);
                }
                list.add(entry);
            });
            call.json(data(list));
        });
        StubServer.route("POST", HOST, "/api/user/article/collect/{id}", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            JsonObject a = article(call.params.get("id"));
            if (a == null) {
                call.json(404, error("id", "文章不存在"));
                return;
            }
            Map<Integer, Integer> mine = collectsOf(user);
            synchronized (mine) {
                if (!mine.containsKey(a.get("id").getAsInt())) mine.put(a.get("id").getAsInt(), nextCollectId++);
            }
            call.json(201, Map.of("id", mine.get(a.get("id").getAsInt())));
        });
        StubServer.route("POST", HOST, "/api/user/article/collect/delete/{id}", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<Integer, Integer> mine = collectsOf(user);
            Integer removed;
            synchronized (mine) {
                removed = mine.remove(Integer.valueOf(call.params.get("id")));
            }
            if (removed == null) call.json(404, error("id", "没有收藏这篇文章"));
            else call.json(Map.of("id", removed));
        });
        StubServer.route("GET", "*", "/uploads/{name}", GnewsApi::image);
        StubServer.route("GET", "*", "/uploads/{dir}/{name}", GnewsApi::image);
        StubServer.route("GET", "h5.portal.example", "/game/{id}", call -> {
            JsonObject game = game(call.params.get("id"));
            if (game == null) call.text(404, "no such game");
            else call.html("<h1>" + game.get("name").getAsString() + "</h1>");
        });
        account();
        registerGifts();
    }

    // account
    /** phone or e-mail to the code last sent to it */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    /**
     * Every grant of /api/oauth/access_token (password, register, mobileCode, emailCode, mobile;
     * form or JSON body), the signed-in user's profile, password and bindings, pay ways, orders
     * (an order's qr_code is its pay page; the page's return address marks it paid) and bills.
     * Users and orders are kept in data.json's arrays in memory; codes are printed to the output
     * and read by tests at /_stub/gnews/code?key=.
     */
    private static void account() {
        StubServer.route("POST", HOST, "/api/oauth/access_token", call -> {
            Map<String, String> form = call.form();
            String grant = form.getOrDefault("grant_type", ""), key = form.getOrDefault("key", "");
            String name = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
            if (!client(form.get("client_id"), form.get("client_secret"))) {
                call.json(401, error("client_id", "客户端未授权"));
            } else if (grant.endsWith("Code")) {
                boolean mobile = grant.equals("mobileCode");
                if (!key.matches(mobile ? "1\\d{10}" : "[^@\\s]+@[^@\\s]+\\.\\w+")) {
                    call.json(422, error("key", mobile ? "手机号格式不正确" : "邮箱格式不正确"));
                    return;
                }
                String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
                codes.put(key, code);
                System.out.println("code for " + key + ": " + code);
                call.json(Map.of("message", "验证码已发送"));
            } else if (grant.equals("register")) {
                JsonArray users = StubServer.data.getAsJsonArray("gnewsUsers");
                synchronized (users) {
                    if (name.length() < 6 || password.length() < 6) {
                        call.json(422, error("username", "用户名和密码至少6位"));
                    } else if (!password.equals(form.get("password_confirmation"))) {
                        call.json(422, error("password", "两次密码不一致"));
                    } else if (user(name) != null) {
                        call.json(422, error("username", "用户名已存在"));
                    } else {
                        JsonObject user = StubServer.GSON.fromJson("{nickname:'',sex:'',mobile:'',email:'',money:0}", JsonObject.class);
                        user.addProperty("uuid", String.valueOf(1001 + users.size()));
                        user.addProperty("username", name);
                        user.addProperty("password", password);
                        users.add(user);
                        call.json(201, Map.of("username", name));
                    }
                }
            } else if (grant.equals("password") || grant.equals("mobile")) {
                JsonObject user = grant.equals("password") ? user(name) : key.isEmpty() ? null : find("gnewsUsers", "mobile", key);
                if (user == null || !(grant.equals("password") ? user.get("password").getAsString().equals(password) : codes.remove(key, form.get("code")))) {
                    call.json(401, error("username", grant.equals("password") ? "用户名或密码错误" : "验证码错误或手机号未绑定"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("username").getAsString());
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("access_token", token);
                out.put("token_type", "Bearer");
                // Stub behaviour: the token never expires here, whatever expires_in says. It stays
                // in tokens until a password change or a restart. Under OAuth 2.0, expires_in is
                // the token's lifetime in seconds, and a server following it refuses the token
                // after that time.
                out.put("expires_in", 7200);
                // Stub behaviour: the refresh token is made up and never stored, so a
                // refresh_token grant falls through to the 400 answer. OAuth 2.0 defines that
                // grant to exchange a refresh token for a new access token.
                out.put("refresh_token", UUID.randomUUID().toString());
                call.json(out);
            } else {
                call.json(400, error("grant_type", "不支持的授权方式"));
            }
        });
        StubServer.route("GET", "*", "/_stub/gnews/code", call -> call.text(200, codes.getOrDefault(call.query().get("key"), "")));
        StubServer.route("GET", HOST, "/api/user/", call -> {
            JsonObject user = authorized(call);
            if (user != null) call.json(profile(user));
        });
        StubServer.route("POST", HOST, "/api/user/profile", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<String, String> form = call.form();
            if (form.getOrDefault("nickname", "").isBlank()) {
                call.json(422, error("nickname", "昵称不能为空"));
            } else if (!form.getOrDefault("birthday", "").matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
                call.json(422, error("birthday", "生日格式不正确"));
            } else if (!List.of("Man", "Woman").contains(form.getOrDefault("sex", ""))) {
                call.json(422, error("sex", "性别不正确"));
            } else {
                for (String f : new String[] {"nickname", "birthday", "sex"}) user.addProperty(f, form.get(f));
                call.json(profile(user));
            }
        });
        StubServer.route("POST", HOST, "/api/user/password", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<String, String> form = call.form();
            String password = form.getOrDefault("newpassword", "");
            if (!user.get("password").getAsString().equals(form.get("oldpassword"))) {
                call.json(422, error("oldpassword", "原密码错误"));
            } else if (password.length() < 6 || !password.equals(form.get("newpassword_confirmation"))) {
                call.json(422, error("newpassword", "新密码至少6位且两次一致"));
            } else {
                user.addProperty("password", password);
                tokens.values().removeIf(user.get("username").getAsString()::equals);
                call.json(Map.of("message", "密码已修改"));
            }
        });
        StubServer.route("POST", HOST, "/api/user/bindcode", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<String, String> form = call.form();
            String field = "email".equals(form.get("type")) ? "email" : "mobile", account = form.getOrDefault(field, "");
            if (account.isEmpty() || !codes.remove(account, form.get("code"))) {
                call.json(422, error(field, "验证码错误"));
            } else {
                user.addProperty(field, account);
                call.json(profile(user));
            }
        });
        StubServer.route("POST", HOST, "/api/paywayApp", call -> {
            if (authorized(call) == null) return;
            JsonObject out = new JsonObject();
            out.add("payways", StubServer.data.get("gnewsPayways"));
            call.json(out);
        });
        JsonArray orders = StubServer.data.getAsJsonArray("gnewsOrders");
        StubServer.route("POST", HOST, "/api/order", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<String, String> form = call.form();
            if (!form.getOrDefault("amount", "").matches("[1-9]\\d{0,8}")) {
                call.json(422, error("amount", "金额不正确"));
            } else if (find("gnewsPayways", "code", form.getOrDefault("payway", "")) == null) {
                call.json(422, error("payway", "支付方式不存在"));
            } else {
                JsonObject order = new JsonObject();
                String sn = "GN" + System.currentTimeMillis() + orders.size();
                order.addProperty("order_sn", sn);
                order.add("username", user.get("username"));
                order.addProperty("amount", Integer.parseInt(form.get("amount")));
                for (String f : new String[] {"productName", "payfor", "payway"}) order.addProperty(f, form.getOrDefault(f, ""));
                order.addProperty("status", "Unpaid");
                order.addProperty("paytime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                synchronized (orders) {
                    orders.add(order);
                }
                String page = "https://" + HOST + "/pay/";
                call.json(201, Map.of("order_sn", sn, "qr_code", page + "h5?order_sn=" + sn + "&return_url="
                        + java.net.URLEncoder.encode(page + "return?order_sn=" + sn, StandardCharsets.UTF_8)));
            }
        });
        StubServer.route("GET", HOST, "/pay/h5", call -> {
            JsonObject order = find("gnewsOrders", "order_sn", call.query().getOrDefault("order_sn", ""));
            if (order == null) call.text(404, "no such order");
            else call.html("<h1>订单 " + order.get("order_sn").getAsString() + "</h1><p>¥"
                    + order.get("amount").getAsInt() / 100.0 + " " + order.get("status").getAsString() + "</p>");
        });
        StubServer.route("GET", HOST, "/pay/return", call -> {
            JsonObject order = find("gnewsOrders", "order_sn", call.query().getOrDefault("order_sn", ""));
            synchronized (orders) {
                if (order == null || !order.get("status").getAsString().equals("Unpaid")) {
                    call.text(404, "no unpaid order");
                    return;
                }
                order.addProperty("status", "Complete");
            }
            JsonObject user = user(order.get("username").getAsString());
            user.addProperty("money", user.get("money").getAsInt() + order.get("amount").getAsInt() / 100);
            call.text(200, "success");
        });
        StubServer.route("GET", HOST, "/api/user/pay", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            JsonArray list = new JsonArray();
            synchronized (orders) {
                for (JsonElement e : orders) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    if (!o.get("username").equals(user.get("username")) || !o.get("payfor").getAsString().equals(call.query().get("payfor"))) continue;
                    o.addProperty("amount", String.valueOf(o.get("amount").getAsInt() / 100));
                    o.add("payway", find("gnewsPayways", "code", o.get("payway").getAsString()));
                    list.add(o);
                }
            }
            call.json(data(list));
        });
    }

    /** A user as /api/user/ shows it: without the password. */
    private static JsonObject profile(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("password");
        return out;
    }

    /** A picture for any uploaded file name: one colour, taken from the name. */
    private static void image(Call call) throws IOException {
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((call.params.get("name").hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 96, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call.send(200, "image/png", png.toByteArray());
    }

    /** The signed-in user of "Authorization: Bearer <token>"; else answers 401 and gives null. */
    private static JsonObject authorized(Call call) throws IOException {
        String header = call.header("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        String username = tokens.get(token);
        if (username == null) {
            call.json(401, Map.of("message", "Unauthenticated."));
            return null;
        }
        return user(username);
    }

    private static Map<Integer, Integer> collectsOf(JsonObject user) {
        return collects.computeIfAbsent(user.get("username").getAsString(), u -> new LinkedHashMap<>());
    }

    /** Newest first. */
    private static List<JsonObject> articles() {
        List<JsonObject> list = new ArrayList<>();
        StubServer.data.getAsJsonArray("articles").forEach(a -> list.add(a.getAsJsonObject()));
        list.sort(Comparator.comparing((JsonObject a) -> a.get("updated_at").getAsString()).reversed());
        return list;
    }

    /** One page (from 1) of articles as the app reads them. */
    private static JsonObject page(List<JsonObject> list, String page) {
        int from = (Math.max(1, parse(page)) - 1) * PAGE_SIZE;
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + PAGE_SIZE); i++) out.add(view(list.get(i)));
        return data(out);
    }

    /** An article with its game ({gameid, name, link} or null). */
    private static JsonObject view(JsonObject article) {
        JsonObject out = new JsonObject();
        for (String f : new String[] {"id", "name", "subtitle", "updated_at", "content"}) out.add(f, article.get(f));
        out.addProperty("thumbnails", "uploads/article" + article.get("id").getAsInt() + ".png");
        JsonObject game = article.has("gameid") ? game(article.get("gameid").getAsString()) : null;
        if (game != null) {
            JsonObject g = new JsonObject();
            for (String f : new String[] {"gameid", "name", "link"}) g.add(f, game.get(f));
            out.add("game", g);
        }
        return out;
    }

    private static JsonObject article(String id) {
        return find("articles", "id", id);
    }

    private static JsonObject game(String id) {
        return find("games", "gameid", id);
    }

    private static JsonObject user(String username) {
        return find("gnewsUsers", "username", username);
    }

    private static boolean client(String id, String secret) {
        JsonObject client = find("gnewsClients", "id", id);
        return client != null && client.get("secret").getAsString().equals(secret);
    }

    private static JsonObject find(String kind, String field, String value) {
        for (JsonElement e : StubServer.data.getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static JsonObject data(JsonArray list) {
        JsonObject out = new JsonObject();
        out.add("data", list);
        return out;
    }

    /** The error body the app reads: {"errors": {field: [message]}}. */
    private static Map<String, Object> error(String field, String message) {
        return Map.of("errors", Map.of(field, List.of(message)));
    }

    // gifts: packs of codes (data.json "gifts"), a game's page (/api/game/{id}, "screenshots"),
    // claims. Newest gift first; a user's gifts newest claim first.

    /** gift id to its codes not handed out yet */
    private static final Map<Integer, Deque<String>> unused = new ConcurrentHashMap<>();
    /** username to (gift id to the code it got) */
    private static final Map<String, Map<Integer, String>> claims = new ConcurrentHashMap<>();

    private static void registerGifts() {
        for (JsonObject g : gifts()) {
            Deque<String> codes = new ArrayDeque<>();
            g.getAsJsonArray("codes").forEach(c -> codes.add(c.getAsString()));
            unused.put(g.get("id").getAsInt(), codes);
        }
        StubServer.route("GET", HOST, "/api/gift/", call -> {
            String game = call.query().get("game");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject g : gifts()) if (game == null || g.get("gameid").getAsString().equals(game)) hits.add(g);
            call.json(gifts(hits, call, null));
        });
        StubServer.route("GET", HOST, "/api/gift/search/game", call -> {
            String key = call.query().getOrDefault("search", "");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject g : gifts()) if (game(g.get("gameid").getAsString()).get("name").getAsString().contains(key)) hits.add(g);
            call.json(gifts(hits, call, null));
        });
        StubServer.route("GET", HOST, "/api/game/{id}", call -> {
            JsonObject game = game(call.params.get("id"));
            if (game == null) {
                call.json(404, error("id", "游戏不存在"));
                return;
            }
            JsonArray albums = new JsonArray();
            JsonArray shots = StubServer.data.getAsJsonObject("screenshots").getAsJsonArray(call.params.get("id"));
            if (shots != null) shots.forEach(s -> {
                JsonObject album = new JsonObject();
                album.add("screenshot", s);
                albums.add(album);
            });
            JsonObject out = new JsonObject();
            out.add("content", game.get("content"));
            out.add("albums_relation", albums);
            call.json(out);
        });
        StubServer.route("GET", HOST, "/api/user/mygift", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Map<Integer, String> mine = claimsOf(user);
            List<JsonObject> list = new ArrayList<>();
            synchronized (mine) {
                mine.keySet().forEach(id -> list.add(0, find("gifts", "id", String.valueOf(id))));
            }
            call.json(gifts(list, call, mine));
        });
        StubServer.route("POST", HOST, "/api/user/mygift/{giftId}", call -> {
            JsonObject user = authorized(call);
            if (user == null) return;
            Integer id = Integer.valueOf(call.params.get("giftId"));
            Deque<String> codes = unused.get(id);
            if (codes == null) {
                call.json(404, error("id", "礼包不存在"));
                return;
            }
            Map<Integer, String> mine = claimsOf(user);
            String code;
            synchronized (codes) {
                code = mine.get(id);
                if (code == null && (code = codes.poll()) != null) mine.put(id, code);
            }
            if (code == null) call.json(422, error("code", "礼包已领完"));
            else call.json(Map.of("code", code));
        });
    }

    private static Map<Integer, String> claimsOf(JsonObject user) {
        return claims.computeIfAbsent(user.get("username").getAsString(), u -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static List<JsonObject> gifts() {
        List<JsonObject> list = new ArrayList<>();
        StubServer.data.getAsJsonArray("gifts").forEach(g -> list.add(0, g.getAsJsonObject()));
        return list;
    }

    /** The page the query asks for (page, page_size; all without a page), as the app reads gifts; mine adds the codes. */
    private static JsonObject gifts(List<JsonObject> list, Call call, Map<Integer, String> mine) {
        Map<String, String> q = call.query();
        int size = q.containsKey("page_size") ? parse(q.get("page_size")) : 10;
        int from = q.containsKey("page") ? (Math.max(1, parse(q.get("page"))) - 1) * size : 0;
        int to = q.containsKey("page") ? Math.min(list.size(), from + size) : list.size();
        JsonArray out = new JsonArray();
        for (int i = from; i < to; i++) {
            JsonObject g = list.get(i);
            JsonObject game = game(g.get("gameid").getAsString());
            JsonObject gv = new JsonObject();
            for (String f : new String[] {"gameid", "name", "thumbnails", "link"}) gv.add(f, game.get(f));
            JsonObject view = new JsonObject();
            view.add("id", g.get("id"));
            view.add("name", g.get("name"));
            view.add("game", gv);
            view.add("gift_code_count", StubServer.GSON.toJsonTree(List.of(Map.of("count", g.getAsJsonArray("codes").size()))));
            view.add("gift_code_have", counts(unused.get(g.get("id").getAsInt()).size()));
            if (mine != null) view.add("my_gift_code", StubServer.GSON.toJsonTree(Map.of("code", mine.get(g.get("id").getAsInt()))));
            out.add(view);
        }
        return data(out);
    }

    /** [{count}], or [] when none (the app greys a pack with no codes left). */
    private static JsonArray counts(int count) {
        JsonArray out = new JsonArray();
        if (count > 0) out.add(StubServer.GSON.toJsonTree(Map.of("count", count)));
        return out;
    }
}
