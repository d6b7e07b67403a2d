/*
 * The tapped entry's title text alone picks the action, so constructor titles must match the cases
 * exactly; any other title does nothing. The identity and release actions fetch from ApiClient,
 * take the answer on the main thread, and show an AlertDialog whose choice updates UserSession.
 * The callbacks are bound to the activity, so an answer that arrives after it has finished is
 * dropped.
 */
package com.ixnetro.lot.action;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;
import com.ixnetro.base.model.ChatAccountModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.component.ui.activity.ChatMultiListActivity;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "关注列表" and "好友列表" open those lists; "切换身份" lets staff speak as themselves or as a
 * planner; "禁言列表" and "黑名单" list the room's muted and barred members, a tap releases one.
 */
public class ActionMoreItem extends MoreItem {

    public ActionMoreItem(Activity activity, String title, int icon) {
        super(activity, title, icon);
    }

    @Override
    public void onClick(InputListener listener) {
        switch (title) {
            case "关注列表":
            case "好友列表":
                // Both titles open the same screen; only the flag extra tells it which list to
                // show.
                activity.startActivity(new Intent(activity, ChatMultiListActivity.class).putExtra("flag", "关注列表".equals(title) ? "follow_list" : "friend_list"));
                break;
            case "切换身份":
                switchIdentity();
                break;
            case "禁言列表":
                releaseMember("muted", "memberReleaseShutup", "已解除禁言：");
                break;
            case "黑名单":
                releaseMember("black", "releaseFromRoom", "已移出黑名单：");
                break;
            default:
                break;
        }
    }

    private void switchIdentity() {
        // A code-0 answer goes to onSuccess; a server error or a network failure reaches onError
        // below.
        ApiClient.getInstance().getRelations("manager").compose(ApiSchedulers.applySchedulers()).subscribe(new ApiCallback<List<ChatAccountModel>>(activity) {
            @Override
            protected void onSuccess(long systemTime, List<ChatAccountModel> planners) {
                // The fetched planners also replace the session's accountList.
                UserSession.getInstance().accountList = planners;
                // The user's own account is always first, so choice 0 switches back to themselves
                // and choice i+1 to planner i. It is wrapped in an ArrayList because the singleton
                // list cannot be added to.
                List<ChatAccountModel> identities = new ArrayList<>(Collections.singletonList(UserSession.getInstance().chatAccount));
                identities.addAll(planners);
                String[] names = new String[identities.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = identities.get(i).nickname;
                }
                new AlertDialog.Builder(activity).setTitle(title).setItems(names, (dialog, which) -> {
                    // The choice is stored only as the session's currentRole, a new Role that
                    // wraps the chosen account.
                    UserSession.getInstance().currentRole = new Role(identities.get(which));
                    ToastUtils.show("已切换为 " + names[which]);
                }).show();
            }

            @Override
            protected void onError(int code, String msg) {
                // Server messages and network error messages are both shown as they come.
                ToastUtils.show(msg);
            }
        });
    }

    /**
     * list chooses which members the server returns, event names the message sent to release one,
     * and done starts the toast. For the mute list, tapping member X sends memberReleaseShutup and
     * toasts "已解除禁言：X".
     */
    private void releaseMember(String list, String event, String done) {
        // The room id is read once, and that same id goes into the release message, even if the
        // session's room changes before the tap.
        String roomId = UserSession.getInstance().roomId;
        ApiClient.getInstance().getRoomMembers(roomId, list).compose(ApiSchedulers.applySchedulers()).subscribe(new ApiCallback<List<Role>>(activity) {
            @Override
            protected void onSuccess(long systemTime, List<Role> members) {
                // An empty list shows a toast such as "黑名单为空" instead of an empty dialog.
                if (members.isEmpty()) {
                    ToastUtils.show(title + "为空");
                    return;
                }
                String[] names = new String[members.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = members.get(i).getNickname();
                }
                new AlertDialog.Builder(activity).setTitle(title).setItems(names, (dialog, which) -> {
                    // The message carries the room and the tapped member's openid.
                    Map<String, String> data = new HashMap<>();
                    data.put("roomId", roomId);
                    data.put("openid", members.get(which).getOpenid());
                    UserSession.getInstance().sendMap(data, event);
                    // The toast appears as soon as the message is sent, without waiting for any
                    // reply.
                    ToastUtils.show(done + names[which]);
                }).show();
            }

            @Override
            protected void onError(int code, String msg) {
                ToastUtils.show(msg);
            }
        });
    }
}
