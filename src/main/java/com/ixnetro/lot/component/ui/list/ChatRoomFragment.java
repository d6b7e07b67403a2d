/*
 * Drives a live chat room screen. It reads the room id, lottery and an optional init message from
 * its arguments, builds the message list, input bar and menus, and joins or leaves the room
 * through UserSession as visibility changes. Server traffic arrives as EventBus RoomEvent objects;
 * composeChatRoomBridgeEvent filters them by visibility and room id, then hands them to builders
 * that turn JSON into ServerMessageInfoBean rows for ChatRoomAdapter2, and most appends end in
 * trimAndScroll. Outgoing messages pass checkCanSend and go through ChatRoomManager's client, with
 * images and voice uploaded first. Mentions of the user feed mentionStack and a badge, and
 * UserSession holds the shared account, role and packet state.
 */
package com.ixnetro.lot.component.ui.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alexvasilkov.gestures.animation.ViewPosition;
import com.example.chatinput.InputEvent;
import com.example.chatinput.InputLayout;
import com.example.chatinput.listener.InputHelper;
import com.example.chatinput.listener.InputListener;
import com.example.chatinput.util.SoundPlayer;
import com.example.chatinput.util.VoiceRecordUtil;
import com.example.chatinput.more.MoreItem;
import com.example.chatinput.widget.SpEditText;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.AppConfig;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ScreenUtils;
import com.ixnetro.base.utils.TimeUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.RecyclerViewNoBugLinearLayoutManager;
import com.ixnetro.chat.session.AppUpdateConfig;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.ChatRoomAdapter2;
import com.ixnetro.lot.component.ui.activity.BetActivity;
import com.ixnetro.lot.component.ui.activity.BuyHallActivity;
import com.ixnetro.lot.component.ui.activity.ChatOnlineAccountsActivity;
import com.ixnetro.lot.component.ui.activity.ChooseMentionActivity;
import com.ixnetro.lot.component.ui.activity.FootballBetActivity;
import com.ixnetro.lot.component.ui.activity.FootballLotteryActivity;
import com.ixnetro.lot.component.ui.activity.FullImageActivity;
import com.ixnetro.lot.component.ui.activity.LoginActivity2;
import com.ixnetro.lot.component.ui.activity.LongDragonActivity;
import com.ixnetro.lot.component.ui.activity.OrderRecordsActivity;
import com.ixnetro.lot.component.ui.activity.RechargeIndexActivity2;
import com.ixnetro.lot.component.ui.activity.SingleLotLuckyActivity;
import com.ixnetro.lot.component.ui.dialog.ChatNicknameDialog;
import com.ixnetro.lot.component.ui.dialog.ChatOperationDialog;
import com.ixnetro.lot.component.ui.dialog.MentionListDialog;
import com.ixnetro.lot.component.ui.dialog.OrderDetailDialog;
import com.ixnetro.lot.component.ui.dialog.PersonProfileDialog;
import com.ixnetro.lot.component.ui.dialog.RedPacketDialog;
import com.ixnetro.lot.component.ui.dialog.RedPacketGrabDialog;
import com.ixnetro.lot.component.ui.dialog.SendRedPacketDialog;
import com.ixnetro.lot.component.ui.dialog.ShareOrderDialog;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.entity.ClientMessageInfoBean;
import com.ixnetro.lot.entity.DataBean;
import com.ixnetro.lot.entity.ImageBean;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.entity.TodayScoreRecord;
import com.ixnetro.lot.model.ChatOrderModel;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PersonProfileModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.model.RedPackageModel;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.model.TransferMessageModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.okhttp.UploadClient;
import com.ixnetro.lot.action.PacketMoreItem;
import com.ixnetro.lot.action.PictureMoreItem;
import com.ixnetro.lot.action.CameraMoreItem;
import com.ixnetro.lot.action.ScreenMoreItem;
import com.ixnetro.lot.action.ActionMoreItem;
import com.ixnetro.lot.action.OperationMoreItem;
import com.ixnetro.lot.event.LotteryChangedEvent;
import com.ixnetro.lot.event.LotteryEvent;
import com.ixnetro.lot.event.NetworkStateEvent;
import com.ixnetro.lot.event.RoomEvent;
import com.ixnetro.lot.event.RoomResetEvent;
import com.ixnetro.lot.event.UploadStatusEvent;
import com.ixnetro.lot.helper.AuthorityUtils;
import com.ixnetro.lot.util.ChatFlagUtil;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.DialogManager;
import com.ixnetro.lot.util.IntentLauncher;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.helper.LotteryHolder;
import com.ixnetro.lot.helper.OrderCardHelper;
import com.ixnetro.lot.helper.ServerMessageParser;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.CircleMenuLayout;
import com.ixnetro.lot.view.menu.FloatingMenuItem;
import com.sun.easysnackbar.EasySnackBar;

import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import okhttp3.Request;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室页面
 */


