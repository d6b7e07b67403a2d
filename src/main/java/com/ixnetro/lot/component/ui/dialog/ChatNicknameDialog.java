/*
 * Shows a nickname form and, when OK is pressed, checks the text and sends it to the server with
 * the current role's openid. On success it writes the new name into the session's chatAccount and
 * currentRole. The caller passes a BaseView through newInstance. That view shows and hides the
 * loading indicator and binds the request to its lifecycle. Cancel and the close icon only dismiss
 * the dialog.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.UserSession;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;

/**
 * Changes the chat nickname. On success it updates both the session chatAccount and the session currentRole.
 */
public class ChatNicknameDialog extends BaseNiceDialog {
    /**
     * Set only by newInstance; when it is null, pressing OK with a valid nickname neither sends a
     * request nor shows any message.
     */
    private BaseView loadingView;

    /**
     * Stores the loading view straight into the field instead of passing it as a fragment
     * argument.
     */
    public static ChatNicknameDialog newInstance(BaseView loadingView){
        ChatNicknameDialog dialog=new ChatNicknameDialog();
        dialog.loadingView=loadingView;
        return dialog;
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_chat_nickname;
    }

    @Override
    public void convertView(final ViewHolder holder, final BaseNiceDialog dialog) {
        holder.setOnClickListener(R.id.btn_chat_nick_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        holder.setOnClickListener(R.id.imv_chat_nick_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        holder.setOnClickListener(R.id.btn_chat_nick_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The update request needs the session role's openid; with no role or an empty
                // openid, only the toast at the end is shown and nothing is sent.
                Role role= UserSession.getInstance().currentRole;
                if(role!=null&&!TextUtils.isEmpty(role.getOpenid())){

                    //获取输入框内容
                    final String nickname=((EditText)holder.getView(R.id.et_chat_nick)).getText().toString();

                    // Rejects empty input and any input containing a plain space: "Tom" passes,
                    // while "Tom Lee" and "" show the error toast; tabs and other whitespace are
                    // not checked here.
                    if(!TextUtils.isEmpty(nickname)&&!nickname.contains(" ")){
                        if(loadingView!=null){
                            loadingView.showLoading("正在提交昵称...");
                            // The scheduler transformer is applied first and the lifecycle binding
                            // second, so the request is tied to loadingView; the openid is read
                            // again from the session at send time.
                            ApiClient.getInstance().updateNickname(nickname, UserSession.getInstance().currentRole.getOpenid())
                                    .compose(ApiSchedulers.transformer())
                                    .compose(loadingView.bindLifecycle())
                                    .subscribe(new ApiCallback<Object>() {
                                        @Override
                                        protected void onSuccess(long systemTime, Object result) {
                                            //关闭弹窗
                                            dismiss();

                                            // Both copies are updated so readers of either see the
                                            // new name. chatAccount must be non-null here.
                                            UserSession.getInstance().chatAccount.nickname=nickname;
                                            UserSession.getInstance().currentRole.setNickname(nickname);
                                            //关闭正在修改昵称提示框，显示修改成功提示框
                                            loadingView.hideLoading();
                                            ToastUtils.show("昵称修改成功");
                                        }

                                        /**
                                         * 请求失败
                                         */
                                        @Override
                                        protected void onFailure(int code, String message) {
                                            // Base failure handling runs first, then the server
                                            // message is shown and the dialog closes; session data
                                            // is left untouched, so the old nickname stays in both
                                            // places.
                                            super.onFailure(code, message);
                                            ToastUtils.show(message);
                                            dismiss();
                                            loadingView.hideLoading();
                                        }
                                    });
                        }
                    }
                    else {
                        ToastUtils.show("请输入正确的昵称");
                    }
                }
                else {
                    ToastUtils.show("信息丢失，不可以修改昵称");
                }

            }
        });
    }
}
