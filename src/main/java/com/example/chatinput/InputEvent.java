package com.example.chatinput;

/** A request to the chat input, e.g. action "hideInput" folds its panel. */
public class InputEvent {
    public String action;

    public InputEvent(String action) {
        this.action = action;
    }
}
