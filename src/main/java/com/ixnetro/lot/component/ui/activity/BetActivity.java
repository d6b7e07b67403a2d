/*
 * Hosts a BetFragment for the lottery from "data" and titles the screen with the lottery's name.
 * bindPlays fills the fragment's plays and label, and choose keeps the label and the fragment's
 * play in step. Both bindPlays and takeBetList are static so that other screens holding a
 * BetFragment can reuse them. Results arriving at the activity are passed to takeBetList, which
 * hands the fragment the bet list's remaining bets.
 */
package com.ixnetro.lot.component.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.ui.BaseActivity;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.base.widget.TitleBarView;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.list.BetFragment;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.model.PlayWayTypeModel;
import com.ixnetro.lot.okhttp.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The bet screen a room's bet button opens over the room (extras "data" the room's lottery,
 * "initMessage" the room): BetFragment on the lottery's plays, the first one chosen, the play's
 * name above it choosing another. closeBetPopup closes it, handing the room and the lottery
 * back ("ServerInitMessage", "data").
 */
public class BetActivity extends BaseActivity {
    private LotteryModel lottery;
    private BetFragment betFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bet;
    }

    @Override
    protected boolean needTitleBar() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        lottery = getIntent().getParcelableExtra("data");
        ((TitleBarView) findViewById(R.id.title_bar)).setTitleMainText(lottery.name);
        betFragment = BetFragment.newInstance(lottery);
        // commitNow attaches the fragment synchronously, so it is in place before bindPlays' reply
        // can call into it.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_bet, betFragment).commitNow();
        bindPlays(this, betFragment, lottery);
    }

    public void closeBetPopup() {
        // The room extra is passed back unchanged, only under a different key.
        setResult(RESULT_OK, new Intent().putExtra("ServerInitMessage", getIntent().getSerializableExtra("initMessage")).putExtra("data", lottery));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        takeBetList(betFragment, requestCode, data);
    }

    /** Loads the lottery's plays into the fragment; the host's tv_bet_play shows the play and picks another. */
    static void bindPlays(BaseActivity host, BetFragment fragment, LotteryModel lottery) {
        ApiClient.getInstance().getPlayWays(lottery.lotteryId).compose(ApiSchedulers.applySchedulers()).compose(host.bindToLifecycle())
                .subscribe(new ApiCallback<List<PlayWayTypeModel>>(host) {
                    @Override
                    protected void onSuccess(long systemTime, List<PlayWayTypeModel> types) {
                        List<PlayWayModel> plays = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        // Flattens every type's plays into one list in type order; names[i] is the
                        // label of plays[i], so the dialog's "which" index picks the matching
                        // play.
                        for (PlayWayTypeModel type : types) {
                            for (PlayWayModel play : type.playWays) {
                                plays.add(play);
                                names.add(play.subPlayWayModel.name);
                            }
                        }
                        // The fragment gets its own copy of the type list.
                        fragment.setPlayWayTypes(new ArrayList<>(types));
                        TextView label = host.findViewById(R.id.tv_bet_play);
                        // Starts on the first play of the first type.
                        choose(fragment, label, plays.get(0));
                        label.setOnClickListener(v -> new AlertDialog.Builder(host)
                                .setItems(names.toArray(new String[0]), (dialog, which) -> choose(fragment, label, plays.get(which))).show());
                    }

                    @Override
                    protected void onError(int code, String msg) {
                        ToastUtils.show(msg);
                    }
                });
    }

    private static void choose(BetFragment fragment, TextView label, PlayWayModel play) {
        fragment.setPlayWayModel(play);
        label.setText(play.subPlayWayModel.name);
    }

    /** The bet list's answer (request 3 of the fragment): the bets still on it. */
    static void takeBetList(BetFragment fragment, int requestCode, Intent data) {
        // When a support Fragment starts an activity for a result, the activity receives a request
        // code with extra bits above the low 16, so masking with 0xffff recovers the fragment's
        // own code 3. Null data is ignored.
        if ((requestCode & 0xffff) == 3 && data != null) {
            fragment.setBetList(data.getParcelableArrayListExtra("BetListActivity"));
        }
    }
}
