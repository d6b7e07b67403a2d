package com.example.chatinput.listener;

/** What the chat input hands to its screen: what the user sends, and the more-panel's actions. */
public interface InputListener {

    void onSendText(String text);

    /** A voice recording of size seconds in the file at filePath. */
    void onSendEmoji(long size, String filePath);

    /** A ready message, an image's file path, or "clean_screen". */
    <T> void onSendObject(T object);

    /** The more panel's items changed: show them anew. */
    void resetMoreActions();

    void clearMessages();

    /** Others' messages stop (true) or resume scrolling the list to the bottom. */
    void setAutoScrollDisabled(boolean disabled);

    void openMention();

    /** The input bar was shown (expanded) or folded. */
    void onInputVisibility(boolean visible);
}
