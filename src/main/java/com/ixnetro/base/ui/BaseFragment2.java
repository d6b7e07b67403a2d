package com.ixnetro.base.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.CompletableSubject;

/**
 * A page: inflates getLayoutId(), registers on the EventBus when useEventBus() (pages with no
 * @Subscribe method are passed over), then calls initView and initData. lazyLoad runs once, the
 * first time the page is shown with its view made (at once outside a pager, when the page is
 * selected inside one), or at once when isLazyLoad() is false. onVisible and onInvisible follow
 * the page's visibility once its view is made. Streams composed with bindToLifecycle() end when
 * the view goes.
 */
public abstract class BaseFragment2 extends Fragment implements BaseView {

    protected Activity context;
    protected Activity activity;
    protected View rootView;
    protected boolean isViewCreated;
    private boolean lazyLoaded;
    private CompletableSubject viewDestroyed = CompletableSubject.create();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
        this.activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDestroyed = CompletableSubject.create();
        if (useEventBus()) {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                // no @Subscribe method: nothing to deliver
            }
        }
        initView(view);
        initData(savedInstanceState);
        isViewCreated = true;
        if (getUserVisibleHint()) {
            onVisible();
        }
        lazyLoadIfShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isViewCreated && changed) {
            if (isVisibleToUser) onVisible(); else onInvisible();
        }
        lazyLoadIfShown();
    }

    private void lazyLoadIfShown() {
        if (isViewCreated && !lazyLoaded && (getUserVisibleHint() || !isLazyLoad())) {
            lazyLoaded = true;
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        viewDestroyed.onComplete();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        isViewCreated = false;
        lazyLoaded = false;
        super.onDestroyView();
    }

    protected abstract int getLayoutId();

    protected void initView(View view) {
    }

    protected void initData(@Nullable Bundle savedInstanceState) {
    }

    protected boolean useEventBus() {
        return true;
    }

    protected void lazyLoad() {
    }

    protected boolean isLazyLoad() {
        return true;
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    public <T> ObservableTransformer<T, T> bindToLifecycle() {
        CompletableSubject until = viewDestroyed;
        return upstream -> upstream.takeUntil(until.toObservable());
    }

    @Override
    public <T> ObservableTransformer<T, T> getLifecycleProvider() {
        return bindToLifecycle();
    }

    // ---- loading dialog ----

    private LoadingDialog.LoadingController loading;

    @Override
    public void showLoading(String message) {
        hideLoading();
        if (getActivity() != null) {
            loading = new LoadingDialog.LoadingController(getActivity());
            loading.setMessage(message);
            loading.show(false, false).show();
        }
    }

    @Override
    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    public <T> ObservableTransformer<BaseResp<T>, BaseResp<T>> bindLifecycle() {
        return bindToLifecycle();
    }
}
