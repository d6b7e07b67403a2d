/*
 * Shows the result of opening a red packet: the message text, the amount formatted to two
 * decimals, and the sender's nickname and avatar from role. A negative amount switches to the
 * failure background and hides the text, amount and photo, and -2 hides the nickname as well. A
 * non-negative amount on a non-private packet, with the GrapFirst preference set, plays a sound
 * and swaps to the alternate winning layout. Detail links open RedPacketDetailActivity.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.RedPacketDetailActivity;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.util.UserSession;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;
import com.example.chatinput.media.AudioPlayer;

import java.text.DecimalFormat;

public class RedPacketDialog extends BaseNiceDialog {

    private Role role;
    /**
     * Set by newInstance; a negative value marks a failed grab rather than an amount of money.
     */
    private double amount;
    private String message;
    private boolean isPrivate;

    public static RedPacketDialog newInstance(Role role,String message,double amount,boolean isPrivate){
        RedPacketDialog dialog=new RedPacketDialog();
        dialog.amount=amount;
        dialog.message=message;
        dialog.role=role;
        dialog.isPrivate=isPrivate;
        return dialog;
    }

    @Override
    public int intLayoutId() {

        return R.layout.dialog_red_packet;
    }

    @Override
    public void convertView(final ViewHolder holder, final BaseNiceDialog dialog) {

        //关闭按钮
        holder.setOnClickListener(R.id.imv_redpacket_close, view -> dismiss());

        holder.setOnClickListener(R.id.tv_redpacket_detail, view -> {
            dismiss();
            Intent intent=new Intent(getContext(),RedPacketDetailActivity.class);
            // "rid" is added only for private packets whose id is held in the session.
            // Otherwise the detail screen starts with no extra.
            if(isPrivate&&!TextUtils.isEmpty(UserSession.getInstance().packetId)){
                intent.putExtra("rid",UserSession.getInstance().packetId);
            }
            startActivity(intent);
        });

        //红包说明文字
        holder.setText(R.id.tv_repacket_show, message);
        //红包金额
        holder.setText(R.id.tv_repacket_bonus,new DecimalFormat("0.00￥").format(amount));
        // With a null role, the nickname view keeps its layout text and no avatar is loaded.
        if(role != null)
            holder.setText(R.id.tv_repacket_nickname, role.getNickname());

        //获取红包主人头像
        if(role != null&&!TextUtils.isEmpty(role.getHeadImg())){
            // Glide loads the avatar bound to the host activity, using the default avatar both as
            // the placeholder and on error.
            Glide.with(getActivity())
                    .load(role.getHeadImg())
                    .apply(new RequestOptions().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar))
                    .into((ImageView) holder.getView(R.id.imv_repacket_photo));
        }

        // RedPacketGrabDialog passes -1 for expired or finished packets, so only -2 also hides the
        // nickname.
        if(amount<0){ //领取失败
            holder.setBackgroundResource(R.id.imv_rep_bg,R.drawable.chat_snatch_no);
            holder.getView(R.id.tv_repacket_show).setVisibility(View.GONE);
            holder.getView(R.id.tv_repacket_bonus).setVisibility(View.GONE);
            holder.getView(R.id.imv_repacket_photo).setVisibility(View.GONE);
            if(amount==-2)
                holder.getView(R.id.tv_repacket_nickname).setVisibility(View.GONE);
        }
        else {
            //第一个领，显示带有领取成功的红包
            if(PrefUtils.get("GrapFirst",false)&&!isPrivate){
                // Passes the key_allow_lucky_money_alert preference to the player, defaulting to
                // true when it has never been stored.
                new AudioPlayer().play(getContext(), R.raw.cashrecivedrevised,PrefUtils.get("key_allow_lucky_money_alert",true));
                holder.getView(R.id.rl_rep_win).setVisibility(View.GONE);
                holder.getView(R.id.rl_rep_fwin).setVisibility(View.VISIBLE);
                holder.getView(R.id.tv_repacket_nickname).setVisibility(View.GONE);

                holder.getView(R.id.imv_repacket_photo).setVisibility(View.GONE);
                holder.getView(R.id.tv_repacket_show).setVisibility(View.GONE);

                holder.setBackgroundResource(R.id.imv_rep_bg,R.drawable.chat_snatch_yes);
                // Uses the same "0.00￥" pattern as the main amount: 12.5 becomes 12.50￥ and 3
                // becomes 3.00￥.
                holder.setText(R.id.tv_rep_fbonus,new DecimalFormat("0.00￥").format(amount));
                // Unlike the tv_redpacket_detail link, this starts the detail screen before
                // dismissing and never adds the rid extra.
                holder.setOnClickListener(R.id.tv_rep_fdetail, view -> {
                    //进入抢红包的用户详情
                    startActivity(new Intent(getContext(), RedPacketDetailActivity.class));
                    dismiss();
                });

                holder.setOnClickListener(R.id.imv_rep_fclose, view -> dismiss());
            }
        }
    }
}
