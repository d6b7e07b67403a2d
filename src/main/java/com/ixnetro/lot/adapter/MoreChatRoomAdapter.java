package com.ixnetro.lot.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.lot.R;
import com.ixnetro.lot.entity.ServerInitMessage;

import java.util.List;

/** The group rooms: each with its number in the list (when it has one) and its name. */
public class MoreChatRoomAdapter extends BaseQuickAdapter<ServerInitMessage, BaseViewHolder> {

    public MoreChatRoomAdapter(List<ServerInitMessage> data) {
        super(R.layout.item_multi_row, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ServerInitMessage item) {
        helper.setText(R.id.tv_row_text, (item.getIndex() > 0 ? item.getIndex() + ". " : "") + item.getName());
    }
}
