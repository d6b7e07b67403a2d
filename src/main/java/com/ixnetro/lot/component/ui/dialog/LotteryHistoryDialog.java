/*
 * Shows a lottery's recent draws in a dialog titled with the play's top name. The builder owns the
 * network call: build stores the dialog it creates, onCreate asks the builder to refresh, and the
 * result is drawn into the dialog only while it is still showing. build must come before refresh,
 * since refresh reaches the dialog through that stored field.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.lot.R;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.List;

/** The latest draws of a lottery, under the play being picked; refresh() loads them again. */
public class LotteryHistoryDialog extends Dialog {

    public interface LotteryHistoryDismissListener {
        void onDismiss();
    }

    private final LotteryHistoryBuilder builder;

    private LotteryHistoryDialog(LotteryHistoryBuilder builder) {
        super(builder.activity);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lottery_history);
        String title = getContext().getString(R.string.bet_history);
        ((TextView) findViewById(R.id.tv_history_title)).setText(builder.playWay == null ? title : title + " · " + builder.playWay.topPlayName);
        builder.refresh();
    }

    public void setDismissListener(LotteryHistoryDismissListener listener) {
        // Wraps the listener so it receives no DialogInterface; a later call replaces the earlier
        // one.
        setOnDismissListener(d -> listener.onDismiss());
    }

    private void show(List<LotteryLuckyNumModel> draws) {
        LinearLayout rows = findViewById(R.id.ll_history_rows);
        rows.removeAllViews();
        // At most 20 draws are listed, in the order received; old rows are removed first, so a
        // refresh replaces them.
        for (int i = 0; i < draws.size() && i < 20; i++) {
            TextView row = new TextView(getContext());
            row.setPadding(0, 8, 0, 8);
            row.setText(getContext().getString(R.string.bet_last_draw, draws.get(i).issue, draws.get(i).luckyNumbers));
            rows.addView(row);
        }
    }

    /**
     * Holds the lottery and play, and keeps the last built dialog for refresh to fill.
     */
    public static class LotteryHistoryBuilder {
        private final Activity activity;
        private final int lotteryId;
        private final PlayWayModel playWay;
        private LotteryHistoryDialog dialog;

        public LotteryHistoryBuilder(Activity activity, int lotteryId, PlayWayModel playWay) {
            this.activity = activity;
            this.lotteryId = lotteryId;
            this.playWay = playWay;
        }

        public LotteryHistoryDialog build() {
            dialog = new LotteryHistoryDialog(this);
            return dialog;
        }

        /** Loads the draws again into the dialog. */
        public void refresh() {
            ApiClient.getInstance().getHistory(lotteryId).compose(ApiSchedulers.applySchedulers())
                    .subscribe(new ApiCallback<List<LotteryLuckyNumModel>>(activity) {
                        @Override
                        protected void onSuccess(long systemTime, List<LotteryLuckyNumModel> draws) {
                            // A reply that arrives after the dialog was dismissed is dropped.
                            if (dialog.isShowing()) dialog.show(draws);
                        }
                    });
        }
    }
}