public class ChatRoomFragment extends BaseFragment2 implements InputListener,
        ChatOperationDialog.OperationDialogListener, ShareOrderDialog.ShareListener {
    /**
     * Pull-to-refresh wrapper around the list. It starts disabled with its spinner on, the
     * initRoom event enables it, and each pull asks UserSession for records older than
     * oldestMessageId.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView messageList;
    /**
     * Adapter whose backing list is read and changed directly by removeMessages, trimAndScroll and
     * the row click callbacks, which index into it by adapter position.
     */
    private ChatRoomAdapter2 adapter;
    private InputLayout inputLayout;
    /**
     * List handed to InputLayout as its more-actions panel. initMoreActions clears and refills it,
     * refreshMoreActions appends authority-based items, and the kick and readmit events remove or
     * reinsert commonPacketItem.
     */
    private List<MoreItem> moreItems;
    /**
     * Room this fragment belongs to. RoomEvents tagged with a different non-empty roomId are
     * ignored, and the enterRoom and leaveRoom calls here pass this value.
     */
    private String roomId;
    //in hall mode ?
    private boolean inHall;
    private TextView onlineCountView;
    private View bottomSnackbarRoot;
    private View topSnackbarRoot;
    private RelativeLayout onlineInfoLayout;
    private ImageView loginButton;
    private ImageView betButton;
    /**
     * Init payload from the arguments, replaced by a successful BetActivity result and forwarded
     * to BetActivity under the key "initMessage".
     */
    private ServerInitMessage initMessage;

    /**
     * Message id of the oldest row loaded so far, taken from the first record of each history
     * batch. Pull-to-refresh sends it to fetch earlier pages, and an empty initial history resets
     * it to 0.
     */
    private long oldestMessageId;
    private PlayWayModel playWay;
    private CircleMenuLayout circleMenu;
    /**
     * Current lottery, set from the arguments, the first entry of ChatFlagUtil.lotteries, a bet
     * result or lottery events. While it is null the bet button does nothing and the floating menu
     * is not built.
     */
    private LotteryModel lottery;

    /**
     * Set through setAutoScrollDisabled. When true, trimAndScroll stops following new rows unless
     * the newest row was sent by this account.
     */
    private boolean autoScrollDisabled;

    private final int REQUEST_LOGIN = 1000;
    private final int REQUEST_BET = 1001;
    /**
     * Width threshold in dp. Narrower screens get a collapsed input bar and extra clear-screen and
     * lock-screen actions.
     */
    private final int MIN_SCREEN_WIDTH = 360;
    /**
     * Cap enforced by trimAndScroll, which drops the head row once the list grows past this count.
     */
    private final int MAX_MESSAGE_COUNT = 100;
    private FrameLayout mentionLayout;
    private TextView mentionCountView;
    private SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Set when the order-records menu item leaves the room from BuyHallActivity, so onResume
     * re-enters the room once and then clears it.
     */
    private boolean needRefreshOnResume = false;
    /**
     * Becomes false after a refused-entry or removal event and true again after a readmit event.
     * onRedPacketClick refuses to open packets while it is false.
     */
    private boolean roomAllowed = true;
    /**
     * Pending mentions of this user in arrival order. Its size drives the badge, and
     * showMentionList hands it to MentionListDialog before clearing it.
     */
    private Stack<ServerMessageInfoBean> mentionStack = new Stack<>();

    /**
     * Common red packet action, created only when the user is logged in at initMoreActions time.
     * The kick and readmit events remove and reinsert this same instance.
     */
    private PacketMoreItem commonPacketItem;
    private View chatServiceButton;

    public ChatRoomFragment() {

    }

    /**
     * Packs the arguments that initView reads back. Only the first extra is used: if it is present
     * and non-null it must be a ServerInitMessage, because it is cast without a check.
     */
    public static ChatRoomFragment newInstance(String roomId, boolean inHall, LotteryModel
            lotteryModel, Object... extra) {
        ChatRoomFragment fragment = new ChatRoomFragment();
        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        args.putBoolean("in_hall", inHall);
        args.putParcelable("lottery_model", lotteryModel);
        if (extra.length > 0 && extra[0] != null)
            args.putSerializable("initMessage", (ServerInitMessage) extra[0]);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlayWay(PlayWayModel playWay) {
        this.playWay = playWay;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat_room;
    }

    @Override
    protected boolean isLazyLoad() {
        return true;
    }

    @Override
    protected void initView(View v) {
        // Restores the argument state before any view is built. initChildViews reads lottery and
        // inHall to decide button visibility and whether to build the floating menu.
        Bundle args = getArguments();
        if (args != null) {
            roomId = args.getString("room_id");
            inHall = args.getBoolean("in_hall");
            lottery = args.getParcelable("lottery_model");
            initMessage = (ServerInitMessage) args.getSerializable("initMessage");

            // Publishes the lottery id to the shared LotteryHolder. With no lottery argument the
            // first entry of ChatFlagUtil.lotteries is used; if that list is null or empty,
            // lottery stays null and the holder is left alone.
            if (lottery != null) {
                LotteryHolder.instance().lotteryId = lottery.lotteryId;
            } else {
                if (ChatFlagUtil.lotteries != null && !ChatFlagUtil.lotteries.isEmpty()) {
                    lottery = ChatFlagUtil.lotteries.get(0);
                    LotteryHolder.instance().lotteryId = lottery.lotteryId;
                }
            }
        }

        // Order matters: the child views and the input layout must exist before initMoreActions
        // runs, because it pushes the list into inputLayout.
        initChildViews(v);
        initInputLayout(v);
        moreItems = new ArrayList<>();
        initMoreActions();

        // Joins the room here only when both this fragment's roomId and ChatRoomManager's roomId
        // are non-empty. Otherwise joining waits for a visibility change or the init event.
        if (!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(ChatRoomManager.getInstance()
                .roomId)) {
            UserSession.getInstance().enterRoom(roomId);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * The pager can call this before the view exists, so the isViewCreated guard skips joining and
     * leaving until then. A page that becomes visible joins its room and refreshes the login
     * button; a page that becomes hidden leaves its room.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isViewCreated) {
            LogUtil.d("msg: chatRoom not prepared");
            return;
        }

        if (isVisibleToUser) {
            LogUtil.d("msg: chatRoom onVisible");
            //加入房间
            UserSession.getInstance().enterRoom(roomId);

            if (loginButton != null) {
                // The login button shows only for a logged-out user while the chat feature switch
                // from AppUpdateConfig is on. The same expression is repeated in initChildViews,
                // the init event and onActivityResult.
                loginButton.setVisibility(UserProvider.getInstance().isLoggedIn() || !AppUpdateConfig.getInstance().hasBaiduUpdate() ?
                        View.GONE : View.VISIBLE);
            }
        } else {
            LogUtil.d("msg: chatRoom onInvisible");
            //离开房间
            UserSession.getInstance().leaveRoom(roomId);
        }
    }

    @Override
    public void onDestroyView() {
        // Leaves the room on view teardown only in hall mode. In other modes the leave calls in
        // this class are in setUserVisibleHint and in the order-records menu item.
        hideLoading();

        if (inHall) {
            UserSession.getInstance().leaveRoom(roomId);
        }
        super.onDestroyView();
    }

    /**
     * Finds and wires every widget. The visibility of the service, login, bet, anchor and
     * long-dragon controls depends on the chat feature switch, read once into enableChatFunc, so
     * later changes show only where the switch is read again.
     */
    protected void initChildViews(View v) {
        //开关配置
        boolean enableChatFunc = AppUpdateConfig.getInstance().hasBaiduUpdate();

        bottomSnackbarRoot = v.findViewById(R.id.bottom_snackbar_root);
        topSnackbarRoot = v.findViewById(R.id.top_snackbar_root);
        onlineCountView = v.findViewById(R.id.tv_online_count);
        onlineInfoLayout = v.findViewById(R.id.rl_online_info);

        v.findViewById(R.id.rl_online_info).setOnClickListener(view ->
                startActivity(new Intent(getContext(), ChatOnlineAccountsActivity.class))
        );

        chatServiceButton = v.findViewById(R.id.imv_chat_service);
        chatServiceButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                UserSession.getInstance().showServiceDialog(getContext());
            }
        });
        // Chat accounts with a type above 0 never see the service button; others see it only while
        // the feature switch is on. Example: type 1 gives GONE even with the switch on, and type 0
        // with the switch on gives VISIBLE.
        boolean serviceRoles = UserSession.getInstance().chatAccount != null &&
                UserSession.getInstance().chatAccount.type > 0;
        chatServiceButton.setVisibility(serviceRoles ? View.GONE : enableChatFunc ? View.VISIBLE : View.GONE);

        loginButton = v.findViewById(R.id.imv_chat_login);
        loginButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                startActivityForResult(new Intent(getContext(), LoginActivity2.class), REQUEST_LOGIN);
            }
        });
        loginButton.setVisibility(UserProvider.getInstance().isLoggedIn() || !enableChatFunc ? View.GONE :
                View.VISIBLE);

        refreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary));

        mentionLayout = v.findViewById(R.id.fl_mention_notify);
        mentionCountView = v.findViewById(R.id.tv_mention_count);
        mentionLayout.setOnClickListener(view -> showMentionList());

        circleMenu = v.findViewById(R.id.circle_menu_layout);
        betButton = v.findViewById(R.id.iv_tobet);
        betButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lottery of type "j" opens FootballBetActivity without waiting for a result.
                // Any other type opens BetActivity for REQUEST_BET, so onActivityResult can pick
                // up the new lottery. With lottery null the tap does nothing.
                Intent intent = new Intent();
                if (lottery != null) {
                    intent.putExtra("data", lottery);
                    if ("j".equals(lottery.type)) {
                        intent.setClass(getContext(), FootballBetActivity.class);
                        intent.putExtra("key_lottery_id", lottery.lotteryId);
                        startActivity(intent);
                    } else {
                        intent.setClass(getContext(), BetActivity.class);
                        intent.putExtra("initMessage", initMessage);
                        startActivityForResult(intent, REQUEST_BET);
                    }
                }
            }
        });
        if (inHall || !enableChatFunc) {
            betButton.setVisibility(View.GONE);
        }

        // The floating menu is built only when there is a lottery and the feature switch is on;
        // otherwise its anchor stays hidden and initCircleMenu never runs.
        ImageView anchorView = v.findViewById(R.id.anchor_view);
        if (lottery != null && enableChatFunc) {
            anchorView.setVisibility(View.VISIBLE);
            initCircleMenu();
        } else {
            anchorView.setVisibility(View.GONE);
        }

        messageList = v.findViewById(R.id.chat_list);
        // The adapter starts with no data. Rows come from loadHistory and the event handlers, and
        // adapterListener receives the row clicks.
        adapter = new ChatRoomAdapter2(null, adapterListener, soundPlayer);
        RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager
                (getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);

        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(adapter);

        // Starts with the spinner on and pulling disabled. The initRoom event enables pulling, and
        // loadHistory stops the spinner.
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(() -> {
            // Without a room id from ChatRoomManager there is nothing to page, so the spinner is
            // stopped at once. Otherwise older records are requested starting from
            // oldestMessageId.
            if (TextUtils.isEmpty(ChatRoomManager.getInstance().roomId)) {
                refreshLayout.setRefreshing(false);
                return;
            }
            UserSession.getInstance().loadHistory(this, oldestMessageId);
        });

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down the keyboard is hidden. Returning false leaves the touch to the
                // RecyclerView, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isKeyboardShowing();
                    inputLayout.hideKeyboard();
                }
                return false;
            }
        });

        //长龙助手按钮
        boolean isShowLongDragon = PrefUtils.getBoolean("key_show_long_dragon", false);
        // The long-dragon button needs both the stored preference, which defaults to false, and
        // the chat feature switch.
        boolean longDragonVisible = isShowLongDragon && enableChatFunc;
        v.findViewById(R.id.nav_chl).setVisibility(longDragonVisible ? View.VISIBLE : View
                .GONE);
        v.findViewById(R.id.nav_chl).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Sends the room's flag from UserSession.roomMap as FLAG_TAG. An empty string is
                // sent when the map is null or empty, or when it has no entry for this room, and
                // any exception while launching is printed.
                try {
                    Intent intent = new Intent(getContext(), LongDragonActivity.class);
                    if (null == UserSession.getInstance().roomMap || UserSession.getInstance()
                            .roomMap.size() == 0) {
                        intent.putExtra("FLAG_TAG", "");
                    } else {
                        ServerInitMessage chatRoomData = UserSession.getInstance().roomMap.get
                                (roomId);
                        if (null != chatRoomData) {
                            intent.putExtra("FLAG_TAG", chatRoomData.getFlag());
                        } else {
                            intent.putExtra("FLAG_TAG", "");
                        }
                    }
                    startActivityForResult(intent, 8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds three floating items. Recharge sends a logged-out user to login first. Lottery
     * results open the football screen for type "j" and the draw details screen otherwise. The
     * third opens order records.
     */
    private void initCircleMenu() {
        List<FloatingMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_cz) {
            @Override
            public void onClick() {
                if (UserProvider.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), RechargeIndexActivity2.class));
                } else {
                    startActivity(new Intent(getContext(), LoginActivity2.class));
                }

            }
        });

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_kj) {
            @Override
            public void onClick() {
                if (lottery == null) {
                    return;
                }

                if ("j".equals(lottery.type)) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), FootballLotteryActivity.class);
                    intent.putExtra("key_lottery_id", lottery.lotteryId);
                    startActivity(intent);
                } else {
                    LotteryLuckyNumModel data = new LotteryLuckyNumModel();
                    data.name = lottery.name;
                    data.lotteryId = lottery.lotteryId;
                    //跳转到开奖详情
                    startActivity(new Intent(getContext(), SingleLotLuckyActivity.class).putExtra
                            ("LOT_DATA", data));
                }

            }
        });
        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_jl) {
            @Override
            public void onClick() {
                // From BuyHallActivity the room is left before opening order records, and
                // needRefreshOnResume makes onResume rejoin on return.
                if (getActivity() instanceof BuyHallActivity) {
                    needRefreshOnResume = true;
                    UserSession.getInstance().leaveRoom(roomId);
                }

                startActivity(new Intent(getContext(), OrderRecordsActivity.class));
            }
        });
        circleMenu.setMenuItems(menuItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rejoins the room once after the order-records detour. The flag is cleared so later
        // resumes do not re-enter.
        if (needRefreshOnResume) {
            UserSession.getInstance().enterRoom(roomId);
            needRefreshOnResume = false;
        }
        LogUtil.i("onResume" + roomId);
    }

    private void initInputLayout(View v) {
        inputLayout = v.findViewById(R.id.input_layout);
        inputLayout.setInputListener(this);
        inputLayout.setExpanded(true);

        // Converts the screen width from pixels to dp. Below 360 dp the input bar starts
        // collapsed; a 320 dp phone, for example, gets the collapsed bar.
        int screenWidthDp = ScreenUtils.toDp(getActivity(), ScreenUtils.getScreenWidth(getActivity()));
        if (screenWidthDp < MIN_SCREEN_WIDTH) {
            inputLayout.collapse();
        }

        // Logged-in accounts of type 0 or -1 get setExpanded(true, 100). The initRoom event later
        // sets this again based on the account type.
        if (UserSession.getInstance().chatAccount != null) {
            int type = UserSession.getInstance().chatAccount.type;
            if (inputLayout != null && UserProvider.getInstance().isLoggedIn() && (type == 0 ||
                    type == -1)) {
                inputLayout.setExpanded(true, 100);
            }
        }
    }


    private void initMoreActions() {
        // Rebuilds the base action list from scratch, so the clear keeps repeated initRoom events
        // from duplicating items. The order is picture, camera, then the common packet when logged
        // in; the readmit event relies on this order when it reinserts that packet at index 2.
        moreItems.clear();
        moreItems.add(new PictureMoreItem(getActivity(), "图片", R.drawable.ic_chat_pic));
        moreItems.add(new CameraMoreItem(getActivity(), "拍摄", R.drawable.ic_chat_camera));

        if (UserProvider.getInstance().isLoggedIn()) {
            commonPacketItem = new PacketMoreItem(getActivity(), 1, "普通红包", R
                    .drawable.chat_tab_red, "commonRedPacket", "发普通红包");
            commonPacketItem.setListener(packetCallback);
            moreItems.add(commonPacketItem);
        }

        // Narrow screens also get the clear-screen and lock-screen actions, matching the collapsed
        // bar set in initInputLayout.
        int screenWidthDp = ScreenUtils.toDp(getActivity(), ScreenUtils.getScreenWidth(context));
        if (screenWidthDp < MIN_SCREEN_WIDTH) {
            moreItems.add(new ScreenMoreItem(getActivity(), "清屏", R.drawable.chat_tab_brush));
            moreItems.add(new ScreenMoreItem(getActivity(), "锁屏", R.drawable.chat_tab_lock));
        }

        if (UserProvider.getInstance().isLoggedIn()) {
            moreItems.add(new ActionMoreItem(getActivity(), "关注列表", R.drawable.chat_state));
            moreItems.add(new ActionMoreItem(getActivity(), "好友列表", R.drawable.chat_friend_list));
        }

        inputLayout.setMoreActions(moreItems);
    }

    /**
     * 刷新权限菜单
     */
    private void refreshMoreActions() {
        // Appends to the list built by initMoreActions, so it must run after it or items pile up.
        // It parses two authority sets: room-level authorityBits from the session and the
        // account's own authority. Each check looks for one power-of-two value in the parsed list;
        // a session list holding 16 and 2, for example, adds delete-message and a mute toggle.
        if (null != UserSession.getInstance().chatAccount) {
            int type = UserSession.getInstance().chatAccount.type;
            List<Integer> authorities = AuthorityUtils.parseBits(UserSession.getInstance()
                    .authorityBits, 9);
            List<Integer> accountAuthorities = AuthorityUtils.parseBits(UserSession.getInstance().chatAccount
                    .authority, 9);

            // The specialist packet item appears with value 64 in the session authorities or for
            // account type 1. It shares packetCallback with the common packet.
            if (authorities.contains(0b1000000/*64*/) || type == 1) {
                PacketMoreItem item = new PacketMoreItem(getActivity(), 1, "专员红包", R
                        .drawable.chat_zyred, "speciallyRedPacket", "发推广红包");
                item.setListener(packetCallback);
                moreItems.add(item);
            }

            // Identity switching checks the account's own authorities for 256, or any account type
            // above 0, rather than the session authorities.
            if (accountAuthorities.contains(0b100000000/*256*/) || type > 0) {
                moreItems.add(new ActionMoreItem(getActivity(), "切换身份", R.drawable
                        .chat_tab_state));
            }

            if (authorities.contains(0b10000/*16*/)) {
                moreItems.add(new OperationMoreItem(getActivity(), this, "删除消息", R
                        .drawable.chat_tab_delete));
            }

            if (authorities.contains(0b1000/*8*/)) {
                moreItems.add(new OperationMoreItem(getActivity(), this, "解散房间", R.drawable
                        .chat_jieshan));
            }

            if (authorities.contains(0b10/*2*/)) {
                // The mute item's label follows the room's current state in UserSession.roomMap: a
                // room with chat enabled offers muting, and a muted room offers release.
                if (UserSession.getInstance().roomMap.get(roomId).isEnableChat()) {
                    moreItems.add(new OperationMoreItem(getActivity(), this, "房间禁言", R.drawable
                            .chat_jinyan));
                } else {
                    moreItems.add(new OperationMoreItem(getActivity(), this, "解除禁言", R.drawable
                            .chat_jinyan));
                }
            }

            if (authorities.contains(0b1/*1*/)) {
                moreItems.add(new ActionMoreItem(getActivity(), "禁言列表", R.drawable
                        .chat_jinyanlist));
            }

            if (authorities.contains(0b100/*4*/)) {
                moreItems.add(new ActionMoreItem(getActivity(), "黑名单", R.drawable
                        .chat_blackname));
            }
        }

        inputLayout.setMoreActions(moreItems);
    }

    /**
     * 校验消息发送是否合法
     */
    private boolean checkCanSend() {
        // Checks run in order and stop at the first failure. A null chat account fails silently,
        // logged-out and muted users get a toast, and an account without a nickname gets the
        // non-cancellable nickname dialog instead of sending.
        ChatAccountModel account = UserSession.getInstance().chatAccount;
        if (account == null) {
            return false;
        }

        //登录判断
        if (!UserProvider.getInstance().isLoggedIn()) {
            ToastUtils.show("请先登录!");
            return false;
        }

        //是否被禁言
        if (UserSession.getInstance().isMuted) {
            ToastUtils.show("您已被禁言!");
            return false;
        }

        if (TextUtils.isEmpty(account.nickname)) {
            ChatNicknameDialog.newInstance(this)
                    .setDimAmount(0.5f)
                    .setOutCancel(false)
                    .show(getChildFragmentManager());
            return false;
        }

        return true;
    }


    @Override
    public void onSendText(String text) {
        // The room and permission checks come before the blank-text check, so a logged-out user
        // who typed only spaces sees the login toast, not the empty-content toast.
        if (TextUtils.isEmpty(roomId)) {
            ToastUtils.show("没有可用房间");
            return;
        }

        if (!checkCanSend()) {
            return;
        }

        if (TextUtils.isEmpty(text.trim())) {
            ToastUtils.show("请输入发送内容！");
            return;
        }

        Role receiver;
        // Mention spans in the input decide the message shape. No span sends a room message; one
        // span sends to that span's Role, or to null when the span carries no Role, as with the
        // "@所有人 " span; several spans send a multi-receiver message.
        SpEditText.Span[] span = inputLayout.getSpanData();
        if (span.length <= 0) {
            ChatRoomManager.getInstance().getClient().send(ChatMessageFactory
                    .createTextMessage(text, roomId, UserSession.getInstance().currentRole));
            return;
        }

        ClientMessageInfoBean messageBean;
        if (span.length == 1) {
            //单人消息
            receiver = span[0].getData() instanceof Role ? (Role) span[0].getData() : null;
            messageBean = ChatMessageFactory.createTextMessage(text, receiver, UserSession
                    .getInstance().currentRole);

            if (ChatRoomManager.getInstance().getClient() != null) {
                ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(messageBean));
            }

            return;
        }

        //多人消息体
        Set<Role> receivers = new LinkedHashSet<>();
        // The LinkedHashSet drops repeated mentions and keeps their order; spans A, B, A, for
        // example, give receivers [A, B]. Spans without a Role are skipped.
        for (SpEditText.Span s : span) {
            if (s.getData() instanceof Role) {
                receivers.add(((Role) s.getData()));
            }
        }

        messageBean = ChatMessageFactory.createMultiTextMessage(text, new
                ArrayList<Role>(receivers), UserSession.getInstance().currentRole);
        ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(messageBean));

    }

    @Override
    public void onSendEmoji(long size, String filePath) {
        // Takes a recorded audio file and its size. VoiceRecordUtil.fileNameOf turns the size into
        // the upload file name before uploadVoice sends the file.
        if (!checkCanSend()) {
            return;
        }

        String fileName = VoiceRecordUtil.fileNameOf(size);
        uploadVoice(filePath, fileName);
    }

    @Override
    public <T> void onSendObject(T object) {
        // Requires a current role as well as checkCanSend. A ClientMessageInfoBean is serialized
        // and sent as is, the string "clean_screen" clears the local list, and any other string is
        // treated as an image path to compress and upload.
        if (!checkCanSend() || UserSession.getInstance().currentRole == null) {
            return;
        }

        if (object instanceof ClientMessageInfoBean) {
            ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(object));
            return;
        }

        if (object instanceof String && "clean_screen".equals(object)) {
            //清除当前消息
            adapter.setNewData(null);
            return;
        }

        if (object instanceof String) {
            inputLayout.hideKeyboard();
            uploadImage((String) object);
        }
    }

    @Override
    public void resetMoreActions() {
        // Hands moreItems back to the input layout, including any removals or insertions made to
        // the list since the last hand-off.
        inputLayout.setMoreActions(moreItems);
    }

    @Override
    public void clearMessages() {
        // Clears only the local list; nothing is sent to the server.
        adapter.setNewData(null);
    }

    @Override
    public void setAutoScrollDisabled(boolean disabled) {
        this.autoScrollDisabled = disabled;
    }

    @Override
    public void openMention() {
        // Without a chat account nothing opens. Accounts with a type above 0 open the chooser in
        // mode 2 along with the current selection; all others use mode 1.
        final ChatAccountModel account = UserSession.getInstance().chatAccount;
        if (account == null) {
            return;
        }

        Intent intent = new Intent(context, ChooseMentionActivity.class);
        intent.putExtra("room_id", getRoomId());
        if (account.type > 0) {
            intent.putExtra("mention_type", 2);
            final SpEditText.Span[] spans = inputLayout.getSpanData();

            // A lone "@所有人 " span with no data is passed as is_at_all. Otherwise the Roles already
            // mentioned, without duplicates, are sent as selected_accounts.
            if (spans.length == 1 && "@所有人 ".contentEquals(spans[0].getText()) && spans[0]
                    .getData() == null) {
                intent.putExtra("is_at_all", true);
            } else {
                Set<Role> data = new LinkedHashSet<>();
                for (SpEditText.Span span : spans) {
                    if (span.getData() instanceof Role) {
                        data.add((Role) span.getData());
                    }
                }
                intent.putParcelableArrayListExtra("selected_accounts", new ArrayList<>(data));
            }
        } else {
            intent.putExtra("mention_type", 1);
        }

        // On RESULT_OK the input is cleared and refilled, either with the single "@所有人 " span with
        // null data or with one "@nickname " span per returned Role, its nickname trimmed. Any
        // other result leaves the input untouched.
        new IntentLauncher(getActivity()).launch(intent, new IntentLauncher.Callback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getBooleanExtra("is_at_all", false)) {
                        inputLayout.setInputText("");
                        inputLayout.addSpan("@所有人 ", null);
                    } else {
                        ArrayList<Role> selectedAccounts = data.getParcelableArrayListExtra
                                ("selected_accounts");
                        if (selectedAccounts != null) {
                            inputLayout.setInputText("");
                            for (Role model : selectedAccounts) {
                                inputLayout.addSpan("@" + model.getNickname().trim() + " ", model);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops and releases the sound player when the fragment stops; onPause only pauses it.
        soundPlayer.stop();
        soundPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        soundPlayer.pause();
    }

    public boolean isPanelShowing() {
        // Returns the result of hideKeyboard, so each call also hides the keyboard.
        return inputLayout.hideKeyboard();
    }

    public boolean isKeyboardShowing() {
        return inputLayout.isKeyboardShowing();
    }

    public void hideInputPanel() {
        inputLayout.hidePanel();
    }

    /**
     * 文本消息及其它通知
     */
    private void addTextMessage(JSONObject jsonObject, boolean topTip) throws JSONException {
        // Builds a notice row from jsonObject. The content is message.msg when "message" exists,
        // and the row gets attachment type 116 and the server messageId. With topTip the same text
        // also appears as a top tip. A missing messageId throws JSONException to the caller.
        ServerMessageInfoBean messageModel = new ServerMessageInfoBean();
        DataBean data = new DataBean();
        if (jsonObject.has("message")) {
            String content = jsonObject.getJSONObject("message").getString("msg");
            data.setContent(content);
            if (topTip) {
                showTopTips(content, -1);
            }
        }

        Attachment attachment = new Attachment();
        attachment.setType(116);

        data.setAttachment(attachment);
        messageModel.setMessageId(jsonObject.getLong("messageId"));
        messageModel.setMessage(data);

        adapter.addData(messageModel);
    }

    private void addDialogueMessage(String msg) {
        // Every dialogue is appended; only the mention check varies. For a type-0 message, one
        // with no receiver counts as a mention unless this account sent it, and one addressed to
        // this account's openid counts too. For type 12 the current role must be in the receiver
        // list, compared through Role.equals.
        ServerMessageInfoBean model = ServerMessageParser.parse(msg, ServerMessageInfoBean.class);

        //如果是提醒消息
        if (isPrivateMessage(model)) {
            Attachment attachment = model.getMessage().getAttachment();

            Role receiver = attachment.getReceiver();
            Role sender = attachment.getSender();

            if (receiver == null && !sender.getOpenid().equals(UserSession.getInstance()
                    .chatAccount.openid)) {
                addMention(model);
            } else if (receiver != null && receiver.getOpenid().equals(UserSession
                    .getInstance().chatAccount.openid)) {
                addMention(model);
            }
        }

        //如果是多人消息
        else if (isMultiReceiverMessage(model)) {
            List<Role> receivers = model.getMessage().getAttachment().getReceiverList();
            if (receivers != null && receivers.contains(UserSession.getInstance().currentRole)) {
                addMention(model);
            }
        }

        adapter.addData(model);
    }

    private void addMention(ServerMessageInfoBean model) {
        // The badge text caps at 99+: 42 pending mentions show "42", and 100 show "99+".
        mentionStack.add(model);
        mentionLayout.setVisibility(View.VISIBLE);
        mentionCountView.setText(mentionStack.size() > 99 ? "99+" : String.valueOf(mentionStack
                .size()));
    }

    private void removeMention(ServerMessageInfoBean model) {
        // Called when trimAndScroll drops a mentioned row. An emptied stack hides the badge and
        // resets its text to "0"; otherwise the count is redrawn with the same 99+ cap.
        mentionStack.remove(model);
        if (mentionStack.isEmpty()) {
            mentionLayout.setVisibility(View.GONE);
            mentionCountView.setText("0");
        } else {
            mentionCountView.setText(mentionStack.size() > 99 ? "99+" : String.valueOf(mentionStack
                    .size()));
        }
    }

    private void showMentionList() {
        // Opens the list dialog with the pending mentions, then hides the badge and clears the
        // stack.
        MentionListDialog.newInstance(mentionStack).show(getFragmentManager());
        mentionLayout.setVisibility(View.GONE);
        mentionCountView.setText("0");
        mentionStack.clear();
    }

    private boolean isPrivateMessage(ServerMessageInfoBean model) {
        // Type 0 here and type 12 below are the two attachment types checked for mentions, both in
        // addDialogueMessage and in trimAndScroll.
        return model.getMessage().getAttachment().getType() == 0;
    }

    private boolean isMultiReceiverMessage(ServerMessageInfoBean model) {
        return model.getMessage().getAttachment().getType() == 12;
    }

    /**
     * 加载历史数据
     *
     * @param result 聊天记录
     */
    private void loadHistory(JSONArray result) {
        // Replaces the whole list with the initial history. A header row of type -1, holding the
        // first record's formatted timestamp, goes first, and that record's messageId becomes
        // oldestMessageId, so the array is read oldest-first. A null or empty array resets
        // oldestMessageId to 0 and leaves the list as it was.
        try {
            refreshLayout.setRefreshing(false);
            if (result == null || result.length() == 0) {
                oldestMessageId = 0;
                return;
            }

            List<ServerMessageInfoBean> data = new ArrayList<>();
            ServerMessageInfoBean startTimeModel = new ServerMessageInfoBean();

            DataBean start = new DataBean();
            start.setMessageType(-1);
            start.setContent(TimeUtils.formatTime(result.getJSONObject(0).getLong("timestamp")));

            Attachment attachment = new Attachment();
            attachment.setType(-1);
            start.setAttachment(attachment);

            startTimeModel.setMessage(start);
            data.add(startTimeModel);

            for (int i = 0; i < result.length(); i++) {
                JSONObject jsonObject = result.getJSONObject(i);
                if (i == 0) {
                    oldestMessageId = jsonObject.getLong("messageId");
                }

                //检测消息类型;
                switch (jsonObject.getString("event")) {
                    case "dialogue":
                        //加入私聊、群发消息；
                        ServerMessageInfoBean dialog = JsonUtils.fromJson(jsonObject.toString(),
                                ServerMessageInfoBean.class);
                        data.add(dialog);
                        break;
                    case "precisePlan":
                    case "shareOrder":
                        //加入合买、跟单消息;
                        data.add(ChatMessageFactory.createShareOrderMessage(jsonObject));
                        break;
                    case "todayScore":
                        //加入战果信息
                        data.add(ChatMessageFactory.createTodayScoreMessage(jsonObject));
                        break;
                    /**发红包**/
                    case "commonRedPacket":/**普通红包 */
                        data.add(ChatMessageFactory.createRedPacketMessage(jsonObject,
                                "commonRedPacket"));
                        break;
                    case "speciallyRedPacket":/**专员红包 */
                        data.add(ChatMessageFactory.createRedPacketMessage(jsonObject,
                                "speciallyRedPacket"));
                        break;
                    case "flauntRedPacket":/**炫耀红包 */
                        data.add(ChatMessageFactory.createRedPacketMessage(jsonObject,
                                "flauntRedPacket"));
                        break;
                    default:
                        ServerMessageInfoBean model = JsonUtils.fromJson(jsonObject.toString(),
                                ServerMessageInfoBean.class);
                        data.add(model);
                        break;

                }
            }

            adapter.setNewData(data);
        } catch (JSONException ex) {
            // One malformed record aborts the whole load and keeps the previous list, even though
            // the spinner has already been stopped.
            ex.printStackTrace();
        }
    }

    private void uploadImage(String filePath) {
        try {
            // Compresses the image with Luban before uploading, using setMaxSize(1024) and the
            // custom gear. On success a loading dialog appears, and updateUploadPicStatus hides it
            // when the UploadStatusEvent arrives. Compression errors only show a toast.
            Luban.compress(getContext(), new File(filePath))
                    .setMaxSize(1024)
                    .putGear(Luban.CUSTOM_GEAR)
                    .launch(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File file) {
                            showLoading("正在发送图片文件...");
                            UploadClient.getInstance().uploadImage(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            ToastUtils.show("图片压缩失败");
                        }
                    });
        } catch (Exception ex) {
            LogUtil.e("msg:-->compress file onError-->" + ex.getMessage());
            ToastUtils.show("图片文件获取失败");
        }
    }

    private void uploadVoice(final String filePath, final String fileName) {
        // Runs the upload on a new thread. The server's "data" object is serialized into a voice
        // message for this room and the current role and sent through the chat client. Upload
        // failures are only logged, so the user sees no error.
        new Thread() {
            @Override
            public void run() {
                File file = new File(filePath);
                // The endpoint is the API base plus /upload/voice, and the file is sent as
                // audio/amr-wb.
                String uploadUrl = AppConfig.getInstance().getApiBase() + "/upload/voice";

                UploadClient.getInstance().uploadFile(uploadUrl, fileName, file, "audio/amr-wb",
                        new UploadClient.UploadCallback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                LogUtil.d(e.getMessage());
                            }

                            @Override
                            public void onResponse(Request request, String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    JSONObject data = object.getJSONObject("data");

                                    ClientMessageInfoBean clientMessageInfoBean = ChatMessageFactory
                                            .createVoiceMessage(data.toString(),
                                                    roomId,
                                                    UserSession.getInstance().currentRole);
                                    ChatRoomManager.getInstance().getClient().send(JsonUtils
                                            .toJson(clientMessageInfoBean));

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            }
        }.start();
    }

    /**
     * 删除服务端标记的消息
     */
    private void removeMessages(JSONObject jsonObject) {
        try {
            // Expects message.messageIds to be "ALL" or a comma-separated id list. "ALL" clears
            // the list and shows a toast. For ids such as "12,15" each row is looked up again
            // before its removal, so earlier removals that shift the list are accounted for. A
            // non-numeric id throws NumberFormatException, which this JSONException handler does
            // not catch, so the dispatcher's catch handles it.
            JSONObject message = jsonObject.getJSONObject("message");
            List<ServerMessageInfoBean> data = adapter.getData();

            if (message.has("messageIds")) {
                String ids = message.getString("messageIds");
                if (ids.equals("ALL")) {
                    adapter.setNewData(null);
                    ToastUtils.show("管理员清空了历史消息");
                } else {
                    String[] array = ids.split(",");
                    for (String s : array) {
                        ServerMessageInfoBean model = findMessage(s, data);
                        // 本地已不存在的消息直接跳过
                        if (model != null) {
                            adapter.remove(data.indexOf(model));
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ServerMessageInfoBean findMessage(String messageId, List<ServerMessageInfoBean> data) {
        // Linear scan comparing each row's id with the parsed string; returns the first match, or
        // null when no row matches.
        for (ServerMessageInfoBean model : data) {
            if (model.getMessageId() == Long.valueOf(messageId)) {
                return model;
            }
        }
        return null;
    }

    private void addTodayScoreMessage(JSONObject jsonObject) {
        // Builds a todayScore row of attachment type 5 with an optional sender and record. Without
        // a "message" key nothing is added, but composeChatRoomBridgeEvent still runs
        // trimAndScroll afterwards.
        if (jsonObject.has("message")) {
            try {
                JSONObject message = jsonObject.getJSONObject("message");
                long timestamp = jsonObject.getLong("timestamp");
                long messageId = jsonObject.getLong("messageId");

                ServerMessageInfoBean model = new ServerMessageInfoBean();
                model.setEvent("todayScore");
                model.setMessageId(messageId);
                model.setTimestamp(timestamp);

                DataBean data = new DataBean();
                Attachment attachment = new Attachment();
                attachment.setType(5);
                data.setAttachment(attachment);

                if (message.has("sender")) {
                    Role role = JsonUtils.fromJson(message.getJSONObject("sender").toString(),
                            Role.class);
                    attachment.setSender(role);
                }
                if (message.has("record")) {
                    TodayScoreRecord record = JsonUtils.fromJson(message.getString("record"),
                            TodayScoreRecord.class);
                    attachment.setRecord(record);
                }
                model.setMessage(data);

                adapter.addData(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addOrderMessage(JSONObject jsonObject, boolean showTips) {
        // Builds a share or plan row whose attachment type comes from message.type, with an
        // optional sender and order. Any exception is logged and drops the row, including the case
        // where showTips is set and the payload has no order.
        if (!jsonObject.has("message")) {
            return;
        }

        try {
            JSONObject message = jsonObject.getJSONObject("message");

            long timestamp = jsonObject.getLong("timestamp");
            long messageId = jsonObject.getLong("messageId");

            ServerMessageInfoBean model = new ServerMessageInfoBean();
            model.setEvent(jsonObject.getString("event"));
            model.setMessageId(messageId);
            model.setTimestamp(timestamp);

            DataBean data = new DataBean();
            model.setMessage(data);

            Role sender = null;
            Attachment attachment = new Attachment();
            attachment.setType(message.getInt("type"));
            data.setAttachment(attachment);

            if (message.has("sender")) {
                sender = JsonUtils.fromJson(message.getJSONObject("sender").toString(), Role
                        .class);
                attachment.setSender(sender);
            }

            if (message.has("order")) {
                ChatOrderModel orderModel = JsonUtils.fromJson(message.getJSONObject("order")
                        .toString(), ChatOrderModel.class);
                attachment.setOrder(orderModel);
            }

            // With showTips the order is parsed again for a bottom card. The card label comes from
            // the sender: a null sender gives "佚名", and sender type 2 gets the "计划员:" prefix.
            if (showTips) {
                ChatOrderModel chatOrder = JsonUtils.fromJson(message.getJSONObject("order")
                        .toString(), ChatOrderModel.class);

                //显示订单公告浮动
                OrderCardHelper.getInstance().show(bottomSnackbarRoot, this,
                        chatOrder, sender == null ? "佚名" :
                                sender.getType() == 2 ? "计划员:" + sender.getNickname() : sender.getNickname());
            }

            // Type 10 rows shown with tips play the plan sound. The key_allow_plan_alert
            // preference, which defaults to true, is passed to play.
            if (showTips && attachment.getType() == 10) {
                soundPlayer.play(AppConfig.getInstance().getCacheDir(), R.raw.plan, PrefUtils
                        .getBoolean("key_allow_plan_alert", true));
            }

            model.setMessage(data);
            adapter.addData(model);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("msg:--->" + ex.getMessage());
        }
    }

    private void addLocalMessage(String msg, int type) {
        // Adds a row built on the client with only content and a type. It has no sender, so
        // trimAndScroll never treats it as sent by this account.
        ServerMessageInfoBean model = new ServerMessageInfoBean();
        DataBean data = new DataBean();
        data.setContent(msg);

        Attachment attachment = new Attachment();
        attachment.setType(type);

        data.setAttachment(attachment);
        model.setMessage(data);

        adapter.addData(model);
    }

    /**
     * 用户进入房间
     */
    private void onUserEnter(String jsonString) {
        // Reads a top-level payload: openid, nickname, chatRoomId and the online count. chatRoomId
        // is stored in UserSession and read later by PacketCallback. An empty openid, this
        // account's own openid or an unfollowed user gets the plain tip; a followed user gets the
        // followed tip. Counts above 999 show "999+", so 1200 shows "999+".
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String openid = jsonObject.getString("openid");
            String nickname = jsonObject.getString("nickname");

            //更新聊天室ID
            UserSession.getInstance().chatRoomId = jsonObject.getString("chatRoomId");

            if (TextUtils.isEmpty(openid) || openid.equals(UserSession.getInstance()
                    .chatAccount.openid) || !UserSession.getInstance().isFollowing(openid)) {
                //非关注列表显示
                showTopTips(String.format("%s 进入了房间", nickname), -1);
            } else {
                //关注列表显示
                showTopTips(String.format("您关注的 %s 进入了房间", nickname), -1);
            }

            int onlineCount = jsonObject.getInt("currentOnlineNumbers");
            onlineCountView.setText(onlineCount > 999 ? "999+" : String.valueOf(onlineCount));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 用户离开房间
     */
    private void onUserLeave(JSONObject object) {
        // Same flow as onUserEnter, but it reads a nested "message" object, leaves chatRoomId
        // alone and catches any Exception rather than only JSONException.
        try {
            JSONObject jsonObject = object.getJSONObject("message");
            String nickname = jsonObject.getString("nickname");
            String openid = jsonObject.getString("openid");

            if (TextUtils.isEmpty(openid) || openid.equals(UserSession.getInstance()
                    .chatAccount.openid) || !UserSession.getInstance().isFollowing(openid)) {
                //非关注列表显示
                showTopTips(String.format("%s离开了房间", nickname), -1);
            } else {
                //关注列表显示
                showTopTips(String.format("您关注的 %s 离开了房间", nickname), -1);
            }

            int onlineCount = jsonObject.getInt("currentOnlineNumbers");
            onlineCountView.setText(onlineCount > 999 ? "999+" : String.valueOf(onlineCount));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addCommonMessage(final JSONObject jsonObject, final String event) {
        // Handles all three red packet events; the raw event name is passed on to
        // ChatMessageFactory.
        ServerMessageInfoBean model = ChatMessageFactory.createRedPacketMessage(jsonObject, event);
        adapter.addData(model);
    }

    /**
     * Row click callbacks. Each one receives an adapter position and reads that row from
     * adapter.getData(), so the position must match the current list.
     */
    private ChatRoomAdapter2.InputAdapterListener adapterListener = new ChatRoomAdapter2.InputAdapterListener() {
        // Holds the fragment weakly as the BaseView for OrderDetailDialog; it is reassigned on
        // every order click.
        private WeakReference<BaseView> viewRef;

        @Override
        public void onImageClick(View view, int pos) {
            // Rows without an image do nothing. For an image, the tapped view's packed
            // ViewPosition and size go to FullImageActivity along with the large image URL, and
            // overridePendingTransition(0, 0) turns off the default activity animation.
            ImageBean imageModel = adapter.getData().get(pos).getMessage().getAttachment()
                    .getImage();
            if (imageModel != null) {
                ViewPosition state = ViewPosition.from(view);

                Intent intent = new Intent(getActivity(), FullImageActivity.class);
                intent.putExtra("pos", state.pack());
                intent.putExtra("height", view.getHeight());
                intent.putExtra("width", view.getWidth());
                intent.putExtra("imageUrl", imageModel.getBigUrl());
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onOrderClick(int pos) {
            // A sender of type 2 marks the dialog as coming from a planner. A null sender is shown
            // as "佚名".
            ChatOrderModel orderModel = adapter.getData().get(pos).getMessage().getAttachment()
                    .getOrder();
            Role sender = adapter.getData().get(pos).getMessage().getAttachment().getSender();
            String nickname = sender == null ? "佚名" : sender.getNickname();

            viewRef = new WeakReference<>(ChatRoomFragment.this);
            OrderDetailDialog dialog = new OrderDetailDialog(ChatRoomFragment.this.context,
                    viewRef.get(), orderModel, nickname);
            dialog.setPlanner(sender != null && sender.getType() == 2);
            DialogManager.getInstance().show(dialog);
        }

        @Override
        public void onAvatarClick(int pos) {
            // Guards against an empty list before reading the row; a row without a sender opens
            // nothing.
            if (adapter.getData().size() > 0) {
                Role account = adapter.getData().get(pos).getMessage().getAttachment()
                        .getSender();
                if (account != null) {
                    PersonProfileModel data = new PersonProfileModel();
                    data.member = account;

                    new PersonProfileDialog.Builder(getContext(),
                            data, false, ChatRoomFragment.this, null, null).build().show();
                }
            }
        }

        @Override
        public void onRedPacketClick(Attachment attachment) {
            // Requires a logged-in user, a room that has not refused or removed them, and a
            // non-null sender. The packet id is stored in UserSession.packetId before the status
            // request, and the grab dialog also receives it.
            if (!UserProvider.getInstance().isLoggedIn()) {
                ToastUtils.show("请先登录");
                return;
            }

            if (!roomAllowed) {
                ToastUtils.show("您已被管理员踢出该房间!");
                return;
            }

            final Role sender = attachment.getSender();
            if (sender != null) {
                UserSession.getInstance().packetId = attachment.getRedPacket().getRid();
                showLoading("正在获取红包");
                ApiClient.getInstance().getRedPacketStatus(UserSession.getInstance().packetId)
                        .compose(ApiSchedulers.applySchedulers())
                        .compose(bindToLifecycle())
                        .subscribe(new ApiCallback<RedPacketResultModel>() {
                            @Override
                            protected void onSuccess(long systemTime, RedPacketResultModel result) {
                                hideLoading();
                                // received and expired show the amount dialog and set the
                                // GrapFirst preference to false. unreceived opens the grab dialog,
                                // and finished shows the missed-packet text with -2 as the amount.
                                // Any other status only hides the loading.
                                if ("received".equals(result.status)) {
                                    PrefUtils.putBoolean("GrapFirst", false);
                                    RedPacketDialog.newInstance(sender, "已自动添加到您的账户", result
                                            .luckyMoney, false).setDimAmount(0.5f).setOutCancel(false)
                                            .show(getFragmentManager());
                                } else if ("unreceived".equals(result.status)) {
                                    RedPacketGrabDialog.newInstance(ChatRoomFragment.this, sender,
                                            UserSession.getInstance().packetId, getFragmentManager())
                                            .setDimAmount(0.5f).setOutCancel(false).show(getFragmentManager());
                                } else if ("expired".equals(result.status)) {
                                    PrefUtils.putBoolean("GrapFirst", false);
                                    RedPacketDialog.newInstance(sender, "该红包已超过24小时\n如已领取，则自动添加到账户", result.luckyMoney, false)
                                            .setDimAmount(0.5f).setOutCancel(false).show(getFragmentManager());
                                } else if ("finished".equals(result.status)) {
                                    RedPacketDialog.newInstance(sender, "您与红包擦肩而过", -2, false).setDimAmount(0.5f)
                                            .setOutCancel(false).show(getFragmentManager());
                                }
                            }

                            @Override
                            protected void onFailure(int errCode, String errMsg) {
                                // Request errors hide the loading and show the server's message as
                                // a toast.
                                super.onFailure(errCode, errMsg);
                                hideLoading();
                                ToastUtils.show(errMsg);
                            }
                        });
            }
        }

        @Override
        public void onAtClick(int pos) {
            // Replaces the whole input with a single mention of the row's sender. Rows sent by the
            // current role, compared by openid, are ignored.
            Role receiver = adapter.getData().get(pos).getMessage().getAttachment().getSender();
            if (receiver != null && !UserSession.getInstance().currentRole.getOpenid().equals(receiver.getOpenid())) {
                inputLayout.setInputText("");
                inputLayout.addSpan("@" + receiver.getNickname() + " ", receiver);
            }
        }

        @Override
        public void onTransferClick(int position) {
            // Stores the sender and a TransferMessageModel in UserSession for the operation dialog
            // and for onShare. The model holds the row's own Attachment object, so setReceiver
            // also sets the receiver on the attachment shown in the list. The dialog opens only
            // when there is a current role, and any exception is printed.
            try {
                ServerMessageInfoBean messageModel = adapter.getData().get(position);
                Attachment attachment = messageModel.getMessage().getAttachment();
                if (attachment != null) {
                    Role role = attachment.getSender();
                    if (role != null) {
                        UserSession.getInstance().selectedSender = role;
                        TransferMessageModel transferMessageModel = new TransferMessageModel();
                        transferMessageModel.attachment = attachment;
                        transferMessageModel.attachment.setReceiver(role);
                        transferMessageModel.content = messageModel.getMessage().getContent();
                        UserSession.getInstance().transferModel = transferMessageModel;
                        if (UserSession.getInstance().currentRole != null) {
                            new ChatOperationDialog.ChatOperationHelper(getContext(),
                                    role, messageModel.getMessageId(), ChatRoomFragment.this,
                                    ChatRoomFragment.this)
                                    .getDialog()
                                    .show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener shared by the common and specialist packet items.
     */
    private PacketCallback packetCallback = new PacketCallback();

    private final class PacketCallback implements PacketMoreItem.Listener {

        @Override
        public void onPacketClick(PacketMoreItem item) {
            // Muted users can open the dialog, but with sending disabled. The room id comes from
            // UserSession.chatRoomId, which onUserEnter sets.
            boolean notMuted = !UserSession.getInstance().isMuted;
            SendRedPacketDialog.newInstance(ChatRoomFragment.this, item.title, item.type, item
                    .event, UserSession.getInstance().chatRoomId, "")
                    .setSendEnabled(notMuted)
                    .setDimAmount(0.5f)
                    .setOutCancel(false)
                    .show(getFragmentManager());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUploadPicStatus(UploadStatusEvent event) {
        // Ends the loading started in uploadImage; only a failure shows a toast.
        if (event.success) {
            hideLoading();
        } else {
            hideLoading();
            ToastUtils.show("文件上传失败");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void composeChatRoomBridgeEvent(RoomEvent event) {
        // Entry point for all room traffic, on the main thread. An event is dropped when it is
        // null, has no type, arrives while this page is not visible to the user, or names another
        // room. An event with an empty roomId reaches every visible room fragment.
        if (event == null ||
                TextUtils.isEmpty(event.type) ||
                !getUserVisibleHint() ||
                (!TextUtils.isEmpty(event.roomId) && !event.roomId.equals(roomId))) {
            return;
        }

        try {
            final ChatAccountModel account = UserSession.getInstance().chatAccount;
            int localType = -1;
            // First maps the type string to a local number, then switches on that number. Unknown
            // types stay -1 and fall to the default case, which does nothing. Event data is cast
            // per case: a JSONObject for cases 2, 3, 11 and 12 and a String or List elsewhere. A
            // mismatch throws and is caught at the end.
            switch (event.type) {
                case "init":                         //初始化数据
                    localType = 0;
                    break;
                case "initRoom":                     //初始化聊天室
                    localType = 1;
                    break;
                case "systemNotify":                 //系统消息
                    localType = 2;
                    break;
                case "joinRoomNotallowedNotify":     //拒绝进入房间
                    localType = 3;
                    break;
                case "dialogue":                     //私聊及群发消息
                    localType = 4;
                    break;
                case "deleteMessage":                //删除消息
                    localType = 5;
                    break;
                case "todayScore":
                    localType = 6;
                    break;
                case "speciallyRedPacket"://专员红包
                    localType = 7;
                    break;
                case "flauntRedPacket"://炫耀红包
                    localType = 8;
                    break;
                case "commonRedPacket"://普通红包
                    localType = 9;
                    break;
                case "joinRoomNotify":
                    localType = 10;
                    break;
                case "memberShutup":
                    localType = 11;
                    break;
                case "memberReleaseShutup":
                    localType = 12;
                    break;
                case "leaveRoomNotify":
                    localType = 13;
                    break;
                case "roomShutup":
                    localType = 14;
                    break;
                case "roomReleaseShutup":
                    localType = 15;
                    break;
                case "shareOrder":
                    localType = 16;
                    break;
                case "precisePlan":
                    localType = 17;
                    break;
                case "exceptionNotify":
                    localType = 18;
                    break;
                case "getRedPacketNotify":
                    localType = 19;
                    break;
                case "getChatRecordsSuc":
                    localType = 20;
                    break;
                case "getChatRecordsFail":
                    localType = 21;
                    break;
                case "deleteAllMsg":
                    localType = 22;
                    break;
                case "transferMessage":
                    localType = 23;
                    break;
                case "roomDeleteNotify":
                    localType = 24;
                    break;
                case "removeFromRoomNotify":
                    localType = 25;
                    break;
                case "releaseFromRoomNotify":
                    localType = 26;
                    break;
            }

            // Cases that append a row leave this true so trimAndScroll caps the list and scrolls
            // it. Cases that change nothing at the tail turn it off.
            boolean needScroll = true;
            switch (localType) {
                // Init: rejoins the room, drops pending mentions and refreshes the login and
                // service buttons from the current account and login state. A null account counts
                // as type 0.
                case 0:
                    if (getUserVisibleHint() && !TextUtils.isEmpty(roomId)) {
                        //加入房间
                        UserSession.getInstance().enterRoom(roomId);
                    }
                    mentionStack.clear();

                    loginButton.setVisibility(UserProvider.getInstance().isLoggedIn() || !AppUpdateConfig.getInstance().hasBaiduUpdate() ? View.GONE :
                            View.VISIBLE);
                    int type = account == null ? 0 : account.type;

                    boolean service = (type > 0);
                    chatServiceButton.setVisibility(service || !AppUpdateConfig.getInstance().hasBaiduUpdate() ? View.GONE : View.VISIBLE);

                    needScroll = false;
                    break;
                // initRoom: rebuilds the base actions before appending the authority ones, enables
                // pull-to-refresh and loads the history, which arrives as a JSON array string.
                // Logged-in accounts with a type above 0 get setExpanded(true, Integer.MAX_VALUE),
                // and everyone else gets 100.
                case 1:
                    initMoreActions();
                    refreshLayout.setEnabled(true);
                    refreshMoreActions();
                    JSONArray history = new JSONArray((String) event.data);
                    loadHistory(history);

                    //重置最小显示
                    if (account != null && account.type > 0 && UserProvider.getInstance()
                            .isLoggedIn()) {
                        inputLayout.setExpanded(true, Integer.MAX_VALUE);
                    } else {
                        inputLayout.setExpanded(true, 100);
                    }

                    break;
                case 2:
                    addTextMessage((JSONObject) event.data, false);
                    break;
                // Refused entry: stops the spinner, shows the notice both as a row and as a top
                // tip, blocks red packets, and removes the common packet action and the online
                // info bar.
                case 3:
                    refreshLayout.setRefreshing(false);

                    addTextMessage((JSONObject) event.data, true);

                    roomAllowed = false;
                    moreItems.remove(commonPacketItem);

                    onlineInfoLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    addDialogueMessage((String) event.data);
                    break;
                case 5:
                    //删除消息
                    JSONObject messages = new JSONObject((String) event.data);
                    removeMessages(messages);
                    needScroll = false;
                    break;
                case 6:
                    addTodayScoreMessage(new JSONObject((String) event.data));
                    break;
                // All three red packet events share one builder, which receives the raw event
                // type.
                case 7:
                case 8:
                case 9:
                    addCommonMessage(new JSONObject((String) event.data), event.type);
                    break;
                case 10:
                    onUserEnter((String) event.data);
                    needScroll = false;
                    break;
                case 11:
                case 12:
                    addTextMessage((JSONObject) event.data, false);
                    break;
                case 13:
                    onUserLeave(new JSONObject((String) event.data));
                    needScroll = false;
                    break;
                case 14:
                    // Room mute and its release become local rows of type 113 and 114 carrying the
                    // event's string.
                    addLocalMessage((String) event.data, 113);
                    break;
                case 15:
                    addLocalMessage((String) event.data, 114);
                    break;
                case 16:
                case 17:
                    addOrderMessage(new JSONObject((String) event.data), true);
                    break;
                case 18:
                    showTopTips((String) event.data, 1000);
                    needScroll = false;
                    break;
                // Claim notices arrive either as a list of RedPackageModel, giving one row per
                // claim, or as one JSON string. Each row names the receiver, then the sender, with
                // type 115.
                case 19:
                    if (event.data instanceof List) {
                        List<RedPackageModel> claims = (List<RedPackageModel>) event.data;
                        for (int i = 0; i < claims.size(); i++) {
                            addLocalMessage(claims.get(i).receiverNickname + "领取了" + claims.get(i)
                                    .senderNickname + "的", 115);
                        }
                    } else if (event.data instanceof String) {
                        JSONObject data = new JSONObject((String) event.data);
                        addLocalMessage(data.getString("receiverNickname") + "领取了" + data
                                .getString("senderNickname") + "的", 115);
                    }
                    break;
                case 20:
                    // Older page of history: stops the spinner and prepends the page with a time
                    // header. An empty page becomes just an "all history loaded" header and
                    // disables further pulls; otherwise oldestMessageId moves to the page's first
                    // record. The list then scrolls to the top, not the bottom.
                    refreshLayout.setRefreshing(false);
                    List<ServerMessageInfoBean> records = (List<ServerMessageInfoBean>) event
                            .data;
                    ServerMessageInfoBean timeModel = new ServerMessageInfoBean();
                    DataBean timeMessage = new DataBean();
                    timeMessage.setMessageType(-1);

                    if (records == null || records.isEmpty()) {
                        records = new ArrayList<>();
                        timeMessage.setContent("已加载所有历史消息");
                        refreshLayout.setEnabled(false);
                    } else {
                        oldestMessageId = records.get(0).getMessageId();
                        timeMessage.setContent(TimeUtils.formatTime(records.get(0)
                                .getTimestamp()));
                    }

                    Attachment attachment = new Attachment();
                    attachment.setType(-1);
                    timeMessage.setAttachment(attachment);
                    timeModel.setMessage(timeMessage);

                    records.add(0, timeModel);

                    adapter.addData(0, records);
                    messageList.smoothScrollToPosition(0);
                    needScroll = false;
                    break;
                case 21:
                    refreshLayout.setRefreshing(false);
                    needScroll = false;
                    break;
                case 22:
                    // Asks the server to delete all messages, using the same "ALL" marker that
                    // removeMessages treats as clear-all; the local list is not touched here.
                    Map<String, String> params = new HashMap<>();
                    params.put("roomId", roomId);
                    params.put("messageIds", "ALL");
                    UserSession.getInstance().sendMap(params, "deleteMessage");
                    needScroll = false;
                    break;
                case 23:
                    // A transferred message is parsed from JSON and appended as is, without the
                    // mention check that dialogues get.
                    ServerMessageInfoBean messageInfoBean = JsonUtils.fromJson(((String) event.data),
                            ServerMessageInfoBean.class);
                    adapter.addData(messageInfoBean);
                    break;
                case 24:
                    //房间已解散
                    showDisbandDialog();
                    needScroll = false;
                    break;
                case 25:
                    //被移出房间
                    onlineInfoLayout.setVisibility(View.GONE);
                    roomAllowed = false;
                    moreItems.remove(commonPacketItem);
                    needScroll = false;
                    break;
                case 26:
                    //可以重新进入房间
                    if (onlineInfoLayout.getVisibility() == View.GONE) {
                        onlineInfoLayout.setVisibility(View.VISIBLE);
                    }
                    roomAllowed = true;
                    if (!moreItems.contains(commonPacketItem)) {
                        moreItems.add(2, commonPacketItem);
                    }

                    UserSession.getInstance().enterRoom(event.roomId);
                    needScroll = false;
                    break;
                default:
                    needScroll = false;
                    break;
            }

            // Runs after every appending case, including appends that did not change the size.
            if (needScroll) {
                //检测列表长度，如果超过100条，移除队列头部的消息
                trimAndScroll();
            }
        } catch (Exception e) {
            LogUtil.e("ChatRoomMsg-->msg:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void showDisbandDialog() {
        // A non-cancellable dialog whose only button finishes the host activity.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("温馨提示")
                .setMessage("该房间已被管理员解散，点击离开该房间!")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        context.finish();
                    }
                })
                .create()
                .show();
    }

    private void trimAndScroll() {
        // Checks whether the list sits at the bottom before any row is removed, so trimming does
        // not affect the decision.
        boolean isBottom = !messageList.canScrollVertically(1);
        List<ServerMessageInfoBean> messages = adapter.getData();
        if (!messages.isEmpty()) {
            // Only one head row is dropped per call, so a list that jumped from 100 to 103 rows
            // keeps 102. The row is removed from the adapter's own list, which is why
            // notifyItemRemoved(0) has to follow.
            if (messages.size() > MAX_MESSAGE_COUNT) {
                ServerMessageInfoBean model = messages.remove(0);
                Attachment attachment = model.getMessage().getAttachment();
                // A dropped row that mentioned this user is also taken out of mentionStack. For
                // type 0 only rows addressed to this account's openid count; for type 12 the
                // current role must be a receiver.
                if (attachment.getType() == 0) {
                    if (attachment.getReceiver() != null && UserSession.getInstance().chatAccount
                            .openid.equals(attachment.getReceiver().getOpenid())) {
                        removeMention(model);
                    }
                } else if (attachment.getType() == 12) {
                    List<Role> receivers = attachment.getReceiverList();
                    if (receivers != null && receivers.contains(UserSession.getInstance().currentRole)) {
                        removeMention(model);
                    }
                }

                adapter.notifyItemRemoved(0);
            }

            LogUtil.d("msg:------------------>size--->" + messages.size());

            // The newest row counts as sent by this account when its sender's openid matches the
            // chat account's; rows without an attachment or sender do not.
            ServerMessageInfoBean lastMessage = messages.get(messages.size() - 1);
            Attachment attachment = lastMessage.getMessage().getAttachment();
            boolean sentBySelf = false;
            if (attachment != null) {
                Role sender = attachment.getSender();
                if (sender != null) {
                    sentBySelf = sender.getOpenid().equals(UserSession.getInstance()
                            .chatAccount.openid);
                }
            }

            // Scrolls to the newest row when the user was at the bottom or sent it, unless
            // auto-scroll is off and the row is someone else's. Example: at the bottom with
            // auto-scroll off, another user's row does not scroll but the user's own row does.
            if (isBottom || sentBySelf) {
                if (autoScrollDisabled && !sentBySelf) {
                    return;
                }
                messageList.scrollToPosition(messages.size() - 1);
            }
        }
    }

    private void showTopTips(String tips, int duration) {
        // Inflates the tip layout into the top snackbar root and shows it with the duration given
        // by the caller.
        View snackBarLayout = EasySnackBar.convertToContentView(topSnackbarRoot, R.layout.layout_chat_top_tips);
        TextView tipTv = snackBarLayout.findViewById(R.id.tvTips);
        tipTv.setText(tips);
        EasySnackBar.make(topSnackbarRoot, snackBarLayout, duration, true).show();
    }

    @Subscribe
    public void hideInputEvent(InputEvent event) {
        if ("hideInput".equals(event.action) && inputLayout != null) {
            inputLayout.hidePanel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkStateEvent event) {
        // Hall mode skips connection tips. The connecting and disconnected states pass -2 as the
        // duration and the connected state -1; unknown states show nothing.
        if (inHall) {
            return;
        }

        switch (event.state) {
            case -1:
                showTopTips("连接已断开", -2);
                break;
            case 0:
                showTopTips("正在初始化连接", -2);
                break;
            case 1:
                showTopTips("正在连接到聊天室", -2);
                break;
            case 2:
                showTopTips("已连接到聊天室", -1);
                break;
            case 3:
                showTopTips("连接已断开，正在尝试重连", -2);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomResetEvent event) {
        // Clears the list for any reset event with a non-empty roomId, without comparing it with
        // this fragment's room.
        if (!TextUtils.isEmpty(event.roomId) && adapter != null) {
            showTopTips("正在连接", -2);
            adapter.setNewData(null);
        }
    }

    @Subscribe
    public void refreshBetEvent(LotteryEvent<LotteryModel> event) {
        // Takes the new lottery only while the host is BuyHallActivity in hall mode. No thread
        // mode is set, so this runs on the posting thread.
        if (getActivity() instanceof BuyHallActivity && ((BuyHallActivity) getActivity())
                .isInHallMode()) {
            LogUtil.i("inHall");
            this.lottery = event.data;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the login button after any activity returns, which covers coming back from
        // login. A successful bet result replaces initMessage and lottery and publishes the new
        // lottery id.
        super.onActivityResult(requestCode, resultCode, data);
        if (loginButton != null) {
            loginButton.setVisibility(UserProvider.getInstance().isLoggedIn() || !AppUpdateConfig.getInstance().hasBaiduUpdate() ? View.GONE :
                    View.VISIBLE);
        }
        if (requestCode == REQUEST_BET && resultCode == Activity.RESULT_OK) {
            initMessage = (ServerInitMessage) data.getSerializableExtra("ServerInitMessage");
            lottery = data.getParcelableExtra("data");
            LotteryHolder.instance().lotteryId = lottery.lotteryId;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void refreshData(LotteryChangedEvent event) {
        lottery = event.getLottery();
    }

    @Override
    public void onShowProfile(Role member, String roomId, String openid) {
        // Opens the same profile dialog as an avatar tap, built from the given member.
        PersonProfileModel data = new PersonProfileModel();
        data.member = member;

        new PersonProfileDialog.Builder(getContext(),
                data, false, this, null, null).build().show();
    }

    @Override
    public void onShare(ServerInitMessage initMessage, int hostCode) {
        // Accounts of type 0 or below cannot share into a room with chat disabled. The order comes
        // from the transfer model stored by onTransferClick, and when that attachment has no order
        // nothing happens. Both success and failure end the loading.
        if (UserSession.getInstance().chatAccount.type <= 0 && !initMessage.isEnableChat()) {
            ToastUtils.show("聊天室禁言中");
            return;
        }

        String roomId = initMessage.getRoomId();
        String openid = UserSession.getInstance().chatAccount.openid;
        ChatOrderModel order = UserSession.getInstance().transferModel.attachment.getOrder();
        if (order != null) {
            showLoading("分享中...");
            ApiClient.getInstance().shareOrder(roomId, openid, String.valueOf(order.orderId), order.subId, order.type)
                    .compose(ApiSchedulers.applySchedulers())
                    .compose(bindToLifecycle())
                    .subscribe(new ApiCallback<Object>() {
                        @Override
                        protected void onSuccess(long systemTime, Object result) {
                            hideLoading();
                            ToastUtils.show("分享成功！");
                        }

                        @Override
                        protected void onFailure(int errCode, String errMsg) {
                            super.onFailure(errCode, errMsg);
                            hideLoading();
                            ToastUtils.show(errMsg);
                        }
                    });
        }
    }

    @Override
    public void onInputVisibility(boolean visible) {
        // Passes the visibility change to InputHelper together with this fragment.
        InputHelper.setInputVisible(this, visible);
    }
}
