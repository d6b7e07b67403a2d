package com.ixnetro.lot.component.ui.activity;

import android.os.Bundle;

import com.ixnetro.lot.R;

/** The match results of a football lottery (extra "key_lottery_id"), issue by issue, a match a line. */
public class FootballLotteryActivity extends SingleLotLuckyActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
        show(getString(R.string.bet_football_results), getIntent().getIntExtra("key_lottery_id", 0));
    }

    @Override
    protected CharSequence numbers(String luckyNumbers) {
        return luckyNumbers.replace(",", "\n");
    }
}
