package me.shaohui.advancedluban;

import java.io.File;

/** Stand-in for AdvancedLuban's listener (not served here): see Luban. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
