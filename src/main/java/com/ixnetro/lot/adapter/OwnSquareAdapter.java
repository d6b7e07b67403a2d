/*
 * Binds each square to a row showing its name and routes taps. A square marked needLogin while no
 * user is logged in goes to the registered login listener, and the tap does nothing if no listener
 * is set. Any other square opens WBVCommonActivity, passing the square's name as "title" and its
 * url as "url".
 */
package com.ixnetro.lot.adapter;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.activity.WBVCommonActivity;
import com.ixnetro.lot.model.SquareItemModel;

import java.util.List;

/**
 * The Mine tab's squares: a tap opens the square's page, or, for a square that needs a login while
 * nobody is logged in, asks the login listener.
 */
public class OwnSquareAdapter extends BaseQuickAdapter<SquareItemModel, BaseViewHolder> {

    public interface OnLoginClickListener {
        void onLoginClick();
    }

    private OnLoginClickListener loginClickListener;

    public OwnSquareAdapter(@Nullable List<SquareItemModel> data) {
        super(R.layout.item_own_square, data);
        // The handler is set once here and reads loginClickListener only when a tap happens, so a
        // listener set later through setOnLoginClickListener still takes effect.
        setOnItemClickListener((adapter, view, position) -> {
            SquareItemModel square = getItem(position);
            if (square.needLogin && !UserProvider.getInstance().isLogin()) {
                if (loginClickListener != null) {
                    loginClickListener.onLoginClick();
                }
            } else {
                mContext.startActivity(new Intent(mContext, WBVCommonActivity.class)
                        .putExtra("title", square.name).putExtra("url", square.url));
            }
        });
    }

    public void setOnLoginClickListener(OnLoginClickListener listener) {
        loginClickListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, SquareItemModel item) {
        // Only the name is bound per row; the url and needLogin are read on tap.
        helper.setText(R.id.tv_square_name, item.name);
    }
}
