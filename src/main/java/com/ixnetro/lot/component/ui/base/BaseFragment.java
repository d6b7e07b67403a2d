/*
 * Gives lot pages a shared lifecycle. The view is built once and kept when the view is recreated,
 * and data loading runs once per instance after the activity exists. A first-show hook fires on
 * the first resume while visible. A CompletableSubject completed in onDestroy lets bindLifecycle
 * cut off streams, and showLoading keeps a single loading dialog, so a new one replaces the old.
 */
package com.ixnetro.lot.component.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.widget.LoadingDialog;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.CompletableSubject;

/**
 * A lot page: createView() (or createContentView()) makes the view, loadData() and initData() then
 * run once the activity exists, after which isPrepared is true; onFirstShow() runs when the page is
 * first resumed while visible. Streams composed with bindLifecycle() end when the page is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Kept across onDestroyView, so coming back to the page reuses the built view instead of
     * calling createView again.
     */
    protected View rootView;
    protected FragmentActivity activity;
    protected boolean isPrepared;
    private LoadingDialog.LoadingController loading;
    /**
     * Completes once in onDestroy, which ends every stream composed with bindLifecycle.
     */
    private final CompletableSubject destroyed = CompletableSubject.create();
    private boolean shown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        if (rootView == null) {
            rootView = createView();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Guarded so that a recreated view does not reload; loadData always runs before initData.
        if (!isPrepared) {
            loadData();
            initData();
            isPrepared = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page resumed while its visible hint is false waits for a later resume; the shown flag
        // makes the hook fire at most once.
        if (!shown && getUserVisibleHint()) {
            shown = true;
            onFirstShow();
        }
    }

    @Override
    public void onDestroyView() {
        // The kept view must leave its old parent here, since a view can have only one parent and
        // the next onCreateView returns the same view for a new container.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destroyed.onComplete();
        hideLoading();
        super.onDestroy();
    }

    protected View createView() {
        return createContentView();
    }

    protected View createContentView() {
        return null;
    }

    protected void loadData() {
    }

    protected void initData() {
    }

    protected void onFirstShow() {
    }

    protected boolean isLoggedIn() {
        return UserProvider.getInstance().isLogin();
    }

    /**
     * Builds the dialog on the activity stored by onCreateView, so it is meant for use once the
     * view exists.
     */
    protected void showLoading(String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        hideLoading();
        loading = new LoadingDialog.LoadingController(activity);
        loading.setMessage(msg);
        loading.show(cancelable, canceledOnTouchOutside).show();
    }

    protected void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /** For an answer envelope of T. */
    public <T> ObservableTransformer<BaseResp<T>, BaseResp<T>> bindLifecycle() {
        return upstream -> upstream.takeUntil(destroyed.toObservable());
    }
}
