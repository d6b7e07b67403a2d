/*
 * Binds each message into item_chat_message by its attachment type, switching sub-views on or off.
 * Notices (type -1, or 113 and up) show only the centred line and return early. Every other
 * content view is shown or hidden on its own condition, and the show helper returns the holder so
 * visibility and text chain. Position-based taps read getAdapterPosition when the tap happens.
 */
package com.ixnetro.lot.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.chatinput.util.SoundPlayer;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.ixnetro.lot.model.ChatOrderModel;

import java.util.List;

/**
 * A room's messages, each drawn by its attachment type (see Attachment): time headers and notices
 * as a centred line, messages with the sender's avatar and name, and their text, image, voice
 * (played on tap), red packet or order card. Taps go to the listener (none: they do nothing).
 */
public class ChatRoomAdapter2 extends BaseQuickAdapter<ServerMessageInfoBean, BaseViewHolder> {

    public interface InputAdapterListener {
        void onImageClick(View view, int pos);

        void onOrderClick(int pos);

        void onAvatarClick(int pos);

        void onRedPacketClick(Attachment attachment);

        void onAtClick(int pos);

        void onTransferClick(int pos);
    }

    private final InputAdapterListener listener;
    private final SoundPlayer soundPlayer;

    public ChatRoomAdapter2(List<ServerMessageInfoBean> data, InputAdapterListener listener, SoundPlayer soundPlayer) {
        super(R.layout.item_chat_message, data);
        this.listener = listener;
        this.soundPlayer = soundPlayer;
    }

    @Override
    protected void convert(BaseViewHolder helper, ServerMessageInfoBean item) {
        Attachment attachment = item.getMessage().getAttachment();
        // No attachment is read as type 1, which is not a notice.
        int type = attachment == null ? 1 : attachment.getType();
        String content = item.getMessage().getContent();
        boolean notice = type == -1 || type >= 113;
        // Type 115 notices get "红包" appended, e.g. content "领取了" becomes "领取了红包".
        show(helper, R.id.tv_chat_notice, notice).setText(R.id.tv_chat_notice, type == 115 ? content + "红包" : content);
        show(helper, R.id.ll_chat_body, !notice);
        if (notice) {
            return;
        }
        Role sender = attachment.getSender();
        // A sender of type 2 gets " [计划员]" after the nickname; with no sender the name is empty.
        helper.setText(R.id.tv_chat_nickname, sender == null ? "" : sender.getType() == 2 ? sender.getNickname() + " [计划员]" : sender.getNickname());
        ImageView avatar = helper.getView(R.id.iv_chat_avatar);
        // A null URL, from a missing sender or head image, makes Glide show the error drawable,
        // here the default avatar.
        Glide.with(avatar).load(sender == null ? null : sender.getHeadImg())
                .apply(new RequestOptions().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)).into(avatar);
        // Text shows for types 1 and below, 5 and 12. Type 5 with a record becomes a summary, e.g.
        // "今日战绩：X 中奖3注，共12.50元".
        show(helper, R.id.tv_chat_content, type <= 1 || type == 5 || type == 12).setText(R.id.tv_chat_content, type == 5 && attachment.getRecord() != null
                ? String.format("今日战绩：%s 中奖%d注，共%.2f元", attachment.getRecord().lotteryName, attachment.getRecord().winCount, attachment.getRecord().winMoney)
                : content);
        ImageView image = show(helper, R.id.iv_chat_image, type == 2 && attachment.getImage() != null).getView(R.id.iv_chat_image);
        if (type == 2 && attachment.getImage() != null) {
            Glide.with(image).load(attachment.getImage().getSmallUrl()).into(image);
        }
        show(helper, R.id.tv_chat_voice, type == 3 && attachment.getVoice() != null)
                .setText(R.id.tv_chat_voice, attachment.getVoice() == null ? "" : "▶ " + attachment.getVoice().duration + "''");
        show(helper, R.id.tv_chat_packet, type == 6).setText(R.id.tv_chat_packet, "红包：" + content + "\n点击领取");
        ChatOrderModel order = attachment.getOrder();
        // Any message carrying an order shows the card; type 10 labels it 计划, every other type 晒单,
        // followed by orderId-subId.
        show(helper, R.id.tv_chat_order, order != null).setText(R.id.tv_chat_order, order == null ? "" : (type == 10 ? "计划" : "晒单")
                + "\n订单号 " + order.orderId + "-" + order.subId + "\n点击查看");

        // This is bound even without a listener and reads the voice when tapped; the view is
        // visible only when a voice exists.
        helper.getView(R.id.tv_chat_voice).setOnClickListener(v -> soundPlayer.play(attachment.getVoice().url));
        if (listener == null) {
            return;
        }
        // Reading the position at tap time keeps rows inserted above since binding from shifting
        // the target.
        helper.getView(R.id.iv_chat_avatar).setOnClickListener(v -> listener.onAvatarClick(helper.getAdapterPosition()));
        helper.getView(R.id.tv_chat_at).setOnClickListener(v -> listener.onAtClick(helper.getAdapterPosition()));
        helper.getView(R.id.tv_chat_transfer).setOnClickListener(v -> listener.onTransferClick(helper.getAdapterPosition()));
        image.setOnClickListener(v -> listener.onImageClick(v, helper.getAdapterPosition()));
        helper.getView(R.id.tv_chat_order).setOnClickListener(v -> listener.onOrderClick(helper.getAdapterPosition()));
        helper.getView(R.id.tv_chat_packet).setOnClickListener(v -> listener.onRedPacketClick(attachment));
    }

    private static BaseViewHolder show(BaseViewHolder helper, int viewId, boolean visible) {
        helper.getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return helper;
    }
}
