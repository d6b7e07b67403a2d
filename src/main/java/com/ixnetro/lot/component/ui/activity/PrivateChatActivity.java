/*
 * Runs a two-person chat over the shared socket client from ChatRoomManager. initView fixes the
 * partner from UserSession, derives the conversation id from a DialogueModel of own and partner
 * openids, and wires the adapter and input; onPostCreate then asks for the history. Replies arrive
 * as RoomEvent posts on the main thread: the history replaces the list, and each live message is
 * appended only if its chatId matches. Outgoing text is sent as a serialized message with no room
 * id. Row taps come back through the InputAdapterListener callbacks below.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.alexvasilkov.gestures.animation.ViewPosition;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.chatinput.InputLayout;
import com.example.chatinput.listener.InputListener;
import com.example.chatinput.util.SoundPlayer;
import com.google.gson.JsonObject;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.action.PacketMoreItem;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.component.ui.dialog.OrderDetailDialog;
import com.ixnetro.lot.component.ui.dialog.PersonProfileDialog;
import com.ixnetro.lot.component.ui.dialog.RedPacketDialog;
import com.ixnetro.lot.component.ui.dialog.RedPacketGrabDialog;
import com.ixnetro.lot.component.ui.dialog.SendRedPacketDialog;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.entity.ClientMessageInfoBean;
import com.ixnetro.lot.entity.ImageBean;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.model.PersonProfileModel;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.DialogManager;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chat of two over the chat socket: the partner is UserSession.role (set by whoever opens it;
 * extra "chatId" names the conversation), the user speaks as his own currentRole. The past
 * messages come first ("getPrivateRecords" answered by "privateRecords"), then each new one of
 * the two ("privateDialogue"). The input sends text and, from its more panel, a red packet to the
 * partner; voice and mention are hidden. Rows answer taps as in a room, but have no @ or ···.
 */
