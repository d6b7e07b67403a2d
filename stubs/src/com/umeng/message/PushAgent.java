package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Umeng push's PushAgent (the served push SDK fails bytecode verification on the JVM
 * that Robolectric runs; a push service is not rebuilt): it keeps the device's aliases by type in
 * memory and answers each alias call on the main thread as the push service would.
 */
public class PushAgent {

    private static PushAgent instance;
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public synchronized void addAlias(String alias, String type, UTrack.ICallBack callback) {
        typed(type).add(alias);
        answer(callback, true, "alias added");
    }

    /** Replaces the aliases of this type with the one given. */
    public synchronized void setAlias(String alias, String type, UTrack.ICallBack callback) {
        typed(type).clear();
        typed(type).add(alias);
        answer(callback, true, "alias set");
    }

    public synchronized void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean removed = typed(type).remove(alias);
        answer(callback, removed, removed ? "alias deleted" : "no such alias of type " + type);
    }

    private Set<String> typed(String type) {
        return aliases.computeIfAbsent(type, t -> new HashSet<>());
    }

    private void answer(UTrack.ICallBack callback, boolean ok, String message) {
        handler.post(() -> callback.onMessage(ok, message));
    }
}
