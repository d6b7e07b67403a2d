package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * Betting on the lottery API (https://api.example/): the lotteries of data.json's "lotteries",
 * each selling one issue per "period" seconds. An issue closes at its time and this server draws
 * its numbers 5 s later (random, by the lottery's family; a football issue's matches get scores);
 * the issues before the start are drawn at the start. Bets (checked against the play ways of
 * data.json's "playWays", the issue on sale and the user's balance) take their stake from the
 * balance and are kept as orders; an order shows its issue's numbers once drawn. Also: the draw
 * history, the latest draws, runs of one result (long dragon), the experts ranked by winnings,
 * shared orders (kept in shares and posted into the room they go to, else their lottery's room).
 * The players of data.json's "bettors" join the users.
 */
final class BetApi {
    /** Per family: lowest and highest number, how many drawn, drawn without repeats (1), digits shown. */
    private static final Map<String, int[]> FAMILIES = Map.of("FrequentLottery", new int[] {0, 9, 5, 0, 1},
            "ElevenPickFive", new int[] {1, 11, 5, 1, 2}, "PK10", new int[] {1, 10, 10, 1, 2}, "QuickThree", new int[] {1, 6, 3, 0, 1},
            "PCEggs", new int[] {0, 9, 3, 0, 1}, "ThreeD", new int[] {0, 9, 3, 0, 1}, "SixMark", new int[] {1, 49, 7, 1, 2});
    private static final int DRAW_DELAY = 5;
    private static final int MATCHES = 2;
    private static final Random RANDOM = new Random();
    /** Drawn numbers of each lottery by issue index (issue k sells from k * period to (k + 1) * period). */
    private static final Map<Integer, TreeMap<Long, String>> draws = new HashMap<>();
    private static final List<JsonObject> orders = new ArrayList<>();
    static final List<JsonObject> shares = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong nextOrder = new AtomicLong(100000);

    static void register() {
        // players of data.json's "bettors" join the users
        StubServer.data.getAsJsonArray("bettors").forEach(u -> LotApi.users.put(u.getAsJsonObject().get("account").getAsString(), u.getAsJsonObject().deepCopy()));
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject lottery : lotteries()) {
            TreeMap<Long, String> drawn = new TreeMap<>();
            long current = now / period(lottery);
            for (long k = current - 30; k < current - 1; k++) drawn.put(k, draw(lottery, k));
            draws.put(id(lottery), drawn);
        }
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "draws");
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(BetApi::drawDue, 0, 500, TimeUnit.MILLISECONDS);

        StubServer.route("GET", "api.example", "/lottery/list.do", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject lottery : lotteries()) list.add(state(lottery));
            call.json(LotApi.resp(0, "success", list));
        });
        StubServer.route("GET", "api.example", "/lottery/current.do", call -> {
            JsonObject lottery = lottery(call.query().get("lotteryId"));
            call.json(lottery == null ? LotApi.resp(1, "彩种不存在", null) : LotApi.resp(0, "success", state(lottery)));
        });
        StubServer.route("GET", "api.example", "/lottery/play_ways.do", call -> {
            JsonObject lottery = lottery(call.query().get("lotteryId"));
            call.json(lottery == null ? LotApi.resp(1, "彩种不存在", null) : LotApi.resp(0, "success", playWays(lottery, now() / period(lottery))));
        });
        StubServer.route("GET", "api.example", "/lottery/lucky_nums.do", call -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject lottery : lotteries()) {
                Map.Entry<Long, String> last = drawn(lottery).lastEntry();
                if (last != null) list.add(luckyNum(lottery, last.getKey(), last.getValue()));
            }
            call.json(LotApi.resp(0, "success", list));
        });
        StubServer.route("GET", "api.example", "/lottery/history.do", call -> {
            JsonObject lottery = lottery(call.query().get("lotteryId"));
            if (lottery == null) {
                call.json(LotApi.resp(1, "彩种不存在", null));
                return;
            }
            List<JsonObject> list = new ArrayList<>();
            drawn(lottery).descendingMap().forEach((k, numbers) -> list.add(luckyNum(lottery, k, numbers)));
            call.json(LotApi.resp(0, "success", list));
        });
        StubServer.route("GET", "api.example", "/lottery/long_dragon.do", call ->
                call.json(LotApi.resp(0, "success", longDragons(call.query().getOrDefault("flag", "")))));
        StubServer.route("POST", "api.example", "/order/bet.do", call -> {
            Map<String, String> form = call.form();
            List<JsonObject> bets = new ArrayList<>();
            for (JsonElement bet : StubServer.GSON.fromJson(form.getOrDefault("orders", "[]"), JsonArray.class)) bets.add(bet.getAsJsonObject());
            call.json(place(LotApi.loggedIn(call), (int) Double.parseDouble(form.getOrDefault("type", "0")), bets));
        });
        StubServer.route("GET", "api.example", "/order/list.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            String lotteryId = call.query().get("lotteryId");
            List<JsonObject> list = new ArrayList<>();
            synchronized (orders) {
                for (JsonObject order : orders) {
                    if (user != null && order.get("account").equals(user.get("account"))
                            && (lotteryId == null || order.get("lotteryId").getAsString().equals(lotteryId))) list.add(0, order);
                }
            }
            call.json(user == null ? LotApi.resp(401, "请先登录", null) : LotApi.resp(0, "success", list));
        });
        StubServer.route("GET", "api.example", "/order/detail.do", call -> {
            JsonObject order = order(call.query().get("orderId"), call.query().get("subId"));
            call.json(order == null ? LotApi.resp(1, "订单不存在", null) : LotApi.resp(0, "success", order));
        });
        StubServer.route("POST", "api.example", "/order/follow.do", call -> {
            Map<String, String> form = call.form();
            JsonObject order = order(form.get("orderId"), form.get("subId"));
            if (order == null) {
                call.json(LotApi.resp(1, "订单不存在", null));
                return;
            }
            JsonObject bet = new JsonObject();
            for (String key : new String[] {"playId", "numbers", "unitFee", "rebate"}) bet.add(key, order.get(key));
            bet.addProperty("issue", label(lottery(order.get("lotteryId").getAsString()), now() / period(lottery(order.get("lotteryId").getAsString()))));
            call.json(place(LotApi.loggedIn(call), 2, List.of(bet)));
        });
        StubServer.route("POST", "api.example", "/chat/share_order.do", call -> {
            Map<String, String> form = call.form();
            JsonObject user = LotApi.loggedIn(call);
            // the chat access token, else the passport session
            String account = ChatSocket.tokens.getOrDefault(String.valueOf(form.get("token")), user == null ? "" : user.get("account").getAsString());
            JsonObject order = order(form.get("orderId"), form.get("subId"));
            if (account.isEmpty()) {
                call.json(LotApi.resp(401, "聊天会话无效，请重新进入", null));
            } else if (order == null || !order.get("account").getAsString().equals(account)) {
                call.json(LotApi.resp(1, "订单不存在", null));
            } else {
                JsonObject share = new JsonObject();
                share.addProperty("roomId", form.getOrDefault("roomId", ""));
                share.addProperty("type", Integer.parseInt(form.getOrDefault("type", "4")));
                share.add("sender", LotApi.users.get(account).get("chat"));
                share.add("order", order);
                String roomId = share.get("roomId").getAsString();
                String refusal = ChatApi.shareOrder(roomId.isEmpty() ? ChatApi.roomOf(lottery(order.get("lotteryId").getAsString()).get("lotteryClassName").getAsString())
                        : ChatApi.rooms.get(roomId), share.getAsJsonObject("sender"), order.get("orderId").getAsLong(), order.get("subId").getAsInt(), share.get("type").getAsInt());
                if (refusal == null) shares.add(share);
                call.json(refusal == null ? LotApi.resp(0, "success", null) : LotApi.resp(1, refusal, null));
            }
        });
        StubServer.route("GET", "api.example", "/chat/proficient.do", call -> {
            List<JsonObject> experts = new ArrayList<>();
            StubServer.data.getAsJsonArray("experts").forEach(e -> experts.add(e.getAsJsonObject()));
            experts.sort((a, b) -> Double.compare(b.get("winFee").getAsDouble(), a.get("winFee").getAsDouble()));
            // "page" is the offset of the page's first row (the app sends page index * 20).
            int size = Integer.parseInt(call.query().getOrDefault("pageSize", "20"));
            int from = Integer.parseInt(call.query().getOrDefault("page", "0"));
            call.json(LotApi.resp(0, "success", experts.subList(Math.min(from, experts.size()), Math.min(from + size, experts.size()))));
        });
    }

    // ---- issues and draws ----

    private static List<JsonObject> lotteries() {
        List<JsonObject> list = new ArrayList<>();
        StubServer.data.getAsJsonArray("lotteries").forEach(l -> list.add(l.getAsJsonObject()));
        return list;
    }

    private static JsonObject lottery(String lotteryId) {
        for (JsonObject lottery : lotteries()) if (lottery.get("lotteryId").getAsString().equals(lotteryId)) return lottery;
        return null;
    }

    private static int id(JsonObject lottery) {
        return lottery.get("lotteryId").getAsInt();
    }

    private static long period(JsonObject lottery) {
        return lottery.get("period").getAsLong();
    }

    private static String family(JsonObject lottery) {
        return lottery.get("lotteryClassName").getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static TreeMap<Long, String> drawn(JsonObject lottery) {
        TreeMap<Long, String> drawn = draws.get(id(lottery));
        synchronized (drawn) {
            return new TreeMap<>(drawn);
        }
    }

    /** Issue k's name: the day it opens, and for more than one issue a day its number in the day. */
    private static String label(JsonObject lottery, long k) {
        LocalDateTime open = LocalDateTime.ofInstant(Instant.ofEpochSecond(k * period(lottery)), ZoneId.systemDefault());
        String day = open.format(DateTimeFormatter.BASIC_ISO_DATE);
        return period(lottery) >= 86400 ? day : day + String.format("-%03d", open.toLocalTime().toSecondOfDay() / period(lottery) + 1);
    }

    private static JsonObject state(JsonObject lottery) {
        long now = now();
        long k = now / period(lottery);
        JsonObject state = new JsonObject();
        for (String key : new String[] {"lotteryId", "name", "lotteryClassName", "type"}) state.add(key, lottery.get(key));
        state.addProperty("lastIssue", label(lottery, k - 1));
        state.addProperty("currentIssue", label(lottery, k));
        state.addProperty("lastLuckyNumbers", drawn(lottery).getOrDefault(k - 1, "开奖中"));
        state.addProperty("showTime", (k + 1) * period(lottery) - now);
        return state;
    }

    private static JsonObject luckyNum(JsonObject lottery, long k, String numbers) {
        JsonObject model = new JsonObject();
        for (String key : new String[] {"lotteryId", "name", "lotteryClassName"}) model.add(key, lottery.get(key));
        model.addProperty("issue", label(lottery, k));
        model.addProperty("luckyNumbers", numbers);
        model.addProperty("openTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((k + 1) * period(lottery) + DRAW_DELAY) * 1000)));
        return model;
    }

    /** Draws every closed issue whose draw time has come; its orders get the numbers. */
    private static void drawDue() {
        long now = now();
        for (JsonObject lottery : lotteries()) {
            TreeMap<Long, String> drawn = draws.get(id(lottery));
            for (long k = now / period(lottery) - 1; k >= 0 && !drawn.containsKey(k) && now >= (k + 1) * period(lottery) + DRAW_DELAY; k--) {
                String numbers = draw(lottery, k);
                synchronized (drawn) {
                    drawn.put(k, numbers);
                }
                synchronized (orders) {
                    for (JsonObject order : orders) {
                        if (order.get("lotteryId").getAsInt() == id(lottery) && order.get("issue").getAsString().equals(label(lottery, k))) {
                            order.addProperty("status", 1);
                            order.addProperty("luckyNumbers", numbers);
                        }
                    }
                }
            }
        }
    }

    private static String draw(JsonObject lottery, long k) {
        List<String> numbers = new ArrayList<>();
        int[] f = FAMILIES.get(family(lottery));
        if (f == null) {
            for (String[] match : matches(lottery, k)) numbers.add(match[0] + " " + RANDOM.nextInt(5) + ":" + RANDOM.nextInt(5) + " " + match[1]);
            return String.join(",", numbers);
        }
        List<Integer> pool = new ArrayList<>();
        for (int n = f[0]; n <= f[1]; n++) pool.add(n);
        Collections.shuffle(pool, RANDOM);
        for (int i = 0; i < f[2]; i++) {
            numbers.add(String.format("%0" + f[4] + "d", f[3] == 1 ? pool.get(i) : f[0] + RANDOM.nextInt(f[1] - f[0] + 1)));
        }
        return String.join(",", numbers);
    }

    /** A football issue's matches: teams of data.json's "teams" paired by the issue. */
    private static List<String[]> matches(JsonObject lottery, long k) {
        JsonArray teams = StubServer.data.getAsJsonArray("teams");
        List<String[]> matches = new ArrayList<>();
        for (int j = 0; j < MATCHES; j++) {
            int home = (int) ((k + 2 * j) % teams.size());
            matches.add(new String[] {teams.get(home).getAsString(), teams.get((home + 1 + j) % teams.size()).getAsString()});
        }
        return matches;
    }

    /** The play ways of data.json for the lottery's family; a football issue's one play: win, draw or lose in each match. */
    private static JsonElement playWays(JsonObject lottery, long k) {
        JsonElement plays = StubServer.data.getAsJsonObject("playWays").get(family(lottery));
        if (plays != null) {
            JsonArray types = plays.deepCopy().getAsJsonArray();
            types.forEach(t -> t.getAsJsonObject().getAsJsonArray("playWays").forEach(p -> p.getAsJsonObject().add("lotteryClassName", lottery.get("lotteryClassName"))));
            return types;
        }
        Random odds = new Random(k);
        JsonArray layout = new JsonArray();
        for (String[] match : matches(lottery, k)) {
            JsonObject row = new JsonObject();
            row.addProperty("title", match[0] + " VS " + match[1]);
            row.addProperty("numbers", "主胜|平|客胜");
            row.addProperty("minSel", 0);
            row.addProperty("odds", String.format("%.2f|%.2f|%.2f", 1.5 + odds.nextDouble() * 2, 2.8 + odds.nextDouble(), 1.5 + odds.nextDouble() * 3));
            layout.add(row);
        }
        JsonObject sub = new JsonObject();
        sub.addProperty("name", "胜平负");
        sub.addProperty("minSel", 1);
        sub.addProperty("playId", 800 + id(lottery));
        sub.addProperty("showOdds", false);
        sub.addProperty("realPrice", 1.5);
        JsonObject play = new JsonObject();
        play.addProperty("topPlayName", "胜平负");
        play.addProperty("lotteryMethodName", "winDrawLose");
        play.addProperty("lotteryClassName", family(lottery));
        play.addProperty("info", "每场选主胜、平或客胜，赛果相同即中奖，每个选择为一注");
        play.add("layout", layout);
        play.add("subPlayWayModel", sub);
        JsonObject type = new JsonObject();
        type.addProperty("name", "胜平负");
        type.add("playWays", new JsonArray());
        type.getAsJsonArray("playWays").add(play);
        JsonArray types = new JsonArray();
        types.add(type);
        return types;
    }

    // ---- bets ----

    private static JsonObject play(JsonObject lottery, int playId, long k) {
        for (JsonElement type : playWays(lottery, k).getAsJsonArray()) {
            for (JsonElement play : type.getAsJsonObject().getAsJsonArray("playWays")) {
                if (play.getAsJsonObject().getAsJsonObject("subPlayWayModel").get("playId").getAsInt() == playId) return play.getAsJsonObject();
            }
        }
        return null;
    }

    /** Checks every bet, then takes the whole stake (count × unitFee cents) and keeps one order of them. */
    private static Map<String, Object> place(JsonObject user, int type, List<JsonObject> bets) {
        if (user == null) return LotApi.resp(401, "请先登录", null);
        List<JsonObject> made = new ArrayList<>();
        double stake = 0;
        for (JsonObject bet : bets) {
            JsonObject lottery = null;
            JsonObject play = null;
            String issue = bet.has("issue") ? bet.get("issue").getAsString() : "";
            for (JsonObject each : lotteries()) {
                JsonObject found = play(each, bet.get("playId").getAsInt(), now() / period(each));
                if (found != null && (play == null || issue.equals(label(each, now() / period(each))))) {
                    lottery = each;
                    play = found;
                }
            }
            if (play == null) return LotApi.resp(1, "玩法不存在", null);
            if (!issue.equals(label(lottery, now() / period(lottery)))) return LotApi.resp(1, "第" + issue + "期已截止投注", null);
            int count = count(play, bet.get("numbers").getAsString());
            long unitFee = bet.get("unitFee").getAsLong();
            if (count <= 0) return LotApi.resp(1, "投注内容发生错误,请重新投注!", null);
            if (unitFee <= 0) return LotApi.resp(1, "单注金额有误", null);
            JsonObject order = new JsonObject();
            order.addProperty("subId", made.size() + 1);
            order.add("lotteryId", lottery.get("lotteryId"));
            order.add("lotteryName", lottery.get("name"));
            order.addProperty("issue", issue);
            order.add("playId", bet.get("playId"));
            order.add("playName", play.getAsJsonObject("subPlayWayModel").get("name"));
            order.add("numbers", bet.get("numbers"));
            order.addProperty("betCount", count);
            order.addProperty("unitFee", unitFee);
            order.addProperty("money", count * unitFee / 100.0);
            order.addProperty("rebate", bet.has("rebate") ? bet.get("rebate").getAsDouble() : 0);
            order.addProperty("status", 0);
            order.addProperty("luckyNumbers", "");
            order.addProperty("type", type);
            stake += count * unitFee / 100.0;
            made.add(order);
        }
        synchronized (LotApi.class) {
            double balance = user.get("balance").getAsDouble();
            if (made.isEmpty() || stake > balance + 1e-9) return LotApi.resp(1, made.isEmpty() ? "请选择投注内容" : "余额不足，请先充值", null);
            user.addProperty("balance", Math.round((balance - stake) * 100) / 100.0);
        }
        String orderId = String.valueOf(nextOrder.incrementAndGet());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        synchronized (orders) {
            for (JsonObject order : made) {
                order.addProperty("orderId", orderId);
                order.add("account", user.get("account"));
                order.addProperty("createTime", time);
                orders.add(order);
            }
        }
        return LotApi.resp(0, "success", made);
    }

    private static JsonObject order(String orderId, String subId) {
        synchronized (orders) {
            for (JsonObject order : orders) {
                if (order.get("orderId").getAsString().equals(orderId) && order.get("subId").getAsString().equals(subId)) return order;
            }
        }
        return null;
    }

    /**
     * The bets in numbers ("|" inside a row, "," between rows; a one-row play's numbers by "," or
     * "|"; dragon-tiger picks "subRow:pick"), by the play method's rule (the app's rules, see its
     * BetCountCalculator); 0 for numbers that are not on the play's board.
     */
    static int count(JsonObject play, String numbers) {
        String method = play.get("lotteryMethodName").getAsString();
        int playMinSel = play.getAsJsonObject("subPlayWayModel").get("minSel").getAsInt();
        JsonArray layout = play.getAsJsonArray("layout");
        List<List<String>> items = new ArrayList<>();
        List<Integer> minSel = new ArrayList<>();
        for (JsonElement row : layout) {
            for (String sub : row.getAsJsonObject().get("numbers").getAsString().split(method.equals("dragonTiger") ? "," : "\n")) {
                items.add(List.of(sub.split("\\|")));
                minSel.add(row.getAsJsonObject().get("minSel").getAsInt());
            }
        }
        List<List<String>> picks = new ArrayList<>();
        for (int r = 0; r < items.size(); r++) picks.add(new ArrayList<>());
        String[] rows = method.equals("dragonTiger") || items.size() == 1 ? new String[] {numbers} : numbers.split(",", -1);
        if (rows.length != items.size() && !method.equals("dragonTiger")) return 0;
        for (int r = 0; r < rows.length; r++) {
            for (String pick : rows[r].split(items.size() == 1 || method.equals("dragonTiger") ? "[,|]" : "\\|")) {
                int row = r;
                if (method.equals("dragonTiger")) {
                    String[] tagged = pick.split(":");
                    row = tagged.length == 2 && tagged[0].matches("\\d+") ? Integer.parseInt(tagged[0]) : -1;
                    pick = tagged[tagged.length - 1];
                }
                if (pick.isEmpty()) continue;
                if (row < 0 || row >= items.size() || !items.get(row).contains(pick) || picks.get(row).contains(pick)) return 0;
                picks.get(row).add(pick);
            }
        }
        int total = 0;
        for (List<String> row : picks) total += row.size();
        int first = picks.get(0).size();
        if (method.equals("dragonTiger")) return total;
        if (method.contains("combinationSum")) {
            int bets = 0;
            for (String sum : picks.get(0)) bets += groupSums(Integer.parseInt(sum));
            return bets;
        }
        if (method.endsWith("Drag")) {
            Set<String> drags = new HashSet<>();
            for (int r = 1; r < picks.size(); r++) drags.addAll(picks.get(r));
            drags.removeAll(picks.get(0));
            return first >= 1 && first < playMinSel ? (int) choose(drags.size(), playMinSel - first) : 0;
        }
        if (method.contains("2combinationCourage")) return (int) (choose(items.get(0).size(), 2) - choose(items.get(0).size() - first, 2));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("optionalImproper(\\d+)|selected(\\d)in|duplex2in2|2duplex|extraNumberSelected3").matcher(method);
        if (m.find()) {
            int n = m.group(1) != null ? Integer.parseInt(m.group(1)) : m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group().endsWith("3") ? 3 : 2;
            return (int) choose(first, n);
        }
        if (method.contains("Direct")) return tuples(picks, 0, new HashSet<>());
        if (minSel.stream().allMatch(s -> s == 0)) return total >= Math.max(playMinSel, 1) ? total : 0;
        long bets = 1;
        for (int r = 0; r < picks.size(); r++) bets *= choose(picks.get(r).size(), minSel.get(r));
        return (int) Math.min(bets, Integer.MAX_VALUE);
    }

    private static long choose(int n, int k) {
        if (k < 0 || n < k) return 0;
        long c = 1;
        for (int i = 1; i <= k; i++) c = c * (n - k + i) / i;
        return c;
    }

    private static int groupSums(int sum) {
        int sets = 0;
        for (int a = 0; a <= 9; a++) for (int b = a; b <= 9; b++) {
            int c = sum - a - b;
            if (c >= b && c <= 9 && !(a == b && b == c)) sets++;
        }
        return sets;
    }

    private static int tuples(List<List<String>> picks, int row, Set<String> used) {
        if (row == picks.size()) return 1;
        int sum = 0;
        for (String value : picks.get(row)) {
            if (used.add(value)) {
                sum += tuples(picks, row + 1, used);
                used.remove(value);
            }
        }
        return sum;
    }

    // ---- long dragon ----

    /** For each lottery of the flag's family ("" for all), each ball's run of 大/小 and 单/双 from the latest draw, 3 draws and longer, longest first. */
    private static List<Map<String, String>> longDragons(String flag) {
        List<Map<String, String>> runs = new ArrayList<>();
        for (JsonObject lottery : lotteries()) {
            int[] f = FAMILIES.get(family(lottery));
            if (f == null || !(flag.isEmpty() || flag.equals(family(lottery)))) continue;
            List<String[]> history = new ArrayList<>();
            drawn(lottery).descendingMap().values().forEach(n -> history.add(n.split(",")));
            for (int ball = 0; ball < f[2] && !history.isEmpty(); ball++) {
                for (int kind = 0; kind < 2; kind++) {
                    String result = null;
                    int run = 0;
                    for (String[] numbers : history) {
                        int n = Integer.parseInt(numbers[ball]);
                        String r = kind == 0 ? (n * 2 > f[0] + f[1] ? "大" : "小") : (n % 2 == 1 ? "单" : "双");
                        if (result != null && !result.equals(r)) break;
                        result = r;
                        run++;
                    }
                    if (run >= 3) runs.add(Map.of("name", lottery.get("name").getAsString(), "item", "第" + (ball + 1) + "球 " + result, "count", String.valueOf(run)));
                }
            }
        }
        runs.sort((a, b) -> Integer.parseInt(b.get("count")) - Integer.parseInt(a.get("count")));
        return runs;
    }
}