public class PrivateChatActivity extends BaseActivity implements InputListener, ChatRoomAdapter2.InputAdapterListener {
    /**
     * Read once in initView and used by title(), so subclasses overriding title() rely on it being
     * set before the title bar is filled.
     */
    protected Role partner;
    private ChatRoomAdapter2 adapter;
    private RecyclerView list;
    /**
     * Conversation id from DialogueModel.getJoinedChatId; live privateDialogue records are matched
     * against it.
     */
    private String chatId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_private_chat;
    }

    @Override
    protected boolean needTitleBar() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        partner = UserSession.getInstance().role;
        DialogueModel dialogue = new DialogueModel();
        // Without a chat account the sender openid is the empty string, so the joined chat id is
        // built with an empty sender.
        dialogue.sender = UserSession.getInstance().chatAccount == null ? "" : UserSession.getInstance().chatAccount.openid;
        dialogue.receiver = partner.getOpenid();
        chatId = dialogue.getJoinedChatId();
        ((TitleBarView) findViewById(R.id.title_bar)).setTitleMainText(title());
        list = findViewById(R.id.chat_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Reuses the room adapter. The override hides the @ and transfer controls on every row
        // after the base binding, so they stay hidden whatever the base convert did.
        adapter = new ChatRoomAdapter2(null, this, new SoundPlayer()) {
            @Override
            protected void convert(BaseViewHolder helper, ServerMessageInfoBean item) {
                super.convert(helper, item);
                helper.getView(R.id.tv_chat_at).setVisibility(View.GONE);
                helper.getView(R.id.tv_chat_transfer).setVisibility(View.GONE);
            }
        };
        list.setAdapter(adapter);
        InputLayout input = findViewById(R.id.input_layout);
        input.setInputListener(this);
        // Hides the voice and mention buttons of the input.
        for (int id : new int[] {R.id.chat_input_voice, R.id.chat_input_at}) {
            findViewById(id).setVisibility(View.GONE);
        }
        // The sole entry of the more panel, with type 1 and event commonRedPacket passed through
        // to the send dialog.
        PacketMoreItem packet = new PacketMoreItem(this, 1, "普通红包", R.drawable.chat_tab_red, "commonRedPacket", "发普通红包");
        // The send dialog gets the tapped item's title, type and event, a null, and the partner's
        // openid as its last argument.
        packet.setListener(item -> SendRedPacketDialog.newInstance(this, item.title, item.type, item.event, null, partner.getOpenid())
                .setDimAmount(0.5f).setOutCancel(false).show(getSupportFragmentManager()));
        input.setMoreActions(Collections.singletonList(packet));
    }

    /** Asks for the past messages once the screen is on the EventBus, so their answer is not missed. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        requestRecords();
    }

    protected String title() {
        return partner.getNickname();
    }

    /**
     * Builds a frame with event getPrivateRecords and data holding the partner's openid, and sends
     * it as a string; the reply comes back later as a privateRecords RoomEvent.
     */
    private void requestRecords() {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", "getPrivateRecords");
        JsonObject data = new JsonObject();
        data.addProperty("openid", partner.getOpenid());
        frame.add("data", data);
        ChatRoomManager.getInstance().getClient().send(frame.toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomEvent event) throws JSONException {
        switch (event.type) {
            // Each init event asks for the history again, so the list is refilled from the server
            // whenever one is posted.
            case "init":
                requestRecords();
                break;
            case "privateRecords":
                // event.data is a JSON array string. Each element becomes a message through
                // ChatMessageFactory, setNewData replaces whatever the list held, and the list
                // scrolls to the last one.
                JSONArray records = new JSONArray((String) event.data);
                List<ServerMessageInfoBean> messages = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    messages.add(ChatMessageFactory.createMessage(records.getJSONObject(i)));
                }
                adapter.setNewData(messages);
                list.scrollToPosition(messages.size() - 1);
                break;
            case "privateDialogue":
                JSONObject record = new JSONObject((String) event.data);
                // Records of other conversations are dropped by the chatId comparison. A missing
                // chatId key makes getString throw JSONException out of onEvent.
                if (chatId.equals(record.getString("chatId"))) {
                    adapter.addData(ChatMessageFactory.createMessage(record));
                    list.scrollToPosition(adapter.getData().size() - 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSendText(String text) {
        // Checks run in order: a current role must exist, then the text must be non-blank. Only
        // then is a text message built from currentRole to partner.
        if (UserSession.getInstance().currentRole == null) {
            ToastUtils.show("请先登录!");
        } else if (TextUtils.isEmpty(text.trim())) {
            ToastUtils.show("请输入发送内容！");
        } else {
            ClientMessageInfoBean message = ChatMessageFactory.createTextMessage(text, partner, UserSession.getInstance().currentRole);
            // Cleared so the serialized message carries no room id.
            message.roomId = null;
            ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(message));
        }
    }

    /**
     * Emoji and object sends, more-action reset, auto-scroll, mention and input-visibility
     * callbacks do nothing on this screen.
     */
    @Override
    public void onSendEmoji(long size, String filePath) {
    }

    @Override
    public <T> void onSendObject(T object) {
    }

    @Override
    public void resetMoreActions() {
    }

    @Override
    public void clearMessages() {
        // Empties the list by giving the adapter null data.
        adapter.setNewData(null);
    }

    @Override
    public void setAutoScrollDisabled(boolean disabled) {
    }

    @Override
    public void openMention() {
    }

    @Override
    public void onInputVisibility(boolean visible) {
    }

    @Override
    public void onImageClick(View view, int pos) {
        // Expects the row at pos to carry an attachment; only an attachment with an image opens
        // the viewer.
        ImageBean image = adapter.getData().get(pos).getMessage().getAttachment().getImage();
        if (image != null) {
            // FullImageActivity gets the tapped view's packed screen position, its height and
            // width, and the big image url, so it can animate from where the thumbnail sits.
            // overridePendingTransition(0, 0) turns off the default window animation.
            startActivity(new Intent(this, FullImageActivity.class).putExtra("pos", ViewPosition.from(view).pack())
                    .putExtra("height", view.getHeight()).putExtra("width", view.getWidth()).putExtra("imageUrl", image.getBigUrl()));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onOrderClick(int pos) {
        Attachment attachment = adapter.getData().get(pos).getMessage().getAttachment();
        OrderDetailDialog dialog = new OrderDetailDialog(this, this, attachment.getOrder(), attachment.getSender().getNickname());
        // The dialog is flagged as a planner's order when the sender's type is 2.
        dialog.setPlanner(attachment.getSender().getType() == 2);
        DialogManager.getInstance().show(dialog);
    }

    @Override
    public void onAvatarClick(int pos) {
        PersonProfileModel data = new PersonProfileModel();
        data.member = adapter.getData().get(pos).getMessage().getAttachment().getSender();
        // The profile opens only when the message has a sender.
        if (data.member != null) {
            new PersonProfileDialog.Builder(this, data, true, this, null, null).build().show();
        }
    }

    /** Checks the packet: unreceived offers the grab (a private one, without a room), else shows its result. */
    @Override
    public void onRedPacketClick(Attachment attachment) {
        Role sender = attachment.getSender();
        // The packet id is stored in UserSession before the request. The callback reads it back
        // from there, and RedPacketDetailActivity uses it when no rid extra is given.
        UserSession.getInstance().packetId = attachment.getRedPacket().getRid();
        showLoading("正在获取红包");
        ApiClient.getInstance().getRedPacketStatus(UserSession.getInstance().packetId).compose(ApiSchedulers.applySchedulers())
                .compose(bindToLifecycle()).subscribe(new ApiCallback<RedPacketResultModel>() {
            @Override
            protected void onSuccess(long systemTime, RedPacketResultModel result) {
                hideLoading();
                // unreceived opens the grab dialog. received, expired and finished open the result
                // dialog. Any other status only hides the loading indicator.
                if ("unreceived".equals(result.status)) {
                    RedPacketGrabDialog.newInstance(PrivateChatActivity.this, sender, UserSession.getInstance().packetId, true,
                            getSupportFragmentManager()).setDimAmount(0.5f).setOutCancel(false).show(getSupportFragmentManager());
                } else if ("received".equals(result.status) || "expired".equals(result.status) || "finished".equals(result.status)) {
                    boolean finished = "finished".equals(result.status);
                    // Each of the three statuses picks its own message. The amount passed is -2
                    // for finished, otherwise result.luckyMoney.
                    RedPacketDialog.newInstance(sender, finished ? "您与红包擦肩而过" : "received".equals(result.status) ? "已自动添加到您的账户"
                            : "该红包已超过24小时\n如已领取，则自动添加到账户", finished ? -2 : result.luckyMoney, true)
                            .setDimAmount(0.5f).setOutCancel(false).show(getSupportFragmentManager());
                }
            }

            @Override
            protected void onError(int code, String msg) {
                hideLoading();
                ToastUtils.show(msg);
            }
        });
    }

    /**
     * No-ops, since the @ and transfer controls are hidden on every row.
     */
    @Override
    public void onAtClick(int pos) {
    }

    @Override
    public void onTransferClick(int pos) {
    }
}
