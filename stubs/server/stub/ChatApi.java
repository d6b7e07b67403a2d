package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in server (StubServer), not the real service.
 * The chat rooms: rooms, their members and rights from data.json's "rooms", entered
 * and left over the chat socket (ChatSocket), with their messages, history pages, deletions,
 * mutes, blacklists and disbanding; red packets, nickname, follow and friend, uploads, the room
 * and planner lists and the conversation list over HTTP on api.example. Every action checks the
 * caller: the socket's account, or the HTTP call's passport session. Room rights are bits (1 mute
 * list, 2 mute the room, 4 blacklist, 8 disband, 16 delete, 64 specialist red packet); an
 * account's bit 256 lets staff speak as a planner. A red packet expires after the setting
 * "redPacketTtl" seconds (a day). Private chats of two users go over the socket too, and are in
 * the conversation list; the online customer service's page is /service/chat, where files
 * are uploaded.
 */
final class ChatApi {

    static final class Room {
        final JsonObject def;
        final String id;
        boolean enableChat;
        final Set<ChatSocket.Connection> online = ConcurrentHashMap.newKeySet();
        final List<JsonObject> history = new ArrayList<>();
        final Set<String> muted = new HashSet<>();
        final Set<String> black = new HashSet<>();
        final Set<String> pushOn = new HashSet<>();

        Room(JsonObject def) {
            this.def = def;
            id = def.get("roomId").getAsString();
            enableChat = def.get("enableChat").getAsBoolean();
        }

        int authority(String openid) {
            JsonElement bits = openid == null ? null : def.getAsJsonObject("authority").get(openid);
            return bits == null ? 0 : bits.getAsInt();
        }

        /** Open to all, or to its members only. */
        boolean admits(String openid) {
            JsonArray members = def.getAsJsonArray("members");
            return members == null || openid != null && members.contains(new com.google.gson.JsonPrimitive(openid));
        }
    }

    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final Set<ChatSocket.Connection> connections = ConcurrentHashMap.newKeySet();
    static final Map<String, JsonObject> packets = new ConcurrentHashMap<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(1000);
    private static final Random random = new Random();

    static void register() {
        StubServer.settings.putIfAbsent("redPacketTtl", "86400");
        for (JsonElement room : StubServer.data.getAsJsonArray("rooms")) {
            rooms.put(room.getAsJsonObject().get("roomId").getAsString(), new Room(room.getAsJsonObject().deepCopy()));
        }
        registerSocket();
        registerHttp();
        registerRedPackets();
    }

    // ---- who calls ----

    /** The chat identity of an account, or null for a visitor. */
    static JsonObject chat(String account) {
        JsonObject user = account == null ? null : LotApi.users.get(account);
        return user == null ? null : user.getAsJsonObject("chat");
    }

    static String openid(JsonObject chat) {
        return chat == null ? null : chat.get("openid").getAsString();
    }

    static JsonObject role(JsonObject chat) {
        JsonObject role = new JsonObject();
        for (String key : new String[] {"openid", "nickname", "type", "headImg"}) {
            role.add(key, chat.get(key));
        }
        return role;
    }

    static JsonObject userByOpenid(String openid) {
        return LotApi.users.values().stream().filter(u -> u.getAsJsonObject("chat").get("openid").getAsString().equals(openid))
                .findFirst().orElse(null);
    }

    static boolean staff(JsonObject chat) {
        return chat != null && chat.get("type").getAsInt() > 0;
    }

    private static JsonObject notice(String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("messageId", ids.incrementAndGet());
        JsonObject message = new JsonObject();
        message.addProperty("msg", msg);
        data.add("message", message);
        return data;
    }

    static void send(ChatSocket.Connection c, String event, String roomId, Object data) {
        try {
            c.send(event, roomId, data);
        } catch (IOException e) {
            // that device went away
        }
    }

    static void broadcast(Room room, String event, Object data) {
        for (ChatSocket.Connection c : room.online) {
            send(c, event, room.id, data);
        }
    }

    /** A record kept in the room's history and sent to those in it. */
    static JsonObject post(Room room, String event, JsonObject message) {
        JsonObject record = new JsonObject();
        record.addProperty("event", event);
        record.addProperty("messageId", ids.incrementAndGet());
        record.addProperty("timestamp", System.currentTimeMillis());
        record.addProperty("roomId", room.id);
        record.add("message", message);
        room.history.add(record);
        broadcast(room, event, record);
        return record;
    }

    // ---- the socket ----

    /** A connection is ready: its init frame gets the user's follows and the default room. */
    static void opened(ChatSocket.Connection c, JsonObject init) {
        connections.add(c);
        JsonObject user = LotApi.users.get(c.account);
        init.add("follows", user == null ? new JsonArray() : user.get("follow"));
        init.addProperty("defaultRoomId", rooms.values().stream().filter(r -> r.def.get("type").getAsInt() == 1)
                .findFirst().map(r -> r.id).orElse(""));
    }

