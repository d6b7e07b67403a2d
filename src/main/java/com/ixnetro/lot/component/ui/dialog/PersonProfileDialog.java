/*
 * Builds the profile dialog for one chat member and wires its actions. build uses UserSession to
 * decide whether the member is the user (same openid as the chat account); if so, the follow,
 * friend, chat and admin buttons are hidden. Follow, unfollow and friend go through the HTTP API
 * with the host's loading dialog and lifecycle binding. Mute and bar are sent through
 * UserSession.sendMap as named events carrying the room id and the member's openid.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.model.PersonProfileModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * A member's profile: follow or unfollow him, add him as a friend, chat with him in private (not
 * shown when already in a private chat, or for oneself); with the room rights, mute him (bit 1) or
 * bar him from the room (bit 4).
 */
public class PersonProfileDialog {

    /**
     * Takes only the member from the model at construction; each build makes a new Dialog.
     */
    public static class Builder {
        private final Context context;
        private final Role member;
        private final boolean inPrivateChat;
        private final BaseView host;
        private final View.OnClickListener chatListener;
        private final DialogInterface.OnDismissListener dismissListener;

        /** chatListener: what "私聊" does instead of opening the private chat; both may be null. */
        public Builder(Context context, PersonProfileModel model, boolean inPrivateChat, BaseView host,
                       View.OnClickListener chatListener, DialogInterface.OnDismissListener dismissListener) {
            this.context = context;
            this.member = model.member;
            this.inPrivateChat = inPrivateChat;
            this.host = host;
            this.chatListener = chatListener;
            this.dismissListener = dismissListener;
        }

        /**
         * The title feature is requested before the content is set, as Android requires for
         * requestWindowFeature.
         */
        public Dialog build() {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_person_profile);
            dialog.setOnDismissListener(dismissListener);
            UserSession session = UserSession.getInstance();
            // With no chat account, the member is never treated as the user.
            boolean self = session.chatAccount != null && member.getOpenid().equals(session.chatAccount.openid);
            ImageView avatar = dialog.findViewById(R.id.iv_profile_avatar);
            Glide.with(context).load(member.getHeadImg()).apply(new RequestOptions().placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)).into(avatar);
            ((TextView) dialog.findViewById(R.id.tv_profile_nickname)).setText(member.getNickname());
            ((TextView) dialog.findViewById(R.id.tv_profile_identity)).setText(member.getType() == 2 ? "计划员" : member.getType() == 3 ? "客服" : "会员");
            dialog.findViewById(R.id.tv_profile_close).setOnClickListener(v -> dialog.dismiss());
            TextView follow = dialog.findViewById(R.id.btn_profile_follow);
            // The label reads the follow set at build and the action reads it at tap time, so the
            // tap picks the opposite of the current state.
            follow.setText(session.isFollowing(member.getOpenid()) ? "取消关注" : "关注");
            follow.setOnClickListener(v -> relate(session.isFollowing(member.getOpenid()) ? "unfollow" : "follow", follow));
            dialog.findViewById(R.id.btn_profile_friend).setOnClickListener(v -> relate("friend", null));
            View chat = dialog.findViewById(R.id.btn_profile_chat);
            chat.setVisibility(inPrivateChat || self ? View.GONE : View.VISIBLE);
            // By default, the member is stored in the session for the private chat screen, which
            // is started by class name.
            chat.setOnClickListener(chatListener != null ? chatListener : v -> {
                dialog.dismiss();
                session.role = member;
                context.startActivity(new Intent().setClassName(context, "com.ixnetro.lot.component.ui.activity.PrivateChatActivity"));
            });
            // Each admin button shows only when the user holds its bit in authorityBits, 1 for
            // mute and 4 for bar; e.g. bits 5 show both, and bits 4 show only bar.
            admin(dialog, R.id.btn_profile_mute, 1, "memberShutup", "已禁言 ", self);
            admin(dialog, R.id.btn_profile_black, 4, "removeFromRoom", "已拉黑 ", self);
            // Follow and friend are hidden for oneself; the chat and admin buttons were decided
            // above.
            for (int id : new int[] {R.id.btn_profile_follow, R.id.btn_profile_friend}) {
                dialog.findViewById(id).setVisibility(self ? View.GONE : View.VISIBLE);
            }
            return dialog;
        }

        private void admin(Dialog dialog, int viewId, int right, String event, String done, boolean self) {
            View button = dialog.findViewById(viewId);
            // Visibility is set once at build; the rights are not checked again on tap.
            button.setVisibility(!self && (UserSession.getInstance().authorityBits & right) != 0 ? View.VISIBLE : View.GONE);
            button.setOnClickListener(v -> {
                Map<String, String> data = new HashMap<>();
                data.put("roomId", UserSession.getInstance().roomId);
                data.put("openid", member.getOpenid());
                // The toast and dismiss follow at once, without waiting for any answer to the
                // event.
                UserSession.getInstance().sendMap(data, event);
                ToastUtils.show(done + member.getNickname());
                dialog.dismiss();
            });
        }

        /** action "follow", "unfollow" or "friend"; label: the follow button to relabel. */
        private void relate(String action, TextView label) {
            // Login is checked before any request; without it, only a toast shows.
            if (!UserProvider.getInstance().isLoggedIn()) {
                ToastUtils.show("请先登录");
                return;
            }
            host.showLoading("请稍候...");
            ApiClient.getInstance().relate(action, member.getOpenid()).compose(ApiSchedulers.applySchedulers())
                    .compose(host.bindLifecycle()).subscribe(new ApiCallback<Object>() {
                @Override
                protected void onSuccess(long systemTime, Object data) {
                    host.hideLoading();
                    // On success, the local follow set is updated so that the next tap and the
                    // next build pick the other action; friend leaves it alone.
                    if ("follow".equals(action)) {
                        UserSession.getInstance().follows.add(member.getOpenid());
                    } else if ("unfollow".equals(action)) {
                        UserSession.getInstance().follows.remove(member.getOpenid());
                    }
                    if (label != null) {
                        // Only the follow button is relabelled; friend passes null.
                        label.setText("follow".equals(action) ? "取消关注" : "关注");
                    }
                    ToastUtils.show("follow".equals(action) ? "已关注" : "unfollow".equals(action) ? "已取消关注" : "已添加好友");
                }

                @Override
                protected void onError(int code, String msg) {
                    // The loading dialog is hidden on both outcomes.
                    host.hideLoading();
                    ToastUtils.show(msg);
                }
            });
        }
    }
}
