/*
 * Holds one red-packet option's fixed data: type, event name and subtitle. A tap in the more panel
 * ignores the input listener it is given and passes the item itself to the listener registered
 * through setListener.
 */
package com.ixnetro.lot.action;

import android.app.Activity;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;

/** A red packet of one kind (event "commonRedPacket" or "speciallyRedPacket"): a tap hands it to its listener. */
public class PacketMoreItem extends MoreItem {

    public interface Listener {
        void onPacketClick(PacketMoreItem item);
    }

    public final int type;
    public final String event;
    public final String subtitle;
    private Listener listener;

    public PacketMoreItem(Activity activity, int type, String title, int icon, String event, String subtitle) {
        super(activity, title, icon);
        this.type = type;
        this.event = event;
        this.subtitle = subtitle;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(InputListener input) {
        // Until setListener has been called, a tap does nothing.
        if (listener != null) {
            listener.onPacketClick(this);
        }
    }
}