    static synchronized void closed(ChatSocket.Connection c) {
        connections.remove(c);
        for (Room room : rooms.values()) {
            leave(room, c);
        }
    }

    private static void leave(Room room, ChatSocket.Connection c) {
        JsonObject chat = chat(c.account);
        if (room.online.remove(c) && chat != null) {
            JsonObject message = new JsonObject();
            message.add("openid", chat.get("openid"));
            message.add("nickname", chat.get("nickname"));
            message.addProperty("currentOnlineNumbers", room.online.size());
            JsonObject data = new JsonObject();
            data.add("message", message);
            broadcast(room, "leaveRoomNotify", data);
        }
    }

    private interface RoomHandler {
        void handle(ChatSocket.Connection c, Room room, JsonObject chat, JsonObject frame);
    }

    /** A frame about a room that exists; with rights, only from a user who has them there. */
    private static void on(String event, int rights, RoomHandler handler) {
        ChatSocket.handlers.put(event, (c, frame) -> {
            synchronized (ChatApi.class) {
                String roomId = frame.has("roomId") && !frame.get("roomId").isJsonNull() ? frame.get("roomId").getAsString() : "";
                Room room = rooms.get(roomId);
                JsonObject chat = chat(c.account);
                if (room == null) {
                    send(c, "exceptionNotify", roomId, "房间不存在");
                } else if (rights != 0 && (room.authority(openid(chat)) & rights) == 0) {
                    send(c, "exceptionNotify", roomId, "您没有该操作的权限");
                } else {
                    try {
                        handler.handle(c, room, chat, frame);
                    } catch (RuntimeException e) {
                        send(c, "exceptionNotify", roomId, "请求无效");
                    }
                }
            }
        });
    }

    private static String target(JsonObject frame) {
        return frame.getAsJsonObject("data").get("openid").getAsString();
    }

    private static void registerSocket() {
        on("enterRoom", 0, (c, room, chat, frame) -> {
            String openid = openid(chat);
            if (!room.admits(openid) || room.black.contains(openid)) {
                send(c, "joinRoomNotallowedNotify", room.id, notice(room.black.contains(openid) ? "您已被管理员禁止进入该房间" : "您不是该群成员，无法进入"));
                return;
            }
            room.online.add(c);
            JsonObject data = new JsonObject();
            data.add("room", roomModel(room, openid));
            JsonArray history = new JsonArray();
            room.history.subList(Math.max(0, room.history.size() - 20), room.history.size()).forEach(history::add);
            data.add("history", history);
            data.addProperty("authority", room.authority(openid));
            data.addProperty("muted", room.muted.contains(openid) || !room.enableChat && !staff(chat));
            data.add("notice", room.def.get("notice"));
            send(c, "initRoom", room.id, data);
            if (chat != null) {
                JsonObject join = new JsonObject();
                join.addProperty("openid", openid);
                join.add("nickname", chat.get("nickname"));
                join.addProperty("chatRoomId", room.id);
                join.addProperty("currentOnlineNumbers", room.online.size());
                broadcast(room, "joinRoomNotify", join);
            }
        });
        on("leaveRoom", 0, (c, room, chat, frame) -> leave(room, c));
        on("getChatRecords", 0, (c, room, chat, frame) -> {
            long before = frame.getAsJsonObject("data").get("messageId").getAsLong();
            List<JsonObject> older = new ArrayList<>();
            for (JsonObject record : room.history) {
                if (record.get("messageId").getAsLong() < before) {
                    older.add(record);
                }
            }
            send(c, "getChatRecordsSuc", room.id, older.subList(Math.max(0, older.size() - 20), older.size()));
        });
        on("dialogue", 0, (c, room, chat, frame) -> {
            String refusal = refusal(c, room, chat);
            JsonObject message = frame.getAsJsonObject("message");
            JsonObject attachment = message.getAsJsonObject("attachment");
            int type = attachment.get("type").getAsInt();
            String sender = attachment.getAsJsonObject("sender").get("openid").getAsString();
            JsonObject as = chat == null ? null : sender.equals(openid(chat)) ? chat : speakableAs(chat, sender);
            if (refusal == null && as == null) {
                refusal = "无法以该身份发言";
            } else if (refusal == null && !List.of(0, 1, 2, 3, 12).contains(type)) {
                refusal = "消息类型无效";
            }
            if (refusal != null) {
                send(c, "exceptionNotify", room.id, refusal);
                return;
            }
            attachment.add("sender", role(as));
            post(room, "dialogue", message);
        });
        on("deleteMessage", 16, (c, room, chat, frame) -> {
            String ids = frame.getAsJsonObject("data").get("messageIds").getAsString();
            Set<String> gone = new HashSet<>(List.of(ids.split(",")));
            room.history.removeIf(r -> ids.equals("ALL") || gone.contains(r.get("messageId").getAsString()));
            JsonObject message = new JsonObject();
            message.addProperty("messageIds", ids);
            JsonObject data = new JsonObject();
            data.add("message", message);
            broadcast(room, "deleteMessage", data);
        });
        for (String event : new String[] {"memberShutup", "memberReleaseShutup"}) {
            on(event, 1, (c, room, chat, frame) -> {
                String openid = target(frame);
                JsonObject user = userByOpenid(openid);
                if (user == null) {
                    send(c, "exceptionNotify", room.id, "用户不存在");
                    return;
                }
                boolean mute = event.equals("memberShutup");
                if (mute) room.muted.add(openid); else room.muted.remove(openid);
                JsonObject data = notice(user.getAsJsonObject("chat").get("nickname").getAsString() + (mute ? " 已被管理员禁言" : " 已被管理员解除禁言"));
                data.addProperty("openid", openid);
                broadcast(room, event, data);
            });
        }
        for (String event : new String[] {"roomShutup", "roomReleaseShutup"}) {
            on(event, 2, (c, room, chat, frame) -> {
                room.enableChat = event.equals("roomReleaseShutup");
                broadcast(room, event, room.enableChat ? "管理员解除了全员禁言" : "管理员开启了全员禁言");
            });
        }
        for (String event : new String[] {"removeFromRoom", "releaseFromRoom"}) {
            on(event, 4, (c, room, chat, frame) -> {
                String openid = target(frame);
                boolean remove = event.equals("removeFromRoom");
                if (remove) room.black.add(openid); else room.black.remove(openid);
                for (ChatSocket.Connection other : connections) {
                    if (openid.equals(openid(chat(other.account)))) {
                        if (remove) leave(room, other);
                        send(other, remove ? "removeFromRoomNotify" : "releaseFromRoomNotify", room.id, null);
                    }
                }
            });
        }
        on("deleteRoom", 8, (c, room, chat, frame) -> {
            for (ChatSocket.Connection other : connections) {
                send(other, "roomDeleteNotify", room.id, null);
            }
            rooms.remove(room.id);
        });
        registerPrivate();
    }

