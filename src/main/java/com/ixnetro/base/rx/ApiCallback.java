package com.ixnetro.base.rx;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.ixnetro.base.model.BaseResp;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Reads an API answer: code 0 goes to onSuccess with the server time and the data, any other code
 * to onFailure with the code and message; a request that failed (no answer, one that could not be
 * read, or an error thrown on the way) goes to onFailure with NETWORK_ERROR and the error's
 * message. onFailure hands on to onError(int, String) unless overridden. With an owner screen, an
 * answer that comes after the screen finished (or the owner page left it) is dropped.
 */
public abstract class ApiCallback<T> implements Observer<BaseResp<T>> {

    public static final int NETWORK_ERROR = 10000;

    private final Object owner;

    public ApiCallback() {
        this((Context) null);
    }

    public ApiCallback(Context owner) {
        this.owner = owner;
    }

    public ApiCallback(Fragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseResp<T> resp) {
        if (ownerGone()) {
            return;
        }
        if (resp.code != null && resp.code == 0) {
            onSuccess(resp.system_time, resp.data);
        } else {
            onFailure(resp.code == null ? NETWORK_ERROR : resp.code, resp.msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (!ownerGone()) {
            onFailure(NETWORK_ERROR, e.getMessage());
        }
    }

    @Override
    public void onComplete() {
    }

    private boolean ownerGone() {
        return owner instanceof Activity && ((Activity) owner).isFinishing() || owner instanceof Fragment && !((Fragment) owner).isAdded();
    }

    protected abstract void onSuccess(long systemTime, T data);

    protected void onFailure(int code, String msg) {
        onError(code, msg);
    }

    protected void onError(int code, String msg) {
        Log.w("ApiCallback", code + " " + msg);
    }
}
