package com.ixnetro.lot.helper;

import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.entity.ClientMessageInfoBean;
import com.ixnetro.lot.entity.DataBean;
import com.ixnetro.lot.entity.ImageBean;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.entity.TodayScoreRecord;
import com.ixnetro.lot.model.ChatOrderModel;
import com.ixnetro.lot.util.UserSession;

import org.json.JSONObject;

import java.util.List;

/**
 * Builds the chat messages the app sends (ClientMessageInfoBean, event "dialogue") and reads the
 * room records that are not plain dialogue: shared orders and plans ({message: {type, sender,
 * order}}), today's score ({message: {sender, record: JSON text}}) and red packets ({message:
 * {sender, redPacket: {rid, greeting}}}), each with event, messageId and timestamp.
 */
public final class ChatMessageFactory {

    private ChatMessageFactory() {
    }

    /** Text to the room, as the JSON the socket takes. */
    public static String createTextMessage(String text, String roomId, Role sender) {
        return JsonUtils.toJson(client(roomId, text, attachment(1, sender)));
    }

    /** Text to the room addressed to one member (null: to everyone). */
    public static ClientMessageInfoBean createTextMessage(String text, Role receiver, Role sender) {
        Attachment attachment = attachment(0, sender);
        attachment.setReceiver(receiver);
        return client(UserSession.getInstance().roomId, text, attachment);
    }

    public static ClientMessageInfoBean createMultiTextMessage(String text, List<Role> receivers, Role sender) {
        Attachment attachment = attachment(12, sender);
        attachment.setReceiverList(receivers);
        return client(UserSession.getInstance().roomId, text, attachment);
    }

    /** voice: the upload's answer {url, duration}. */
    public static ClientMessageInfoBean createVoiceMessage(String voice, String roomId, Role sender) {
        Attachment attachment = attachment(3, sender);
        attachment.setVoice(JsonUtils.fromJson(voice, Attachment.Voice.class));
        return client(roomId, "[语音]", attachment);
    }

    public static ClientMessageInfoBean createImageMessage(ImageBean image, String roomId, Role sender) {
        Attachment attachment = attachment(2, sender);
        attachment.setImage(image);
        return client(roomId, "[图片]", attachment);
    }

    /** A room message (its text and a copy of its attachment: order, score...) to one friend in private. */
    public static ClientMessageInfoBean createShareMessage(String content, Attachment shared, Role receiver, Role sender) {
        Attachment attachment = JsonUtils.fromJson(JsonUtils.toJson(shared), Attachment.class);
        attachment.setSender(sender);
        attachment.setReceiver(receiver);
        return client(null, content, attachment);
    }

    public static ServerMessageInfoBean createShareOrderMessage(JSONObject json) {
        JSONObject message = json.optJSONObject("message");
        Attachment attachment = attachment(message.optInt("type"), read(message, "sender", Role.class));
        attachment.setOrder(read(message, "order", ChatOrderModel.class));
        return server(json, json.optString("event"), attachment, null);
    }

    public static ServerMessageInfoBean createTodayScoreMessage(JSONObject json) {
        JSONObject message = json.optJSONObject("message");
        Attachment attachment = attachment(5, read(message, "sender", Role.class));
        attachment.setRecord(read(message, "record", TodayScoreRecord.class));
        return server(json, "todayScore", attachment, null);
    }

    public static ServerMessageInfoBean createRedPacketMessage(JSONObject json, String event) {
        JSONObject message = json.optJSONObject("message");
        Attachment attachment = attachment(6, read(message, "sender", Role.class));
        attachment.setRedPacket(read(message, "redPacket", Attachment.RedPacket.class));
        return server(json, event, attachment, attachment.getRedPacket() == null ? null : attachment.getRedPacket().greeting);
    }

    /** Any room record, by its event. */
    public static ServerMessageInfoBean createMessage(JSONObject record) {
        String event = record.optString("event");
        switch (event) {
            case "precisePlan":
            case "shareOrder":
                return createShareOrderMessage(record);
            case "todayScore":
                return createTodayScoreMessage(record);
            case "commonRedPacket":
            case "speciallyRedPacket":
            case "flauntRedPacket":
                return createRedPacketMessage(record, event);
            default:
                return JsonUtils.fromJson(record.toString(), ServerMessageInfoBean.class);
        }
    }

    private static Attachment attachment(int type, Role sender) {
        Attachment attachment = new Attachment();
        attachment.setType(type);
        attachment.setSender(sender);
        return attachment;
    }

    private static DataBean body(String content, Attachment attachment) {
        DataBean data = new DataBean();
        data.setContent(content);
        data.setMessageType(attachment.getType());
        data.setAttachment(attachment);
        return data;
    }

    private static ClientMessageInfoBean client(String roomId, String content, Attachment attachment) {
        ClientMessageInfoBean message = new ClientMessageInfoBean();
        message.roomId = roomId;
        message.message = body(content, attachment);
        return message;
    }

    private static ServerMessageInfoBean server(JSONObject json, String event, Attachment attachment, String content) {
        ServerMessageInfoBean message = new ServerMessageInfoBean();
        message.setEvent(event);
        message.setMessageId(json.optLong("messageId"));
        message.setTimestamp(json.optLong("timestamp"));
        message.setMessage(body(content, attachment));
        return message;
    }

    /** A member of the JSON (an object, or JSON text) read as type; null when absent. */
    private static <T> T read(JSONObject json, String key, Class<T> type) {
        Object value = json == null ? null : json.opt(key);
        return value == null || value == JSONObject.NULL ? null : JsonUtils.fromJson(value.toString(), type);
    }
}
