package com.ixnetro.base.ui;

import io.reactivex.ObservableTransformer;

/**
 * A screen that requests are bound to: the transformer ends a request's stream when the screen
 * goes away.
 */
public interface BaseView {

    <T> ObservableTransformer<T, T> getLifecycleProvider();
}
