package com.ixnetro.base.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.CompletableSubject;

/**
 * Sets the layout of getLayoutId(), then calls initView. Streams composed with bindToLifecycle()
 * end when the activity is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private final CompletableSubject destroyed = CompletableSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        destroyed.onComplete();
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroyed.toObservable());
    }
}
