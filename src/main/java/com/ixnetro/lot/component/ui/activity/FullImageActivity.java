/*
 * Loads the "imageUrl" extra into a zoomable GestureImageView. With a "pos" extra it animates in
 * from that packed position, and back or a single tap animates it out to that position. It
 * finishes without a transition once the exit reaches position 0. Without "pos", back closes the
 * screen at once.
 */
package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.animation.ViewPosition;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.lot.R;

/**
 * A chat image full screen ("imageUrl"), to zoom and pan; it opens from where the bubble was
 * ("pos", a packed ViewPosition) and a tap or back closes it there again.
 */
public class FullImageActivity extends BaseActivity {

    private GestureImageView image;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_full_image;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        image = findViewById(R.id.giv_full_image);
        Glide.with(this).load(getIntent().getStringExtra("imageUrl")).into(image);
        image.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A tap goes through onBackPressed so that it takes the same exit path as the back
                // key.
                onBackPressed();
                return true;
            }
        });
        String pos = getIntent().getStringExtra("pos");
        if (pos != null) {
            image.getPositionAnimator().addPositionUpdateListener((position, isLeaving) -> {
                // Position 0 while leaving means the exit animation has ended.
                if (position == 0f && isLeaving) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
            // The entry animates only on first creation; after recreation it jumps straight into
            // place.
            image.getPositionAnimator().enter(ViewPosition.unpack(pos), savedInstanceState == null);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press during a running exit falls through to the default, which closes at once.
        if (getIntent().getStringExtra("pos") != null && !image.getPositionAnimator().isLeaving()) {
            image.getPositionAnimator().exit(true);
        } else {
            super.onBackPressed();
        }
    }
}
