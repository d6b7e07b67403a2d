package com.umeng.message;

/**
 * Stand-in for Umeng push's UTrack (the served push SDK fails bytecode verification on the JVM
 * that Robolectric runs): only the alias callback the app passes.
 */
public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
