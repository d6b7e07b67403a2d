/*
 * Lists the session's known chat rooms and hands the tapped one, with the hostCode given to
 * create, to the host's ShareListener. create sets hostCode and excludeCurrentRoom. setHost must
 * be called before a row is tapped, because the tap calls host directly. convertView builds the
 * room list once, from UserSession's roomMap.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.MoreChatRoomAdapter;
import com.ixnetro.lot.entity.ServerInitMessage;
import com.ixnetro.lot.util.UserSession;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the room to share an order into, among the rooms the user knows (the room entered last
 * left out when asked); the host shares it (onShare with the room and its hostCode).
 */
public class ShareOrderDialog extends BaseNiceDialog {

    public interface ShareListener {
        void onShare(ServerInitMessage initMessage, int hostCode);
    }

    private int hostCode;
    private boolean excludeCurrentRoom;
    private ShareListener host;

    public static ShareOrderDialog create(int hostCode, boolean excludeCurrentRoom) {
        ShareOrderDialog dialog = new ShareOrderDialog();
        dialog.hostCode = hostCode;
        dialog.excludeCurrentRoom = excludeCurrentRoom;
        return dialog;
    }

    public ShareOrderDialog setHost(ShareListener host) {
        this.host = host;
        return this;
    }

    @Override
    public int intLayoutId() {
        return R.layout.dialog_chat_list;
    }

    @Override
    public void convertView(ViewHolder holder, BaseNiceDialog dialog) {
        holder.setText(R.id.tv_chat_list_title, "分享到房间");
        holder.setOnClickListener(R.id.tv_chat_list_close, v -> dismiss());
        // The map's values are copied into a new list, so removing the current room never touches
        // roomMap. Rows follow the map's iteration order.
        List<ServerInitMessage> rooms = new ArrayList<>(UserSession.getInstance().roomMap.values());
        if (excludeCurrentRoom) {
            // Each room is compared with equals against the session's roomId. With
            // excludeCurrentRoom false, every known room is listed.
            rooms.removeIf(room -> room.getRoomId().equals(UserSession.getInstance().roomId));
        }
        MoreChatRoomAdapter adapter = new MoreChatRoomAdapter(rooms);
        adapter.setOnItemClickListener((a, view, position) -> {
            // The dialog closes first. The host then gets the room at the tapped position of the
            // same filtered list the adapter shows, so positions and rooms always match.
            dismiss();
            host.onShare(rooms.get(position), hostCode);
        });
        RecyclerView list = holder.getView(R.id.rcv_chat_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
    }
}
