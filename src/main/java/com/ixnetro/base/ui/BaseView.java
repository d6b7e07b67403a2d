package com.ixnetro.base.ui;

import com.ixnetro.base.model.BaseResp;

import io.reactivex.ObservableTransformer;

/**
 * A screen that requests are bound to: the transformer ends a request's stream when the screen
 * goes away; showLoading shows the loading dialog with a message, hideLoading hides it.
 */
public interface BaseView {

    <T> ObservableTransformer<T, T> getLifecycleProvider();

    // the dialogs' loading and their requests' end

    void showLoading(String message);

    void hideLoading();

    <T> ObservableTransformer<BaseResp<T>, BaseResp<T>> bindLifecycle();
}
