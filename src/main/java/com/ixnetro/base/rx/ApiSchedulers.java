package com.ixnetro.base.rx;

import com.ixnetro.base.model.BaseResp;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The request on the io threads, its answer on the main thread. The callers name this one
 * transformer in several ways; io() is the io scheduler alone.
 */
public final class ApiSchedulers {

    private ApiSchedulers() {
    }

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> getInstance() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> defaultSchedulers() {
        return applySchedulers();
    }

    public static <T> ObservableTransformer<T, T> getScheduler() {
        return applySchedulers();
    }

    /** For an answer envelope of T. */
    public static <T> ObservableTransformer<BaseResp<T>, BaseResp<T>> ioToMain() {
        return applySchedulers();
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    public static <T> ObservableTransformer<T, T> transformer() {
        return applySchedulers();
    }

    public static <T> SingleTransformer<T, T> singleIoToMain() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
