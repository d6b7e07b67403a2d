package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Money: bank-transfer reports against data.json's "payWays" accounts, each kept as
 * a pending recharge (status 0; nothing is credited until someone processes it, which this stand-in
 * never does), and the user's recharge records, newest first (data.json's "recharges" by account,
 * then the reports made here). Withdrawals and their records are LotApi's.
 */
final class MoneyApi {
    static final Map<String, JsonArray> recharges = new ConcurrentHashMap<>();

    static void register() {
        for (Map.Entry<String, JsonElement> e : StubServer.data.getAsJsonObject("recharges").entrySet()) {
            recharges.put(e.getKey(), e.getValue().getAsJsonArray().deepCopy());
        }
        StubServer.route("POST", "api.example", "/recharge/bank.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            Map<String, String> form = call.form();
            JsonObject account = receivingAccount(form.get("bankId"));
            double amount = Double.parseDouble(form.getOrDefault("amount", "0"));
            String depositor = String.valueOf(form.get("depositor"));
            if (user == null) {
                call.json(LotApi.resp(401, "请先登录", null));
            } else if (user.get("abnormal").getAsBoolean()) {
                call.json(LotApi.resp(1, "账户异常，暂不能充值", null));
            } else if (account == null) {
                call.json(LotApi.resp(1, "收款账户不存在", null));
            } else if (amount < account.get("minAmount").getAsDouble() || amount > account.get("maxAmount").getAsDouble()) {
                call.json(LotApi.resp(1, String.format("充值金额须在%.2f—%.2f之间", account.get("minAmount").getAsDouble(),
                        account.get("maxAmount").getAsDouble()), null));
            } else if (!depositor.matches("[\\u4e00-\\u9fa5·]{2,15}")) {
                call.json(LotApi.resp(1, "存款人姓名不正确", null));
            } else {
                JsonObject record = new JsonObject();
                record.addProperty("status", 0);
                record.addProperty("type", 2);
                record.addProperty("amount", amount);
                record.addProperty("orderId", "R" + System.nanoTime());
                record.addProperty("applyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                record.addProperty("paymentPlatform", account.get("receiveBank").getAsString());
                record.addProperty("depositor", depositor);
                record.addProperty("processedTimestamp", 0);
                JsonArray records = new JsonArray();
                records.add(record);
                records.addAll(recharges.getOrDefault(user.get("account").getAsString(), new JsonArray()));
                recharges.put(user.get("account").getAsString(), records);
                call.json(LotApi.resp(0, "success", record));
            }
        });
        StubServer.route("GET", "api.example", "/record/recharge.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            call.json(user == null ? LotApi.resp(401, "请先登录", null)
                    : LotApi.resp(0, "success", recharges.getOrDefault(user.get("account").getAsString(), new JsonArray())));
        });
    }

    /** The receiving account (a pay way's entry) with this id. */
    private static JsonObject receivingAccount(String id) {
        for (JsonElement way : StubServer.data.getAsJsonArray("payWays")) {
            for (JsonElement account : way.getAsJsonObject().getAsJsonArray("payways")) {
                if (account.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return account.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
