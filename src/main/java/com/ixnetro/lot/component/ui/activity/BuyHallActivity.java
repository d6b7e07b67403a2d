package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.list.BetFragment;
import com.ixnetro.lot.component.ui.list.ChatMediaFragment;
import com.ixnetro.lot.event.BetSuccessEvent;
import com.ixnetro.lot.model.LotteryModel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The media hall of a lottery (extra "data", from a row of the buy hall): the lottery's bet board
 * (BetFragment, as on BetActivity) over the hall's chat (ChatMediaFragment). The title bar's right
 * text closes the board to the hall ("大厅") and opens it again ("投注"); a quick bet shared to the
 * room closes it too (BetSuccessEvent). In hall mode (board closed) the room follows the lottery.
 */
public class BuyHallActivity extends BaseActivity {
    private LotteryModel lottery;
    private BetFragment betFragment;
    private View board;
    private TextView toggle;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_hall;
    }

    @Override
    protected boolean needTitleBar() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        lottery = getIntent().getParcelableExtra("data");
        TitleBarView titleBar = findViewById(R.id.title_bar);
        titleBar.setTitleMainText(lottery.name);
        titleBar.setOnRightTextClickListener(v -> showBoard(isInHallMode()));
        board = findViewById(R.id.ll_bet_board);
        toggle = findViewById(R.id.tv_title_right);
        betFragment = BetFragment.newInstance(lottery);
        getSupportFragmentManager().beginTransaction().add(R.id.fl_chat, ChatMediaFragment.newInstance(0))
                .add(R.id.fl_bet, betFragment).commitNow();
        BetActivity.bindPlays(this, betFragment, lottery);
    }

    public LotteryModel getSelectedLottery() {
        return lottery;
    }

    public boolean isInHallMode() {
        return board.getVisibility() != View.VISIBLE;
    }

    private void showBoard(boolean show) {
        board.setVisibility(show ? View.VISIBLE : View.GONE);
        betFragment.setUserVisibleHint(show);
        toggle.setText(show ? "大厅" : "投注");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BetSuccessEvent event) {
        showBoard(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BetActivity.takeBetList(betFragment, requestCode, data);
    }
}
