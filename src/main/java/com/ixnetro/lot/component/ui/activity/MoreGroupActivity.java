/*
 * Hosts one chat room. It takes the room from the intent's "ServerInitMessage" extra, falling back
 * to a default room from UserSession, and places a ChatRoomFragment for it in the container. The
 * title bar shows the room name and, for type 4 rooms, a settings button that opens
 * GroupChatSettingActivity and takes back the updated room on result. Room events refresh the
 * scrolling notice, adjust the shared unread count and warn the user when removed from this room.
 * Leaving goes through onBackPressed, which also tells UserSession to leave the room.
 */
package com.ixnetro.lot.component.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.dialog.TipDialog;
import com.ixnetro.lot.component.ui.list.ChatRoomFragment;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.event.RoomUpdateEvent;
import com.ixnetro.lot.model.NoticeModel;
import com.ixnetro.lot.util.ChatFlagUtil;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.marqueeview.Marquee2View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/wwc/chatRoom")
public class MoreGroupActivity extends BaseActivity implements TitleBarView.TitleBarCallback {
    private ChatRoomFragment chatFragment;
    private TipDialog removeDialog;
    /**
     * The room from the intent or the fallback. The fragment setup, event handling, settings
     * launch and leaving all read it, and the settings result replaces it.
     */
    private ServerInitMessage groupMessage;
    private Marquee2View noticeView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_more_group;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        initViews(getIntent());
    }

    @Override
    protected boolean needTitleBar() {
        return true;
    }

    private void initViews(Intent intent) {
        // Preference values "media" and "big" pick the medium and large text themes; any other
        // value, including the default "small", keeps the current theme.
        String textSize = PrefUtils.getString("key_chat_size", "small");
        if ("media".equals(textSize)) {
            setTheme(R.style.ThemeMediumText);
        } else if ("big".equals(textSize)) {
            setTheme(R.style.ThemeLargeText);
        }
        TitleBarView titleBar = findViewById(R.id.title_bar);
        noticeView = findViewById(R.id.mv_notice);
        noticeView.setTextSpeed(0.8f);
        groupMessage = (ServerInitMessage) intent.getSerializableExtra("ServerInitMessage");
        // Without the extra, a default room named for the chat room uses the session's room id and
        // an empty flag.
        if (groupMessage == null) {
            groupMessage = new ServerInitMessage();
            groupMessage.setName("聊天室");
            groupMessage.setRoomId(UserSession.getInstance().roomId);
            groupMessage.setFlag("");
        }
        titleBar.setTitleMainText(groupMessage.getName());
        titleBar.setOnLeftTextClickListener(b -> onBackPressed());
        // Only type 4 rooms register this activity as the title bar callback, which supplies the
        // right-side settings icon and its click handler.
        if (groupMessage != null && groupMessage.getType() == 4) {
            titleBar.setTitleBarCallback(this);
        }
        findViewById(R.id.imv_chat_close).setOnClickListener(v -> {
            findViewById(R.id.ll_system_notice).setVisibility(View.GONE);
        });
        noticeView.setOnClickListener(v -> {
            NoticeModel noticeModel = UserSession.getInstance().getChatRoomNotice();
            // The detail page opens only for a chat room notice whose openStatus is 1; otherwise
            // the tap does nothing.
            if (null == noticeModel || !noticeModel.isChatRoomNotice || noticeModel.openStatus != 1)
                return;
            startActivity(new Intent(this, NoticeDetailActivity.class)
                    .putExtra("NOTICE_MODEL", noticeModel));
        });
        // A recreated activity keeps the chat fragment the manager restored. Otherwise one is added;
        // commitAllowingStateLoss lets it be added even if state was already saved, at the cost of
        // the transaction possibly not being restored.
        chatFragment = (ChatRoomFragment) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        if (chatFragment == null) {
            chatFragment = ChatRoomFragment.newInstance(groupMessage.getRoomId(), false, ChatFlagUtil.parseFlag(groupMessage.getFlag()), groupMessage);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, chatFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public Object getRightView() {
        // Icon for the title bar's right slot, requested only when the callback was registered.
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.center_head_set);
        return imageView;
    }

    @Override
    public View.OnClickListener getRightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreGroupActivity.this, GroupChatSettingActivity.class);
                intent.putExtra("GroupMessage", groupMessage);
                // Request code 152 is matched in onActivityResult to take back the edited room.
                startActivityForResult(intent, 152);

            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomEvent event) {
        switch (event.type) {
            // Both event types show the notice content when openStatus is 1, and the session's
            // default notice otherwise.
            case "initRoom":
            case "chatroomNoticeNotify":
                NoticeModel noticeModel = UserSession.getInstance().getChatRoomNotice();
                if (null == noticeModel) {
                    noticeView.setContent(UserSession.getInstance().defaultNotice);
                } else {
                    noticeView.setContent(noticeModel.openStatus == 1 ? noticeModel.content : UserSession.getInstance().defaultNotice);
                }
                // pendingRooms marks rooms counted as unread, and removing this room after the
                // decrement keeps the count from dropping twice. For example, a count of 2 with
                // this room pending becomes 1, and a later event leaves it at 1.
                if (UserSession.getInstance().pendingRooms.contains(groupMessage.getRoomId())) {
                    UserSession.getInstance().unreadCount--;
                    UserSession.getInstance().pendingRooms.remove(groupMessage.getRoomId());
                }
                // Posts 1 while any unread rooms remain and 0 when none are left.
                if (UserSession.getInstance().unreadCount > 0) {
                    EventBus.getDefault().post(new RoomUpdateEvent(1));
                } else {
                    EventBus.getDefault().post(new RoomUpdateEvent(0));
                }
                groupMessage.setPushSwitch(UserSession.getInstance().pushSwitch);
                break;
            case "removeFromRoomNotify":
                // Only a removal for this room's id shows the dialog; confirming closes it and
                // leaves through onBackPressed.
                if (!TextUtils.isEmpty(event.roomId) && event.roomId.equals(groupMessage.getRoomId())) {
                    removeDialog = new TipDialog(this, true);
                    removeDialog.setTitle("温馨提示").setMessage("您已被管理员踢出该房间，点击离开该房间!!").setConfirmText("确定").setCallback(new TipDialog.MessageDialogCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            removeDialog.close();
                            removeDialog.dismiss();
                            removeDialog = null;
                            onBackPressed();
                        }
                    });
                    removeDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the fragment's panel or keyboard is showing, back does nothing here. Only with
        // both hidden does the activity finish and UserSession leave the room.
        boolean showPanel = chatFragment.isPanelShowing();
        boolean isKeyBoard = chatFragment.isKeyboardShowing();
        if (!showPanel && !isKeyBoard) {
            super.onBackPressed();
            UserSession.getInstance().leaveRoom(groupMessage.getRoomId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 152 && resultCode == Activity.RESULT_OK) {
            // Replaces the held room with the one the settings screen returns, so later events and
            // leaving use the updated values.
            groupMessage = (ServerInitMessage) data.getSerializableExtra("GroupMessage");
        }
    }
}
