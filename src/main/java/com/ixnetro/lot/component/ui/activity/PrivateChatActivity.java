package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.example.chatinput.InputLayout;
import com.example.chatinput.listener.InputListener;
import com.example.chatinput.util.SoundPlayer;
import com.google.gson.JsonObject;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.entity.ClientMessageInfoBean;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat of two over the chat socket: the partner is UserSession.role (set by whoever opens it;
 * extra "chatId" names the conversation), the user speaks as his own currentRole. The past
 * messages come first ("getPrivateRecords" answered by "privateRecords"), then each new one of
 * the two ("privateDialogue"). Text only: the input's voice, mention and more buttons are hidden.
 */
public class PrivateChatActivity extends BaseActivity implements InputListener {
    protected Role partner;
    private ChatRoomAdapter2 adapter;
    private RecyclerView list;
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
        dialogue.sender = UserSession.getInstance().chatAccount == null ? "" : UserSession.getInstance().chatAccount.openid;
        dialogue.receiver = partner.getOpenid();
        chatId = dialogue.getJoinedChatId();
        ((TitleBarView) findViewById(R.id.title_bar)).setTitleMainText(title());
        list = findViewById(R.id.chat_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatRoomAdapter2(null, null, new SoundPlayer());
        list.setAdapter(adapter);
        ((InputLayout) findViewById(R.id.input_layout)).setInputListener(this);
        for (int id : new int[] {R.id.chat_input_voice, R.id.chat_input_at, R.id.chat_input_more}) {
            findViewById(id).setVisibility(View.GONE);
        }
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
            case "init":
                requestRecords();
                break;
            case "privateRecords":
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
        if (UserSession.getInstance().currentRole == null) {
            ToastUtils.show("请先登录!");
        } else if (TextUtils.isEmpty(text.trim())) {
            ToastUtils.show("请输入发送内容！");
        } else {
            ClientMessageInfoBean message = ChatMessageFactory.createTextMessage(text, partner, UserSession.getInstance().currentRole);
            message.roomId = null;
            ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(message));
        }
    }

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
}
