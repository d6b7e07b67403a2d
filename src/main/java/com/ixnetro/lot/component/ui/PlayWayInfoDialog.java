/*
 * Builds a dialog that lists a play's rule, example and short text, each under its own
 * string-resource heading, in a scrolling TextView. The static factory packs the three texts, a 16
 * dp padding and a 300 dp width into the arguments, and setPadding and setWidth overwrite those
 * values before show(FragmentManager) adds the dialog under a fixed tag. onCreateView and onStart
 * read everything back from the arguments, so the dialog rebuilds the same way when it is
 * recreated.
 */
package com.ixnetro.lot.component.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnetro.lot.R;

/** How a play works: its rule, an example and the short text, in a dialog of the width and padding given (dp). */
public class PlayWayInfoDialog extends DialogFragment {

    public static PlayWayInfoDialog show(String info, String example, String simpleInfo) {
        PlayWayInfoDialog dialog = new PlayWayInfoDialog();
        Bundle args = new Bundle();
        // Texts are stored by position, so their order must match the titles array in
        // onCreateView.
        args.putStringArray("texts", new String[] {info, example, simpleInfo});
        args.putInt("padding", 16);
        args.putInt("width", 300);
        dialog.setArguments(args);
        return dialog;
    }

    public PlayWayInfoDialog setPadding(int dp) {
        getArguments().putInt("padding", dp);
        return this;
    }

    public PlayWayInfoDialog setWidth(int dp) {
        getArguments().putInt("width", dp);
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, "PlayWayInfoDialog");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String[] texts = getArguments().getStringArray("texts");
        int[] titles = {R.string.bet_play_info, R.string.bet_play_example, R.string.bet_play_simple};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            // A null or empty text is skipped together with its heading, so a play with no example
            // shows only two sections.
            if (texts[i] != null && !texts[i].isEmpty()) text.append(getString(titles[i])).append("\n").append(texts[i]).append("\n\n");
        }
        TextView view = new TextView(getContext());
        // Converts dp to pixels, e.g. 16 dp at density 2.0 gives 32 px.
        int padding = (int) (getArguments().getInt("padding") * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // trim drops the blank lines left after the last section.
        view.setText(text.toString().trim());
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(view);
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        int width = (int) (getArguments().getInt("width") * getResources().getDisplayMetrics().density);
        // The window exists only once the dialog is started, so the width is set here; the height
        // follows the content.
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
