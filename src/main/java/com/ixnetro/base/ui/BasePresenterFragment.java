/*
 * Gives a subclass its presenter before any view exists, then runs the view hooks in a fixed order
 * and keeps at most one loading dialog open. onCreate builds the presenter by reflection;
 * onViewCreated runs initView and then loadData, so loadData can use the views initView set up.
 * viewCreated is true only from the end of onViewCreated until onDestroyView starts. EventBus
 * registration is off unless needsEventBus() returns true, and it is undone when the view goes.
 */
package com.ixnetro.base.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnetro.base.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.ParameterizedType;

/**
 * A page driven by a presenter P (made from the class's type argument, with a public no-arg
 * constructor and attach(view) when it has one): inflates getLayoutId(), calls initView and
 * loadData, registers on the EventBus when needsEventBus(), then viewCreated is true.
 */
public abstract class BasePresenterFragment<P> extends Fragment {

    protected P presenter;
    protected boolean viewCreated;
    private LoadingDialog.LoadingController loading;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The type argument is read from the direct superclass, so the subclass must be
            // declared as extending BasePresenterFragment with a concrete type. A deeper or raw
            // subclass makes this cast throw ClassCastException, which is not caught.
            Class<P> type = (Class<P>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // Needs an accessible no-arg constructor; if it is missing, the exception is rethrown
            // below as IllegalStateException.
            presenter = type.newInstance();
            // getMethod finds only a public attach whose parameter is exactly this fragment's
            // runtime class. An attach taking a supertype is not found, and the presenter then
            // stays without a view.
            type.getMethod("attach", getClass()).invoke(presenter, this);
        } catch (NoSuchMethodException e) {
            // a presenter that needs no view
        } catch (ReflectiveOperationException e) {
            // Any other reflective failure, including an exception thrown inside attach, stops the
            // fragment's creation.
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        loadData(savedInstanceState);
        // Here register is not wrapped in a try, so a subclass that returns true must have at
        // least one @Subscribe method; otherwise EventBus throws.
        if (needsEventBus()) EventBus.getDefault().register(this);
        viewCreated = true;
    }

    @Override
    public void onDestroyView() {
        // Cleared before teardown so that code running during it sees the view as gone.
        viewCreated = false;
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    protected abstract int getLayoutId();

    protected void initView(View view) {
    }

    protected void loadData(@Nullable Bundle savedInstanceState) {
    }

    protected boolean needsEventBus() {
        return false;
    }

    protected void showLoading(String msg) {
        // The old dialog is closed first, so repeated calls replace it instead of stacking a
        // second one.
        hideLoading();
        loading = new LoadingDialog.LoadingController(getActivity());
        loading.setMessage(msg);
        loading.show(true, false).show();
    }

    protected void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