    // ---- private chats ----

    /** Private chats by id (the two openids in order, joined by "_"), their records oldest first. */
    static final Map<String, List<JsonObject>> chats = new LinkedHashMap<>();
    /** By openid and chat id: the last message id read, and the last one when the chat left the list. */
    private static final Map<String, Long> readUpTo = new ConcurrentHashMap<>();
    private static final Map<String, Long> deletedAt = new ConcurrentHashMap<>();

    static String chatId(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    private static long lastId(List<JsonObject> records) {
        return records.get(records.size() - 1).get("messageId").getAsLong();
    }

    /**
     * A "dialogue" frame without a room is a private message (text, or a shared order or score of
     * types 4, 5, 10) to its attachment's receiver: kept in
     * the chat and sent as "privateDialogue" to every device of the two. Staff do not chat among
     * themselves. "getPrivateRecords" ({openid}) answers the chat's last 50 records, read now. A red
     * packet sent to one member comes into their chat the same way (type 6).
     */
    private static void registerPrivate() {
        ChatSocket.FrameHandler roomMessage = ChatSocket.handlers.get("dialogue");
        ChatSocket.handlers.put("dialogue", (c, frame) -> {
            if (frame.has("roomId") && !frame.get("roomId").isJsonNull()) {
                roomMessage.handle(c, frame);
                return;
            }
            synchronized (ChatApi.class) {
                JsonObject chat = chat(c.account);
                JsonObject message = frame.getAsJsonObject("message");
                JsonObject attachment = message.getAsJsonObject("attachment");
                JsonObject to = attachment.has("receiver") ? userByOpenid(attachment.getAsJsonObject("receiver").get("openid").getAsString()) : null;
                JsonObject toChat = to == null ? null : to.getAsJsonObject("chat");
                String refusal = chat == null ? "请先登录" : toChat == null || toChat.equals(chat) ? "用户无效"
                        : staff(chat) && staff(toChat) ? "系统内部人员不可以相互聊天" : null;
                if (refusal != null) {
                    send(c, "exceptionNotify", null, refusal);
                    return;
                }
                if (!List.of(4, 5, 10).contains(attachment.get("type").getAsInt())) attachment.addProperty("type", 0);
                privateMessage(chat, toChat, message);
            }
        });
        ChatSocket.handlers.put("getPrivateRecords", (c, frame) -> {
            synchronized (ChatApi.class) {
                String me = openid(chat(c.account));
                if (me == null) {
                    send(c, "exceptionNotify", null, "请先登录");
                    return;
                }
                String id = chatId(me, frame.getAsJsonObject("data").get("openid").getAsString());
                List<JsonObject> records = chats.getOrDefault(id, new ArrayList<>());
                if (!records.isEmpty()) {
                    readUpTo.put(me + " " + id, lastId(records));
                }
                send(c, "privateRecords", null, records.subList(Math.max(0, records.size() - 50), records.size()));
            }
        });
    }

    /** The message (its attachment: from chat to toChat) kept in their chat and sent to every device of the two. */
    private static void privateMessage(JsonObject chat, JsonObject toChat, JsonObject message) {
        JsonObject attachment = message.getAsJsonObject("attachment");
        attachment.add("sender", role(chat));
        attachment.add("receiver", role(toChat));
        String id = chatId(openid(chat), openid(toChat));
        JsonObject record = new JsonObject();
        record.addProperty("event", "privateDialogue");
        record.addProperty("messageId", ids.incrementAndGet());
        record.addProperty("timestamp", System.currentTimeMillis());
        record.addProperty("chatId", id);
        record.add("message", message);
        chats.computeIfAbsent(id, k -> new ArrayList<>()).add(record);
        for (ChatSocket.Connection other : connections) {
            if (java.util.Arrays.asList(id.split("_")).contains(openid(chat(other.account)))) {
                send(other, "privateDialogue", null, record);
            }
        }
    }

    /** The user's private chats for the conversation list: the last message of each, and how many to him are unread. */
    private static List<JsonObject> privateDialogues(String me) {
        List<JsonObject> list = new ArrayList<>();
        chats.forEach((id, records) -> {
            long last = lastId(records);
            if (!List.of(id.split("_")).contains(me) || deletedAt.getOrDefault(me + " " + id, 0L) >= last) {
                return;
            }
            long read = readUpTo.getOrDefault(me + " " + id, 0L);
            JsonObject message = records.get(records.size() - 1).getAsJsonObject("message");
            JsonObject attachment = message.getAsJsonObject("attachment");
            JsonObject dialogue = new JsonObject();
            dialogue.addProperty("chatId", id);
            dialogue.add("sender", attachment.getAsJsonObject("sender").get("openid"));
            dialogue.add("receiver", attachment.getAsJsonObject("receiver").get("openid"));
            dialogue.add("content", message.get("content"));
            dialogue.add("timestamp", records.get(records.size() - 1).get("timestamp"));
            dialogue.addProperty("unread", records.stream().filter(r -> r.get("messageId").getAsLong() > read
                    && me.equals(r.getAsJsonObject("message").getAsJsonObject("attachment").getAsJsonObject("receiver").get("openid").getAsString())).count());
            dialogue.add("attachment", attachment);
            list.add(dialogue);
        });
        return list;
    }

    /** Why the user may not speak in the room now, or null. */
    private static String refusal(ChatSocket.Connection c, Room room, JsonObject chat) {
        if (chat == null) return "请先登录";
        if (!room.online.contains(c)) return "请先进入房间";
        if (room.muted.contains(openid(chat))) return "您已被禁言";
        if (!room.enableChat && !staff(chat)) return "聊天室禁言中";
        if (chat.get("nickname").getAsString().isEmpty()) return "请先设置昵称";
        return null;
    }

    /** A planner's identity that staff, or an account with bit 256, may speak as. */
    private static JsonObject speakableAs(JsonObject chat, String openid) {
        JsonObject user = userByOpenid(openid);
        boolean may = staff(chat) || (chat.get("authority").getAsInt() & 256) != 0;
        return may && user != null && user.getAsJsonObject("chat").get("type").getAsInt() == 2 ? user.getAsJsonObject("chat") : null;
    }

    private static JsonObject roomModel(Room room, String openid) {
        JsonObject model = new JsonObject();
        for (String key : new String[] {"roomId", "name", "type", "flag"}) {
            model.add(key, room.def.get(key));
        }
        model.addProperty("enableChat", room.enableChat);
        model.addProperty("pushSwitch", room.pushOn.contains(openid));
        return model;
    }

    // ---- HTTP ----

    /** The account whose socket handed out the token ("" a visitor), or null for no such token. */
    static String tokenAccount(Call call) {
        return ChatSocket.tokens.get(String.valueOf(call.params.get("accessToken")));
    }

    static Map<String, Object> resp(int code, String msg, Object data) {
        return LotApi.resp(code, msg, data);
    }

    private static void registerHttp() {
        for (String path : new String[] {"/room/list/{accessToken}", "/publish/room/list/{accessToken}"}) {
            StubServer.route("GET", "api.example", path, call -> {
                String account = tokenAccount(call);
                if (account == null || account.isEmpty() && path.startsWith("/room")) {
                    call.json(resp(401, "请先登录", null));
                    return;
                }
                String openid = openid(chat(account));
                List<JsonObject> list = new ArrayList<>();
                synchronized (ChatApi.class) {
                    rooms.values().stream().filter(r -> r.admits(openid)).forEach(r -> list.add(roomModel(r, openid)));
                }
                call.json(resp(0, "success", list));
            });
        }
        StubServer.route("GET", "api.example", "/publish/relation/manager/{accessToken}", ChatApi::planners);
        StubServer.route("GET", "api.example", "/room/members/{accessToken}", call -> {
            String account = tokenAccount(call);
            Room room = rooms.get(call.query().get("roomId"));
            String list = call.query().getOrDefault("list", "online");
            int rights = list.equals("muted") ? 1 : list.equals("black") ? 4 : 0;
            if (account == null || room == null) {
                call.json(resp(1, "房间不存在", null));
            } else if ((room.authority(openid(chat(account))) & rights) != rights) {
                call.json(resp(403, "您没有该操作的权限", null));
            } else {
                Map<String, JsonObject> members = new LinkedHashMap<>();
                synchronized (ChatApi.class) {
                    if (rights == 0) {
                        room.online.stream().map(c -> chat(c.account)).filter(ch -> ch != null).forEach(ch -> members.put(openid(ch), role(ch)));
                    } else {
                        for (String openid : rights == 1 ? room.muted : room.black) {
                            members.put(openid, role(userByOpenid(openid).getAsJsonObject("chat")));
                        }
                    }
                }
                call.json(resp(0, "success", members.values()));
            }
        });
        StubServer.route("POST", "api.example", "/chat/nickname.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            Map<String, String> form = call.form();
            String nickname = String.valueOf(form.get("nickname"));
            synchronized (ChatApi.class) {
                if (user == null) {
                    call.json(resp(401, "请先登录", null));
                } else if (!openid(user.getAsJsonObject("chat")).equals(form.get("openid"))) {
                    call.json(resp(403, "只能修改自己的昵称", null));
                } else if (!nickname.matches("\\S{1,12}")) {
                    call.json(resp(1, "昵称须为1到12个字且不含空格", null));
                } else if (LotApi.users.values().stream().anyMatch(u -> u != user && u.getAsJsonObject("chat").get("nickname").getAsString().equals(nickname))) {
                    call.json(resp(1, "该昵称已被使用", null));
                } else {
                    user.getAsJsonObject("chat").addProperty("nickname", nickname);
                    call.json(resp(0, "success", null));
                }
            }
        });
        StubServer.route("POST", "api.example", "/relation/{action}", call -> {
            JsonObject user = LotApi.loggedIn(call);
            String action = call.params.get("action").replace(".do", "");
            String openid = call.form().get("openid");
            JsonObject other = userByOpenid(openid);
            synchronized (ChatApi.class) {
                if (user == null) {
                    call.json(resp(401, "请先登录", null));
                } else if (other == null || other == user) {
                    call.json(resp(1, "用户无效", null));
                } else if (!List.of("follow", "unfollow", "friend").contains(action)) {
                    call.json(resp(404, "not found", null));
                } else {
                    JsonArray follow = user.getAsJsonArray("follow");
                    follow.remove(new com.google.gson.JsonPrimitive(openid));
                    if (action.equals("follow")) follow.add(openid);
                    if (action.equals("friend") && !user.getAsJsonArray("friends").contains(new com.google.gson.JsonPrimitive(openid))) {
                        user.getAsJsonArray("friends").add(openid);
                        other.getAsJsonArray("friends").add(openid(user.getAsJsonObject("chat")));
                    }
                    call.json(resp(0, "success", null));
                }
            }
        });
        StubServer.route("POST", "api.example", "/room/push_switch.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            Room room = rooms.get(call.form().get("roomId"));
            if (user == null || room == null || !room.admits(openid(user.getAsJsonObject("chat")))) {
                call.json(resp(1, "房间不存在", null));
                return;
            }
            String openid = openid(user.getAsJsonObject("chat"));
            synchronized (ChatApi.class) {
                if (Boolean.parseBoolean(call.form().get("pushSwitch"))) room.pushOn.add(openid); else room.pushOn.remove(openid);
            }
            call.json(resp(0, "success", null));
        });
        StubServer.route("POST", "api.example", "/room/share_order.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            Map<String, String> form = call.form();
            Room room = rooms.get(form.get("roomId"));
            JsonObject chat = user == null ? null : user.getAsJsonObject("chat");
            int type = Integer.parseInt(form.getOrDefault("type", "4"));
            if (chat == null || !openid(chat).equals(form.get("openid"))) {
                call.json(resp(401, "请先登录", null));
                return;
            }
            String refusal = shareOrder(room, chat, Long.parseLong(form.get("orderId")), Integer.parseInt(form.getOrDefault("subId", "0")), type);
            call.json(refusal == null ? resp(0, "success", null) : resp(1, refusal, null));
        });
        for (String kind : new String[] {"voice", "image"}) {
            StubServer.route("POST", "api.example", "/upload/" + kind, call -> {
                if (LotApi.loggedIn(call) == null) {
                    call.json(resp(401, "请先登录", null));
                    return;
                }
                String body = new String(call.body(), StandardCharsets.ISO_8859_1);
                int head = body.indexOf("filename=\"");
                int start = body.indexOf("\r\n\r\n", head) + 4;
                int end = body.indexOf("\r\n--", start);
                if (head < 0 || end < 0) {
                    call.json(resp(1, "文件为空", null));
                    return;
                }
                String name = body.substring(head + 10, body.indexOf('"', head + 10));
                String id = UUID.randomUUID().toString().replace("-", "") + "_" + name;
                files.put(id, body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                String url = "http://api.example/upload/file/" + id;
                JsonObject data = new JsonObject();
                if (kind.equals("voice")) {
                    data.addProperty("url", url);
                    data.addProperty("duration", name.matches("\\d+_.*") ? Integer.parseInt(name.substring(0, name.indexOf('_'))) : 0);
                } else {
                    data.addProperty("bigUrl", url);
                    data.addProperty("smallUrl", url);
                }
                call.json(resp(0, "success", data));
            });
        }
        StubServer.route("GET", "api.example", "/service/chat", call -> call.html("<p>客服：您好，" + call.query().get("name")
                + "</p><form method=\"post\" action=\"/upload/image\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"file\"><input type=\"submit\" value=\"发送\"></form>"));
        StubServer.route("GET", "api.example", "/upload/file/{id}", call -> {
            byte[] file = files.get(call.params.get("id"));
            if (file == null) call.text(404, "not found"); else call.send(200, "application/octet-stream", file);
        });
        StubServer.route("GET", "api.example", "/dialogue/list/{accessToken}", call -> {
            String openid = openid(chat(tokenAccount(call)));
            if (openid == null) {
                call.json(resp(401, "请先登录", null));
                return;
            }
            List<JsonObject> dialogues = new ArrayList<>();
            synchronized (ChatApi.class) {
                for (Room room : rooms.values()) {
                    for (int i = room.history.size() - 1; i >= 0; i--) {
                        JsonObject record = room.history.get(i);
                        JsonElement sender = record.getAsJsonObject("message").getAsJsonObject("attachment") == null ? null
                                : record.getAsJsonObject("message").getAsJsonObject("attachment").getAsJsonObject("sender").get("openid");
                        if (sender != null && sender.getAsString().equals(openid)) {
                            JsonObject dialogue = new JsonObject();
                            dialogue.addProperty("roomId", room.id);
                            dialogue.add("timestamp", record.get("timestamp"));
                            dialogue.add("content", record.getAsJsonObject("message").get("content"));
                            dialogues.add(dialogue);
                            break;
                        }
                    }
                }
            }
            synchronized (ChatApi.class) {
                dialogues.addAll(privateDialogues(openid));
            }
            dialogues.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
            int offset = Integer.parseInt(call.query().getOrDefault("offset", "0"));
            int count = Integer.parseInt(call.query().getOrDefault("count", "20"));
            call.json(resp(0, "success", dialogues.subList(Math.min(offset, dialogues.size()), Math.min(offset + count, dialogues.size()))));
        });
        StubServer.route("POST", "api.example", "/dialogue/delete.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            String id = String.valueOf(call.form().get("chatId"));
            synchronized (ChatApi.class) {
                String me = user == null ? null : openid(user.getAsJsonObject("chat"));
                if (me == null) {
                    call.json(resp(401, "请先登录", null));
                } else if (!chats.containsKey(id) || !List.of(id.split("_")).contains(me)) {
                    call.json(resp(1, "会话不存在", null));
                } else {
                    deletedAt.put(me + " " + id, lastId(chats.get(id)));
                    call.json(resp(0, "success", new JsonObject()));
                }
            }
        });
    }

    /** Posts the user's order into the room (a plan, type 10, as a planner's), or tells why not. */
    static synchronized String shareOrder(Room room, JsonObject chat, long orderId, int subId, int type) {
        if (room == null || !room.admits(openid(chat))) return "房间不存在";
        if (!room.enableChat && !staff(chat) || room.muted.contains(openid(chat))) return "聊天室禁言中";
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("subId", subId);
        order.addProperty("type", type);
        JsonObject message = new JsonObject();
        message.addProperty("type", type == 10 && chat.get("type").getAsInt() == 2 ? 10 : 4);
        message.add("sender", role(chat));
        message.add("order", order);
        post(room, type == 10 ? "precisePlan" : "shareOrder", message);
        return null;
    }

    /** The room of a lottery class (its flag), else the hall (type 1). */
    static Room roomOf(String lotteryClass) {
        return rooms.values().stream().filter(r -> lotteryClass.equals(r.def.get("flag").getAsString())).findFirst()
                .orElse(rooms.values().stream().filter(r -> r.def.get("type").getAsInt() == 1).findFirst().orElse(null));
    }

    /** The planner accounts (chat type 2), for any holder of a token. */
    static void planners(Call call) throws IOException {
        if (tokenAccount(call) == null) {
            call.json(resp(401, "聊天会话无效", null));
            return;
        }
        List<JsonElement> planners = new ArrayList<>();
        LotApi.users.values().stream().map(u -> u.getAsJsonObject("chat")).filter(c -> c.get("type").getAsInt() == 2).forEach(planners::add);
        call.json(resp(0, "success", planners));
    }

    // ---- red packets ----

    private static void registerRedPackets() {
        StubServer.route("POST", "api.example", "/redpacket/send.do", call -> {
            JsonObject user = LotApi.loggedIn(call);
            Map<String, String> form = call.form();
            JsonObject chat = user == null ? null : user.getAsJsonObject("chat");
            Room room = rooms.get(form.get("roomId"));
            String receiver = form.getOrDefault("receiver", "");
            String event = form.get("event");
            long cents;
            int count;
            try {
                cents = Math.round(Double.parseDouble(form.get("amount")) * 100);
                count = receiver.isEmpty() ? Integer.parseInt(form.get("count")) : 1;
            } catch (RuntimeException e) {
                call.json(resp(1, "金额或个数无效", null));
                return;
            }
            synchronized (ChatApi.class) {
                double balance = user == null ? 0 : user.get("balance").getAsDouble();
                if (chat == null) {
                    call.json(resp(401, "请先登录", null));
                } else if (cents <= 0 || count < 1 || count > 100 || cents < count) {
                    call.json(resp(1, "金额或个数无效", null));
                } else if (cents > Math.round(balance * 100)) {
                    call.json(resp(1, "余额不足", null));
                } else if (receiver.isEmpty() && (room == null || !room.online.stream().anyMatch(c -> chat.equals(chat(c.account))))) {
                    call.json(resp(1, "请先进入房间", null));
                } else if (!receiver.isEmpty() && userByOpenid(receiver) == null) {
                    call.json(resp(1, "用户无效", null));
                } else if (room != null && refusalToSend(room, chat) != null) {
                    call.json(resp(1, refusalToSend(room, chat), null));
                } else if (!List.of("commonRedPacket", "speciallyRedPacket").contains(event)
                        || event.equals("speciallyRedPacket") && chat.get("type").getAsInt() != 1 && (room == null || (room.authority(openid(chat)) & 64) == 0)) {
                    call.json(resp(403, "没有发该红包的权限", null));
                } else {
                    user.addProperty("balance", (Math.round(balance * 100) - cents) / 100.0);
                    JsonObject packet = new JsonObject();
                    String rid = "p" + ids.incrementAndGet();
                    packet.addProperty("rid", rid);
                    packet.addProperty("roomId", receiver.isEmpty() ? room.id : "");
                    packet.addProperty("receiver", receiver);
                    packet.add("sender", role(chat));
                    packet.addProperty("greeting", form.getOrDefault("greeting", "恭喜发财，大吉大利"));
                    packet.addProperty("cents", cents);
                    packet.addProperty("count", count);
                    packet.addProperty("time", System.currentTimeMillis());
                    packet.add("shares", split(cents, count));
                    packet.add("claims", new JsonArray());
                    packets.put(rid, packet);
                    JsonObject redPacket = new JsonObject();
                    redPacket.addProperty("rid", rid);
                    redPacket.add("greeting", packet.get("greeting"));
                    JsonObject message = new JsonObject();
                    if (receiver.isEmpty()) {
                        message.add("sender", role(chat));
                        message.add("redPacket", redPacket);
                        post(room, event, message);
                    } else {
                        JsonObject attachment = new JsonObject();
                        attachment.addProperty("type", 6);
                        attachment.add("redPacket", redPacket);
                        message.add("content", packet.get("greeting"));
                        message.add("attachment", attachment);
                        privateMessage(chat, userByOpenid(receiver).getAsJsonObject("chat"), message);
                    }
                    JsonObject data = new JsonObject();
                    data.addProperty("rid", rid);
                    call.json(resp(0, "success", data));
                }
            }
        });
        StubServer.route("GET", "api.example", "/redpacket/status.do", call -> packetCall(call, call.query().get("rid"), (user, packet) ->
                call.json(resp(0, "success", status(packet, openid(user.getAsJsonObject("chat")), false)))));
        StubServer.route("GET", "api.example", "/redpacket/detail.do", call -> packetCall(call, call.query().get("rid"), (user, packet) -> {
            JsonObject detail = status(packet, openid(user.getAsJsonObject("chat")), false);
            detail.add("senderNickname", packet.getAsJsonObject("sender").get("nickname"));
            detail.add("greeting", packet.get("greeting"));
            detail.addProperty("amount", packet.get("cents").getAsLong() / 100.0);
            detail.add("count", packet.get("count"));
            detail.add("records", packet.get("claims"));
            call.json(resp(0, "success", detail));
        }));
        StubServer.route("POST", "api.example", "/redpacket/grab.do", call -> {
            Map<String, String> form = call.form();
            packetCall(call, form.get("rid"), (user, packet) -> {
                JsonObject chat = user.getAsJsonObject("chat");
                String openid = openid(chat);
                String room = form.getOrDefault("roomId", "");
                String receiver = packet.get("receiver").getAsString();
                if (!openid.equals(form.get("openid"))) {
                    call.json(resp(403, "身份不符", null));
                } else if (!room.equals(packet.get("roomId").getAsString()) || !receiver.isEmpty() && !receiver.equals(openid)) {
                    call.json(resp(1, "无法领取该红包", null));
                } else if (claimed(packet, openid) >= 0) {
                    call.json(resp(1, "您已经领取过该红包", null));
                } else {
                    JsonObject result = status(packet, openid, true);
                    if (result.get("status").getAsString().equals("success")) {
                        long cents = packet.getAsJsonArray("shares").remove(0).getAsLong();
                        user.addProperty("balance", (Math.round(user.get("balance").getAsDouble() * 100) + cents) / 100.0);
                        JsonObject claim = new JsonObject();
                        claim.add("receiverNickname", chat.get("nickname"));
                        claim.add("senderNickname", packet.getAsJsonObject("sender").get("nickname"));
                        claim.addProperty("amount", cents / 100.0);
                        claim.addProperty("time", System.currentTimeMillis());
                        claim.addProperty("openid", openid);
                        packet.getAsJsonArray("claims").add(claim);
                        result.addProperty("luckyMoney", cents / 100.0);
                        if (rooms.containsKey(room)) {
                            broadcast(rooms.get(room), "getRedPacketNotify", claim.toString());
                        }
                    }
                    call.json(resp(0, "success", result));
                }
            });
        });
    }

    private static String refusalToSend(Room room, JsonObject chat) {
        if (room.muted.contains(openid(chat))) return "您已被禁言";
        if (!room.enableChat && !staff(chat)) return "聊天室禁言中";
        return null;
    }

    private interface PacketHandler {
        void handle(JsonObject user, JsonObject packet) throws IOException;
    }

    private static void packetCall(Call call, String rid, PacketHandler handler) throws IOException {
        JsonObject user = LotApi.loggedIn(call);
        JsonObject packet = rid == null ? null : packets.get(rid);
        synchronized (ChatApi.class) {
            if (user == null) {
                call.json(resp(401, "请先登录", null));
            } else if (packet == null) {
                call.json(resp(1, "红包不存在", null));
            } else {
                handler.handle(user, packet);
            }
        }
    }

    /** The user's share in cents, or -1. */
    private static long claimed(JsonObject packet, String openid) {
        for (JsonElement claim : packet.getAsJsonArray("claims")) {
            if (claim.getAsJsonObject().get("openid").getAsString().equals(openid)) {
                return Math.round(claim.getAsJsonObject().get("amount").getAsDouble() * 100);
            }
        }
        return -1;
    }

    /** The packet for this user: before a grab received/unreceived/expired/finished, at a grab success/expired/finished. */
    private static JsonObject status(JsonObject packet, String openid, boolean grabbing) {
        long mine = claimed(packet, openid);
        boolean expired = System.currentTimeMillis() - packet.get("time").getAsLong() >= Long.parseLong(StubServer.settings.get("redPacketTtl")) * 1000;
        String status = mine >= 0 && !grabbing ? "received" : expired ? "expired"
                : packet.getAsJsonArray("shares").size() == 0 ? "finished" : grabbing ? "success" : "unreceived";
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("luckyMoney", Math.max(mine, 0) / 100.0);
        result.addProperty("type", packet.get("receiver").getAsString().isEmpty() ? "roomRedPacket" : "privateRedPacket");
        return result;
    }

    /** cents in count random shares of at least one cent each. */
    private static JsonArray split(long cents, int count) {
        long[] shares = new long[count];
        java.util.Arrays.fill(shares, 1);
        for (long left = cents - count; left > 0; ) {
            long part = Math.min(left, 1 + random.nextInt((int) Math.min(Integer.MAX_VALUE - 1, Math.max(1, 2 * left / count))));
            shares[random.nextInt(count)] += part;
            left -= part;
        }
        JsonArray array = new JsonArray();
        for (long share : shares) array.add(share);
        return array;
    }
}
