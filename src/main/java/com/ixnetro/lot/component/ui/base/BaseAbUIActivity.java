package com.ixnetro.lot.component.ui.base;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.ixnetro.base.widget.LoadingDialog;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;

/**
 * A lot screen that sets its own layout, then calls initViews() and initListeners(). Its layout
 * holds a TitleBarView "title_bar": initTitleBar() makes its left text call onTitleBackClick().
 * A result that comes back OK hands its "result" text to onResultReceived.
 */
public abstract class BaseAbUIActivity extends AppCompatActivity {

    private LoadingDialog.LoadingController loading;

    protected abstract void initViews();

    protected void initListeners() {
    }

    /** The keyboard resizes the screen rather than covering its inputs. */
    protected void initWindow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    protected void initTitleBar() {
        ((TitleBarView) findViewById(R.id.title_bar)).setOnLeftTextClickListener(v -> onTitleBackClick());
    }

    protected void setTitleText(String title) {
        ((TitleBarView) findViewById(R.id.title_bar)).setTitleMainText(title);
    }

    protected void onTitleBackClick() {
        onBackPressed();
    }

    protected void showLoading(String msg, boolean cancelable, boolean cancelOnTouchOutside) {
        hideLoading();
        loading = new LoadingDialog.LoadingController(this);
        loading.setMessage(msg);
        loading.show(cancelable, cancelOnTouchOutside).show();
    }

    protected void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            onResultReceived(requestCode, data.getStringExtra("result"));
        }
    }

    protected void onResultReceived(int requestCode, String result) {
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
