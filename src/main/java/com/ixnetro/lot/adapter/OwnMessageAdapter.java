/*
 * Binds each conversation into item_own_message, taking its title from UserSession: a room uses
 * the cached room's name, or the raw roomId when none is cached; a private chat uses the role of
 * whichever participant is not openId. Taps on the content and delete areas are registered as
 * child clicks for the owner.
 */
package com.ixnetro.lot.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.model.DialogueModel;
import com.ixnetro.lot.util.UserSession;

import java.util.List;

/**
 * The user's conversations: a room by its name, a private chat by the partner's nickname, each
 * with its last message and unread count; the row swipes to show its delete button (fl_right).
 */
public class OwnMessageAdapter extends BaseQuickAdapter<DialogueModel, BaseViewHolder> {

    public OwnMessageAdapter(List<DialogueModel> data) {
        super(R.layout.item_own_message, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DialogueModel item) {
        String title;
        if (item.roomId != null) {
            ServerInitMessage room = UserSession.getInstance().getServerInitMessage(item.roomId);
            title = room == null ? item.roomId : room.getName();
        } else {
            // If openId sent the last message, the partner is the receiver; otherwise it is the
            // sender.
            String partner = item.openId.equals(item.sender) ? item.receiver : item.sender;
            title = UserSession.getInstance().getRole(partner, item.attachment).getNickname();
        }
        // The unread count is appended only when positive, e.g. "Lobby (3)".
        helper.setText(R.id.tv_dialogue_title, item.unread > 0 ? title + " (" + item.unread + ")" : String.valueOf(title))
                .setText(R.id.tv_dialogue_content, item.content == null ? "" : item.content)
                .addOnClickListener(R.id.rl_content)
                .addOnClickListener(R.id.fl_right);
    }

    @Override
    public long getItemId(int position) {
        DialogueModel item = getItem(position);
        // Ids hash chatId, or roomId when chatId is null, so they follow the conversation rather
        // than its position.
        return item == null ? position : String.valueOf(item.chatId != null ? item.chatId : item.roomId).hashCode();
    }
}
