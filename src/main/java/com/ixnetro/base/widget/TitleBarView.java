package com.ixnetro.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnetro.base.R;

/**
 * A screen's title bar: the left text (back), the title, and a right text; the title and right
 * text come from the layout (tbvTitle, tbvRight) or from code.
 */
public class TitleBarView extends RelativeLayout {

    private final TextView leftText;
    private final TextView titleText;
    private final TextView rightText;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.base_title_bar, this, true);
        leftText = findViewById(R.id.tv_title_left);
        titleText = findViewById(R.id.tv_title_main);
        rightText = findViewById(R.id.tv_title_right);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
        titleText.setText(a.getString(R.styleable.TitleBarView_tbvTitle));
        rightText.setText(a.getString(R.styleable.TitleBarView_tbvRight));
        a.recycle();
    }

    public void setOnLeftTextClickListener(View.OnClickListener listener) {
        leftText.setOnClickListener(listener);
    }

    public void setTitleMainText(String title) {
        titleText.setText(title);
    }

    /** The listener gets the right text itself. */
    public void setOnRightTextClickListener(View.OnClickListener listener) {
        rightText.setOnClickListener(listener);
    }

    public void setRightVisible(boolean visible) {
        rightText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- a screen's own view at the right ----

    /** A screen that puts its own view (a View) at the bar's right, with its click listener. */
    public interface TitleBarCallback {
        Object getRightView();

        View.OnClickListener getRightClickListener();
    }

    public void setTitleBarCallback(TitleBarCallback callback) {
        View right = (View) callback.getRightView();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        right.setPadding(rightText.getPaddingLeft(), 0, rightText.getPaddingRight(), 0);
        right.setOnClickListener(callback.getRightClickListener());
        removeView(rightText);
        addView(right, params);
    }
}
