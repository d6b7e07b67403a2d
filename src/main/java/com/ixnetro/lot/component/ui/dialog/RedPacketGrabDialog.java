/*
 * Shows an unopened red packet. On a tap it closes itself, asks the server to grab the packet for
 * the current role, and opens a RedPacketDialog with the outcome on the FragmentManager passed in.
 * Room packets send the session roomId and private packets send null in its place. The BaseView
 * from newInstance shows the loading indicator and ties the request to its lifecycle; with a null
 * view, a tap only closes the dialog. A successful grab sets the GrapFirst preference, which
 * RedPacketDialog reads to choose its layout.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseView;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.model.RedPacketResultModel;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.okhttp.ApiClient;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;

public class RedPacketGrabDialog extends BaseNiceDialog {

    private String packetId;

    private BaseView loadingView;
    private Role role;
    private boolean isPrivate;

    /**
     * The result dialog is shown on this manager supplied by the caller, since this dialog has
     * already been dismissed by the time the response arrives.
     */
    private FragmentManager fragmentManager;

    /**
     * Defaults to a room packet, with isPrivate false.
     */
    public static RedPacketGrabDialog newInstance(BaseView loadingView, Role role, String packetId,FragmentManager fm){
        return newInstance(loadingView,role,packetId,false,fm);
    }

    public static RedPacketGrabDialog newInstance(BaseView loadingView, Role role, String packetId, boolean isPrivate,FragmentManager fm){
        RedPacketGrabDialog dialog=new RedPacketGrabDialog();
        dialog.packetId=packetId;
        dialog.loadingView=loadingView;
        dialog.role=role;
        dialog.isPrivate=isPrivate;
        dialog.fragmentManager=fm;
        return dialog;
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_rep_grap;
    }

    @Override
    public void convertView(final ViewHolder holder, final BaseNiceDialog dialog) {
        //关闭按钮
        holder.setOnClickListener(R.id.imv_grap_close, v -> dismiss());

        //红包按钮
        holder.getView(R.id.imv_rep_grap).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Closes the packet before the network call, so the outcome appears only in the
                // follow-up dialog or toast.
                dismiss();
                if(loadingView!=null){
                    loadingView.showLoading("抢红包中...");
                    //领取红包,根据isPrivate参数区分区分领取红包的类型
                    (isPrivate? ApiClient.getInstance().grabPacket(null, packetId, UserSession.getInstance().currentRole.getOpenid())
                            :ApiClient.getInstance().grabPacket(UserSession.getInstance().roomId, packetId, UserSession.getInstance().currentRole.getOpenid()))
                            .compose(ApiSchedulers.transformer())
                            .compose(loadingView.bindLifecycle())
                            .subscribe(new ApiCallback<RedPacketResultModel>() {
                                @Override
                                protected void onSuccess(long systemTime, RedPacketResultModel result) {
                                    loadingView.hideLoading();
                                    // Only expired, finished and success are handled; any other
                                    // status just hides the loading indicator. The status must be
                                    // non-null, because switching on a null String throws
                                    // NullPointerException.
                                    switch(result.status){
                                        case "expired":
                                            // Both failure cases pass amount -1 and isPrivate
                                            // false, so RedPacketDialog shows its failure
                                            // background and keeps the nickname visible.
                                            RedPacketDialog
                                                    .newInstance(role,"红包过期失效",-1,false)
                                                    .setDimAmount(0.5f)
                                                    .setOutCancel(false)
                                                    .show(fragmentManager);
                                            break;
                                        case "finished":
                                            RedPacketDialog
                                                    .newInstance(role,"红包已经被领完了",-1,false)
                                                    .setDimAmount(0.5f)
                                                    .setOutCancel(false)
                                                    .show(fragmentManager);
                                            break;
                                        case "success":
                                            // The preference is stored before the result dialog is
                                            // built; that dialog's private flag comes from
                                            // result.type being "privateRedPacket", not from this
                                            // dialog's isPrivate.
                                            PrefUtils.put("GrapFirst",true);
                                             RedPacketDialog
                                                    .newInstance(role,"已自动添加到您的账户",result.luckyMoney,"privateRedPacket".equals(result.type))
                                                    .setDimAmount(0.5f)
                                                    .setOutCancel(false)
                                                    .show(fragmentManager);
                                            break;
                                    }
                                }

                                @Override
                                protected void onFailure(int code, String message) {
                                    // On failure no result dialog is opened; the loading indicator
                                    // is hidden and the server message is shown as a toast.
                                    super.onFailure(code, message);
                                    loadingView.hideLoading();
                                    ToastUtils.show(message);
                                }
                            });

                }

            }
        });
    }
}
