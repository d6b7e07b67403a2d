package com.ixnetro.lot.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rights as bits. In a room (UserSession.authorityBits): 1 mute list, 2 mute the room, 4
 * blacklist, 8 disband, 16 delete messages, 64 specialist red packet. Of an account
 * (ChatAccountModel.authority): 1 share orders, 2 share to friends, 256 switch identity.
 */
public final class AuthorityUtils {

    public static final int SHARE = 1;
    public static final int SHARE_FRIEND = 2;

    private AuthorityUtils() {
    }

    /** The values of the bits set among the lowest count bits, e.g. 18 → [2, 16]. */
    public static List<Integer> parseBits(int bits, int count) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if ((bits & 1 << i) != 0) {
                values.add(1 << i);
            }
        }
        return values;
    }

    public static List<Integer> filterAuthority(int bits, int count) {
        return parseBits(bits, count);
    }

    public static boolean canShare(int authority) {
        return (authority & SHARE) != 0;
    }

    public static boolean canShareFriend(int authority) {
        return (authority & SHARE_FRIEND) != 0;
    }
}
