/*
 * Confirms a pick and collects the money per bet, then reports the choice through
 * BetConfirmCallback. The builder carries the count, odds, prize range, balance, rebate and last
 * unit price. onCreate fills the labels, recomputes the total on each edit of the unit field, then
 * seeds that field. Both buttons read the typed unit in cents through unitFee. The quick button
 * also refuses when count times unit exceeds the balance in cents.
 */
package com.ixnetro.lot.component.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Confirms a pick: the count, the money per bet (yuan; the last one used, else 2), the total, the
 * odds and the balance. "加入投注单" adds it to the bet list; "快捷投注" places it at once, when the
 * balance covers the total, optionally to be shared into the chat room.
 */
public class BetConfirmDialog extends Dialog {

    /**
     * Both methods report the unit in cents; onQuickBetConfirm adds whether the share box was
     * checked, and that box is only visible with showShare.
     */
    public interface BetConfirmCallback {
        /** unitPrice in cents. */
        void onBetConfirm(float odds, long unitPrice, float rebate);

        void onQuickBetConfirm(boolean share, float odds, long unitFee, float rebate);
    }

    private final BetConfirmBuilder builder;

    private BetConfirmDialog(BetConfirmBuilder builder) {
        super(builder.activity);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bet_confirm);
        EditText unit = findViewById(R.id.et_confirm_unit);
        TextView total = findViewById(R.id.tv_confirm_total);
        CheckBox share = findViewById(R.id.cb_confirm_share);
        ((TextView) findViewById(R.id.tv_confirm_count)).setText(getContext().getString(R.string.bet_confirm_count, builder.betCount));
        ((TextView) findViewById(R.id.tv_confirm_balance)).setText(getContext().getString(R.string.bet_confirm_balance, money(builder.balance)));
        // With showDiv, the full and half odds are shown, e.g. odds 9.8 gives "9.800/4.900".
        // Otherwise a range is shown when minPrize is positive and below maxPrize, e.g. 1.5 and 9
        // give "1.500~9.000". Else the odds alone are shown.
        String odds = builder.showDiv ? cut(builder.odds) + "/" + cut(builder.odds / 2.0)
                : builder.minPrize > 0 && builder.minPrize < builder.maxPrize ? cut(builder.minPrize) + "~" + cut(builder.maxPrize) : cut(builder.odds);
        ((TextView) findViewById(R.id.tv_confirm_odds)).setText(getContext().getString(R.string.bet_confirm_odds, odds));
        share.setVisibility(builder.showShare ? View.VISIBLE : View.GONE);
        unit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Total in yuan: e.g. unit "2.5" is 250 cents, times 3 bets is 750 cents, shown as
                // "7.50".
                total.setText(getContext().getString(R.string.bet_confirm_total, money(unitFee() * builder.betCount / 100.0)));
            }
        });
        // Set after the watcher is added so the total is filled at once; 200 cents becomes "2" and
        // 250 becomes "2.5".
        unit.setText(BigDecimal.valueOf(builder.unitPrize > 0 ? builder.unitPrize : 200).divide(BigDecimal.valueOf(100)).toPlainString());
        findViewById(R.id.btn_confirm_add).setOnClickListener(v -> {
            if (unitFee() <= 0) {
                ToastUtils.show(getContext().getString(R.string.bet_unit_hint));
                return;
            }
            // The dialog closes before the callback runs; the rebate rate is narrowed to float.
            dismiss();
            builder.callback.onBetConfirm(builder.odds, unitFee(), (float) builder.rebateRate);
        });
        findViewById(R.id.btn_confirm_quick).setOnClickListener(v -> {
            if (unitFee() <= 0) {
                ToastUtils.show(getContext().getString(R.string.bet_unit_hint));
            } else if (unitFee() * builder.betCount > Math.round(builder.balance * 100)) {
                ToastUtils.show(getContext().getString(R.string.bet_balance_short));
            } else {
                dismiss();
                builder.callback.onQuickBetConfirm(share.isChecked(), builder.odds, unitFee(), (float) builder.rebateRate);
            }
        });
    }

    /** The money per bet typed, in cents; 0 when none. */
    private long unitFee() {
        // The text is parsed exactly, moved two places and truncated, so "2.505" gives 250 cents.
        // Empty or non-numeric text throws and yields 0, which both buttons refuse.
        try {
            return new BigDecimal(((EditText) findViewById(R.id.et_confirm_unit)).getText().toString()).movePointRight(2)
                    .setScale(0, RoundingMode.DOWN).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double yuan) {
        return String.format(Locale.CHINA, "%.2f", yuan);
    }

    private static String cut(double odds) {
        // Truncates rather than rounds, so 1.23456 becomes 1.234; going through the float's
        // decimal string keeps 9.8 as 9.800.
        return new BigDecimal(String.valueOf((float) odds)).setScale(3, RoundingMode.DOWN).toPlainString();
    }

    /**
     * Fields left unset stay zero, false or null; callback must be set before a button is tapped.
     */
    public static class BetConfirmBuilder {
        private final Activity activity;
        private final float maxPrize;
        private final float minPrize;
        private final boolean showDiv;
        private float balance;
        private double rebateRate;
        private float odds;
        private int betCount;
        private long unitPrize;
        private BetConfirmCallback callback;
        private boolean showShare;

        /** showDiv: the odds pay in full or half (group sum), shown "p/p÷2". */
        public BetConfirmBuilder(Activity activity, float maxPrize, float minPrize, boolean showDiv) {
            this.activity = activity;
            this.maxPrize = maxPrize;
            this.minPrize = minPrize;
            this.showDiv = showDiv;
        }

        public BetConfirmBuilder setBalance(float balance) {
            this.balance = balance;
            return this;
        }

        public BetConfirmBuilder setRebateRate(double rebateRate) {
            this.rebateRate = rebateRate;
            return this;
        }

        /** The odds the bet is placed at. */
        public BetConfirmBuilder setOdds(float odds) {
            this.odds = odds;
            return this;
        }

        public BetConfirmBuilder setBetCount(int betCount) {
            this.betCount = betCount;
            return this;
        }

        /** The money per bet last used, in cents (0: none yet). */
        public BetConfirmBuilder setUnitPrize(long unitPrize) {
            this.unitPrize = unitPrize;
            return this;
        }

        public BetConfirmBuilder setCallback(BetConfirmCallback callback) {
            this.callback = callback;
            return this;
        }

        public BetConfirmBuilder setShowShare(boolean showShare) {
            this.showShare = showShare;
            return this;
        }

        public BetConfirmDialog build() {
            return new BetConfirmDialog(this);
        }
    }
}
