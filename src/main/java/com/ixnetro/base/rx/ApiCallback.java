package com.ixnetro.base.rx;

import android.util.Log;

import com.ixnetro.base.model.BaseResp;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Reads an API answer: code 0 goes to onSuccess with the server time and the data, any other code
 * to onFailure with the code and message; a request that failed (no answer, or one that could not
 * be read) goes to onFailure with NETWORK_ERROR.
 */
public abstract class ApiCallback<T> implements Observer<BaseResp<T>> {

    public static final int NETWORK_ERROR = 10000;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseResp<T> resp) {
        if (resp.code != null && resp.code == 0) {
            onSuccess(resp.system_time, resp.data);
        } else {
            onFailure(resp.code == null ? NETWORK_ERROR : resp.code, resp.msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        onFailure(NETWORK_ERROR, e.getMessage());
    }

    @Override
    public void onComplete() {
    }

    protected abstract void onSuccess(long systemTime, T data);

    protected void onFailure(int code, String msg) {
        Log.w("ApiCallback", code + " " + msg);
    }
}
