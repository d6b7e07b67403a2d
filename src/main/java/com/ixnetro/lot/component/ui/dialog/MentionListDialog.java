/*
 * Lists chat messages in a dialog with a fixed title and a close button, each row showing the
 * sender's nickname and the content.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.Role;
import com.ixnetro.lot.entity.ServerMessageInfoBean;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/** The messages that mentioned the user, newest first; it keeps its own copy of them. */
public class MentionListDialog extends BaseNiceDialog {

    private final List<ServerMessageInfoBean> mentions = new ArrayList<>();

    /**
     * Inserting each message at index 0 reverses the given order: [a, b, c] is kept as [c, b, a].
     * Later changes to the caller's list do not reach the dialog.
     */
    public static MentionListDialog newInstance(List<ServerMessageInfoBean> mentions) {
        MentionListDialog dialog = new MentionListDialog();
        for (ServerMessageInfoBean mention : mentions) {
            dialog.mentions.add(0, mention);
        }
        return dialog;
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_chat_list;
    }

    @Override
    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
        holder.setText(R.id.tv_chat_list_title, "有人@我");
        holder.setOnClickListener(R.id.tv_chat_list_close, v -> dismiss());
        RecyclerView list = holder.getView(R.id.rcv_chat_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shares the dialog's own list, which newInstance fills once.
        list.setAdapter(new BaseQuickAdapter<ServerMessageInfoBean, BaseViewHolder>(R.layout.item_multi_row, mentions) {
            @Override
            protected void convert(BaseViewHolder helper, ServerMessageInfoBean item) {
                // A message without a sender shows its content with no name prefix.
                Role sender = item.getMessage().getAttachment().getSender();
                helper.setText(R.id.tv_row_text, (sender == null ? "" : sender.getNickname() + "：") + item.getMessage().getContent());
            }
        });
    }
}
