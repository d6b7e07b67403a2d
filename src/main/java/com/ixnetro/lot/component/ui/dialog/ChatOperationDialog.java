/*
 * Builds a chat-message action sheet pinned to the bottom of the screen at full width, with rows
 * to share to a friend, share to a live room, delete, view the sender's profile, or cancel.
 * ChatOperationHelper creates and sizes the dialog, then bindViews picks which rows are visible.
 * It decides this from the session's transferModel, chatAccount authority, authorityBits and the
 * role type, and wires each row. The rows read shared UserSession state such as roomId and
 * selectedSender. They start another screen, open ShareOrderDialog on the host fragment, or send a
 * deleteMessage command. Every row except cancel dismisses and then calls release, which drops the
 * helper's references.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.utils.ScreenUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.ChatMultiListActivity;
import com.ixnetro.lot.component.ui.list.ChatRoomFragment;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.helper.AuthorityUtils;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：聊天弹窗操作
 */
public class ChatOperationDialog extends Dialog{
    /**
     * Applies the project's dialog style; all content and window layout are set by
     * ChatOperationHelper.
     */
    public ChatOperationDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * Receives the role given to the helper, the session room id and the openid of the session's
     * selected sender.
     */
    public interface OperationDialogListener{
        void onShowProfile(Role role,String roomId,String openid);
    }

    /**
     * Owns one ChatOperationDialog for a single message, along with the role, message id, listener
     * and host fragment its rows need.
     */
    public static class ChatOperationHelper{

        private ChatOperationDialog dialog;
        private Context context;
        private OperationDialogListener listener;
        private Role role;
        //聊天内容id
        private long messageId;

        //分享弹窗的宿主
        private ChatRoomFragment host;

        /**
         * args needs at least two entries: args[0] is an OperationDialogListener and args[1] is a
         * ChatRoomFragment. Fewer entries throw ArrayIndexOutOfBoundsException, and wrong types
         * throw ClassCastException.
         */
        public ChatOperationHelper(Context context,Role role,long messageId,Object... args){
            this.context=context;
            this.role=role;
            this.messageId=messageId;
            this.listener= (OperationDialogListener) args[0];
            host= (ChatRoomFragment) args[1];

            dialog=new ChatOperationDialog(this.context);
            View view= LayoutInflater.from(this.context).inflate(R.layout.dialog_chat_operation,null);
            dialog.setContentView(view);
            // The content is inflated with a null parent, so size and position come from these
            // window attributes: bottom gravity and a width equal to the screen width from
            // ScreenUtils.
            WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
            lp.gravity=Gravity.BOTTOM;
            lp.width= ScreenUtils.getScreenWidth(this.context);
            dialog.getWindow().setAttributes(lp);

            // Row visibility is decided once, at construction; session changes made later do not
            // update the rows.
            bindViews(view);
        }

        /**
         * Turns on back-press cancel and outside-touch cancel each time the dialog is fetched.
         */
        public ChatOperationDialog getDialog() {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }

        public void bindViews(View view){
            // Sharing needs a session transferModel whose attachment type is 10, 5 or 4; with any
            // other type, or no transferModel, both share rows stay hidden.
            boolean canShare = false;
            //聊天内容判空
            if(UserSession.getInstance().transferModel == null){
                canShare = false;
            }else {
                //聊天内容的消息类型
                int messageType=UserSession.getInstance().transferModel.attachment.getType();
                if(messageType==10||messageType==5||messageType==4)
                    canShare=true;
            }

            //判断转发权限
            if(!AuthorityUtils.canShare(UserSession.getInstance().chatAccount.authority) || !canShare||role.getType()== 3){
                view.findViewById(R.id.ll_sharefriend).setVisibility(View.GONE);
                view.findViewById(R.id.ll_shareroom).setVisibility(View.GONE);
            } else {
                if(AuthorityUtils.canShareFriend(UserSession.getInstance().chatAccount.authority))
                    view.findViewById(R.id.ll_sharefriend).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.ll_sharefriend).setVisibility(View.GONE);

                //开放直播间转发入口,(权限问题)
                view.findViewById(R.id.ll_shareroom).setVisibility(View.VISIBLE);
            }

            //删除消息权限
            List<Integer> authList= AuthorityUtils.filterAuthority(UserSession.getInstance().authorityBits, 8);
            if(authList.contains(16)){
                    view.findViewById(R.id.ll_deletemsg).setVisibility(View.VISIBLE);
            }
            else{
                view.findViewById(R.id.ll_deletemsg).setVisibility(View.GONE);
            }


            // Opens ChatMultiListActivity in share_list mode; dismissDialog must run before
            // release because release nulls the dialog reference that dismissDialog checks.
            view.findViewById(R.id.ll_sharefriend).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    //分享给朋友
                    context.startActivity(new Intent(context,ChatMultiListActivity.class).putExtra("flag","share_list"));
                    dismissDialog();
                    release();
                }
            });

            view.findViewById(R.id.ll_shareroom).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    //直播间分享
                    ShareOrderDialog shareDialog=ShareOrderDialog.create(1,true);
                    shareDialog.setHost(host);
                    shareDialog.setDimAmount(0.5f).
                            setOutCancel(false).
                           show(host.getFragmentManager());
                    dismissDialog();
                    release();
                }
            });

            // Cancel dismisses without calling release, so the helper keeps its dialog, context
            // and host, and getDialog can return the same dialog again.
            view.findViewById(R.id.tv_chat_cancel).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    dismissDialog();
                }
            });

            view.findViewById(R.id.tv_chat_info).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if(listener != null){
                        // The session selectedSender must be non-null here.
                        listener.onShowProfile(role, UserSession.getInstance().roomId, UserSession.getInstance().selectedSender.getOpenid());
                    }
                    dismissDialog();
                    release();

                }
            });

            //删除消息
            view.findViewById(R.id.ll_deletemsg).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // The command carries the room id and this message id as a string, e.g.
                    // messageId 42 becomes "42"; if building or sending throws, the error is
                    // logged and the dialog stays open.
                    try {
                        Map<String, String> data = new HashMap<>();
                        data.put("roomId", UserSession.getInstance().roomId);
                        data.put("messageIds", String.valueOf(messageId));

                        UserSession.getInstance().send(data, "deleteMessage");

                        dismissDialog();
                        release();
                    }catch (Exception ex){
                        LogUtil.error(ex.toString());

                    }

                }
            });
        }

        /**
         * Can be called again and again: it only dismisses a dialog that is non-null and showing.
         */
        public void dismissDialog(){
            if(dialog!=null){
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        }

        /**
         * Clears the dialog, context and host but keeps listener and role; after this,
         * dismissDialog does nothing, so callers dismiss first.
         */
        public void release(){
            if(dialog!=null){
                dialog=null;
            }
            if(context!=null){
                context=null;
            }
            if(host!=null){
                host=null;
            }


        }
    }

}
