package com.ixnetro.base.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixnetro.base.R;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.widget.LoadingDialog;
import com.ixnetro.base.widget.TitleBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.CompletableSubject;

/**
 * Sets the layout of getLayoutId(), then calls initView and initData, then registers the
 * activity on the EventBus when isEventBusEnabled() (those with no @Subscribe method are passed
 * over). Streams composed with bindToLifecycle() end when the activity is destroyed.
 * toggleLoading shows or hides the loading dialog.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    private final CompletableSubject destroyed = CompletableSubject.create();
    protected LoadingDialog.LoadingController loadingController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        if (needTitleBar()) {
            ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> onBackPressed());
        }
        initView(savedInstanceState);
        initData(savedInstanceState);
        if (isEventBusEnabled()) {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                // no @Subscribe method: nothing to deliver
            }
        }
    }

    @Override
    protected void onDestroy() {
        destroyed.onComplete();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        dismissLoading();
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    /** The layout has a title bar (title_bar) whose left text goes back. */
    protected boolean needTitleBar() {
        return false;
    }

    protected boolean isEventBusEnabled() {
        return true;
    }

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroyed.toObservable());
    }

    /** bindToLifecycle for an answer envelope of T. */
    @Override
    public <T> ObservableTransformer<BaseResp<T>, BaseResp<T>> bindLifecycle() {
        return bindToLifecycle();
    }

    public void toggleLoading(String msg) {
        if (loadingController != null) {
            dismissLoading();
        } else {
            loadingController = new LoadingDialog.LoadingController(this);
            loadingController.setMessage(msg);
            loadingController.show(false, false).show();
        }
    }

    public void dismissLoading() {
        if (loadingController != null) {
            loadingController.dismiss();
            loadingController = null;
        }
    }

    // ---- a screen is a BaseView for the chat dialogs ----

    @Override
    public <T> ObservableTransformer<T, T> getLifecycleProvider() {
        return bindToLifecycle();
    }

    @Override
    public void showLoading(String message) {
        dismissLoading();
        toggleLoading(message);
    }

    @Override
    public void hideLoading() {
        dismissLoading();
    }
}
