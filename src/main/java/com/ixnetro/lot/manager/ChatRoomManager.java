package com.ixnetro.lot.manager;

/**
 * The chat connection. accessToken is the chat session's token, the path segment of the room,
 * planner and news calls.
 */
public final class ChatRoomManager {

    private static final ChatRoomManager INSTANCE = new ChatRoomManager();

    public String accessToken;

    private ChatRoomManager() {
    }

    public static ChatRoomManager getInstance() {
        return INSTANCE;
    }
}
