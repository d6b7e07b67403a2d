/*
 * Runs the betting screen for one lottery: it shows the last draw, the issue countdown and the
 * account balance, and lets the user pick numbers in a BetAdapter grid built from a PlayWayModel.
 * The host passes in play-way data, and setPlayWayModel then resets the grid and the odds display.
 * Manual picks reach betCount and maxPrize through BetChangeListener, while shaking the device or
 * tapping the shake button fills the grid through randomPickNumbers, which chooses a picker by
 * play type. The next button opens BetConfirmDialog, and BetConfirmListener either adds a
 * BetInfoModel to betList and opens BetListActivity, or sends a quick order through
 * ApiClient.submitBet. LotteryEvent posts from EventBus update the issue labels and the draw
 * display while the page is visible.
 */
package com.ixnetro.lot.component.ui.list;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.chatinput.utils.KeyboardUtils;
import com.ixnetro.base.listener.SafeClickListener;
import com.ixnetro.base.model.UserModel;
import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.base.rx.ApiSchedulers;
import com.ixnetro.base.provider.UserProvider;
import com.ixnetro.base.ui.BaseFragment2;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.base.utils.PrefUtils;
import com.ixnetro.base.utils.ToastUtils;
import com.ixnetro.lot.R;
import com.ixnetro.lot.adapter.BetAdapter;
import com.ixnetro.lot.adapter.BetRowAdapter;
import com.ixnetro.lot.component.ui.PlayWayInfoDialog;
import com.ixnetro.lot.component.ui.activity.BetActivity;
import com.ixnetro.lot.component.ui.activity.BetListActivity;
import com.ixnetro.lot.component.ui.activity.BuyHallActivity;
import com.ixnetro.lot.component.ui.activity.LoginActivity2;
import com.ixnetro.lot.component.ui.activity.LongDragonActivity;
import com.ixnetro.lot.component.ui.activity.OrderRecordsActivity;
import com.ixnetro.lot.component.ui.activity.RechargeIndexActivity2;
import com.ixnetro.lot.component.ui.activity.SingleLotLuckyActivity;
import com.ixnetro.lot.component.ui.dialog.BetConfirmDialog;
import com.ixnetro.lot.component.ui.dialog.LotteryHistoryDialog;
import com.ixnetro.lot.component.ui.dialog.TipDialog;
import com.ixnetro.lot.event.BetSuccessEvent;
import com.ixnetro.lot.event.CountdownEvent;
import com.ixnetro.lot.event.LotteryEvent;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.model.BetInfoModel;
import com.ixnetro.lot.model.LotteryLuckyNumModel;
import com.ixnetro.lot.model.LotteryModel;
import com.ixnetro.lot.model.PlayWayLayoutModel;
import com.ixnetro.lot.model.PlayWayModel;
import com.ixnetro.lot.model.PlayWayTypeModel;
import com.ixnetro.lot.model.RecordDetailModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.BetCountCalculator;
import com.ixnetro.lot.util.BetNumberFormatter;
import com.ixnetro.lot.util.ChatFlagUtil;
import com.ixnetro.lot.util.DialogManager;
import com.ixnetro.lot.util.LogUtil;
import com.ixnetro.lot.util.LotteryTracker;
import com.ixnetro.lot.util.OddsCalculator;
import com.ixnetro.lot.util.OpenResultRenderer;
import com.ixnetro.lot.util.PlayMethodUtils;
import com.ixnetro.lot.util.RandomUtils;
import com.ixnetro.lot.util.TimeFormatUtil;
import com.ixnetro.lot.util.UserSession;
import com.ixnetro.lot.view.menu.FloatingMenuItem;
import com.ixnetro.lot.view.menu.FloatingMenuLayout;

import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BetFragment extends BaseFragment2 {

    /**
     * Obtained in initView. registerSensor registers the shake listener in onResume, and onPause
     * unregisters it.
     */
    private SensorManager sensorManager;
    private ListView layoutList;
    private TextView acctBalanceText;
    private TextView betNumText;
    private TextView limitText;
    private TextView betMoneyText;
    private LinearLayout openResultLayout;
    private TextView lastIssueText;
    private TextView buyIssueText;
    private TextView countdownText;
    private TextView remindDotText;
    private RelativeLayout buyListLayout;
    /**
     * Created by whichever of setPlayWayModel or randomPickNumbers runs first. Each of its row
     * adapters holds a selection map from number index to selected flag, and the random pickers
     * overwrite those maps directly.
     */
    private BetAdapter betAdapter;
    // 玩法数据
    private PlayWayModel playWayModel;
    // 摇一摇监听器
    private ShakeListener shakeListener;
    // 上次摇一摇的时间
    private long lastShakeTime = 0;
    // 赔率说明布局
    private LinearLayout oddsHelpLayout;
    // 赔率简要说明
    private TextView oddsSketchText;
    // 限制布局
    private LinearLayout limitLayout;
    // 最大奖金
    private float maxPrize;
    // 最小奖金
    private float minPrize;
    // 投注注数
    private int betCount = 0;
    // 玩法类型列表
    private ArrayList<PlayWayTypeModel> playWayTypes;
    // 投注列表
    private ArrayList<BetInfoModel> betList = new ArrayList<>();
    // 浮动菜单
    private FloatingMenuLayout floatingMenu;
    // 彩种信息
    private LotteryModel lotteryModel;

    /**
     * Rotated from 0 to 180 degrees when the draw history dialog opens and from 180 to 360 when it
     * closes, so it ends back at its starting angle.
     */
    private ImageView openImage;

    /**
     * Held in a field so the dialog's positive callback can release it, dismiss it and clear the
     * reference.
     */
    private TipDialog warnDialog;

    /**
     * Kept after the dialog is built so receiveLottery can call refresh on the open history dialog
     * once the pending draw numbers arrive.
     */
    private LotteryHistoryDialog.LotteryHistoryBuilder mDialogBuilder;
    private LotteryHistoryDialog mHistoryDialog;
    // 开奖号码未出时置位，开出后刷新开奖记录对话框
    private boolean pendingHistoryClose = false;

    /**
     * Obtained in initView. vibrateShake checks it for null before use, because it stays null if
     * initView fails before reaching that line.
     */
    private Vibrator vibrator;
    /**
     * Reused across calls. showShakeOffTip builds a new one only when there is none, or when the
     * current one is not showing.
     */
    private TipDialog shakeTipDialog;

    /**
     * 摇一摇监听器
     */
    private final class ShakeListener implements SensorEventListener {

        /**
         * Reacts only while shakeActive is set, so a listener that is still registered does
         * nothing after onInvisible.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 仅在页面可见时响应摇一摇
            if (!shakeActive) return;
            int sensorType = event.sensor.getType();
            float[] values = event.values;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Android reports accelerometer readings in m/s², so any single axis above 16 in
                // either direction counts as a shake.
                if (Math.abs(values[0]) > 16 || Math.abs(values[1]) > 16 || Math.abs(values[2]) > 16) {
                    long currentTime = TimeFormatUtil.now();
                    // Debounces shakes against the last accepted one. With accepted shakes at 1000
                    // and then readings at 2500 and 3100, the 2500 reading is ignored (gap 1500)
                    // and the 3100 reading fires (gap 2100).
                    if (currentTime - lastShakeTime > 2000) {
                        lastShakeTime = currentTime;
                        randomPickNumbers();
                        vibrateShake();
                    }
                }
            }
        }

        /**
         * Accuracy changes are not used.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Stores the model in the arguments under "LotteryModelData" and also in the field. initView
     * reloads the field from the arguments, so the argument copy is the one a recreated fragment
     * gets back.
     */
    public static BetFragment newInstance(LotteryModel lotteryModel){
        BetFragment betFragment = new BetFragment();
        Bundle args = new Bundle();
        args.putParcelable("LotteryModelData",lotteryModel);
        betFragment.setArguments(args);
        betFragment.lotteryModel = lotteryModel;
        return betFragment;
    }

    /**
     * The list is only forwarded to BetListActivity in the intents built by the buy-list click and
     * by onBetConfirm.
     */
    public void setPlayWayTypes(ArrayList<PlayWayTypeModel> playWayTypes){
        this.playWayTypes = playWayTypes;
    }
    /**
     * Writes to views bound in initView, so call it only after the view exists. The odds label
     * shows the real price cut to three decimals, so 1.98765 shows as "1.987". For combinationSum
     * in a FrequentLottery class it shows price and half price, so 19.5 shows as "19.500/9.750".
     */
    public void setPlayWayModel(PlayWayModel playWayModel){
        this.playWayModel = playWayModel;

        if(!this.playWayModel.subPlayWayModel.isShowOdds()){
            limitText.setVisibility(View.INVISIBLE);
            limitLayout.setVisibility(View.INVISIBLE);
        }else{
            limitLayout.setVisibility(View.VISIBLE);
            limitText.setVisibility(View.VISIBLE);
            limitText.setText(BigDecimal.valueOf(playWayModel.subPlayWayModel.getRealPrice())
                    .setScale(3, RoundingMode.DOWN).toPlainString());
            if(!TextUtils.isEmpty(playWayModel.lotteryMethodName) &&
                    playWayModel.lotteryMethodName.contains("combinationSum") &&
                    !TextUtils.isEmpty(playWayModel.lotteryClassName) &&
                    playWayModel.lotteryClassName.contains("FrequentLottery")){
                String realPrice = BigDecimal.valueOf(playWayModel.subPlayWayModel.getRealPrice())
                        .setScale(3, RoundingMode.DOWN).toPlainString()+"/"+BigDecimal.valueOf(playWayModel.subPlayWayModel.getRealPrice()/2.0)
                        .setScale(3, RoundingMode.DOWN).toPlainString();
                limitText.setText(realPrice);
            }
        }


        // When the sub play's maxPrize is not positive, the odds help row shows the sub play's
        // name in place of a prize figure.
        if(!(playWayModel.subPlayWayModel.maxPrize > 0)){
            oddsHelpLayout.setVisibility(View.VISIBLE);
            oddsSketchText.setVisibility(View.VISIBLE);
            oddsSketchText.setText(playWayModel.subPlayWayModel.name);
        }else{
            oddsHelpLayout.setVisibility(View.GONE);
        }
        // The adapter is created and attached once. Later calls swap the model into the same
        // adapter and redraw the list.
        if(this.betAdapter == null){
            this.betAdapter = new BetAdapter(getContext(), this.playWayModel);
            this.layoutList.setAdapter(betAdapter);
            betAdapter.setOnBetChangedListener(new BetChangeListener());
        }
        else{
            this.betAdapter.setPlayWayModel(this.playWayModel);
            this.betAdapter.notifyDataSetChanged();
        }
        // maxPrize starts as the real price and minPrize as the sub play's minPrize. Both feed the
        // confirm dialog and each BetInfoModel.
        this.maxPrize = (float)playWayModel.subPlayWayModel.getRealPrice();
        this.minPrize = (float)playWayModel.subPlayWayModel.minPrize;
        //注数重置
        this.betCount = 0;
        // The count label is cleared to 0 and the amount to 0.00, because the count belongs to the
        // previous play way.
        betNumText.setText(String.valueOf(betCount));
        betMoneyText.setText(String.format(Locale.CHINA,"%.2f",betCount* 2.0));
    }

    /**
     * 投注变化监听器
     */
    private final class BetChangeListener implements BetAdapter.OnBetChangedListener {
        /**
         * Called by BetAdapter after a manual selection change. The money figure is shown exactly
         * as the adapter reports it, and maxPrize changes only when the adapter supplies prize
         * data.
         */
        @Override
        public void onBetChanged(int betCount, float money, boolean hasPrizeData, double prize) {
            BetFragment.this.betCount = betCount;
            betNumText.setText(String.valueOf(betCount));
            betMoneyText.setText(String.format(Locale.CHINA,"%.2f",money));
            if (hasPrizeData) {
                maxPrize = (float) prize;
            }
        }
    }
    // 页面可见时才响应摇一摇
    private boolean shakeActive = false;
    /**
     * Only stops shake handling. The sensor stays registered until onPause.
     */
    @Override
    protected void onInvisible() {
        super.onInvisible();
        shakeActive = false;
    }
    /**
     * Turns shake handling back on and fetches a fresh balance each time the page becomes visible.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        shakeActive = true;
        refreshBalance();
    }

    /**
     * Gated by "key_allow_shake", which is separate from "key_allow_shake_sel" (the setting that
     * controls picking), so the phone can still vibrate while the shake-off tip is shown. In the
     * Android pattern {100, 300}, the device waits 100 ms and then vibrates for 300 ms, and a
     * repeat index of -1 plays the pattern once.
     */
    private void vibrateShake() {
        boolean allowShake = PrefUtils.getBoolean("key_allow_shake", true);
        if (allowShake) {
            if (vibrator != null && vibrator.hasVibrator()) {
                long[] pattern = {100, 300};
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    // 单选玩法：随机选一行中的一个号码
    private void randomSelectSingle(){
        // Clears every row, then picks one row index between 0 and layout.size()-1. For example,
        // five rows of ten numbers end with exactly one number marked in one random row.
        betAdapter.clearSelection();
        List<PlayWayLayoutModel> layout = playWayModel.layout;
        List<Integer> rowIdx = RandomUtils.randomInts(0, layout.size() - 1, 1);
        int row = rowIdx.get(0);

        List<BetRowAdapter> rows = betAdapter.getRowAdapters();
        // Skips picking when the adapter has built no row adapters yet. The clearSelection call
        // above has already run.
        if (!rows.isEmpty()) {
            BetRowAdapter rowAdapter = rows.get(row);
            PlayWayLayoutModel rowModel = layout.get(row);
            String[] items = rowModel.numbers.split("\\|");
            for (int s = 0; s < items.length; s++) {
                // Marks every slot of the chosen row false first, so the map has an entry for
                // every number before the single random slot is set to true.
                rowAdapter.getSelection().put(s, false);
            }
            List<Integer> slot = RandomUtils.randomInts(0, items.length - 1, 1);
            rowAdapter.getSelection().put(slot.get(0), true);
            rowAdapter.notifyDataSetChanged();
            // The count and, where the odds depend on the numbers, the top prize follow the pick.
            List<Map<Integer, Boolean>> selections = new ArrayList<>();
            for (BetRowAdapter each : rows) selections.add(each.getSelection());
            // Rebuilds the selection list from all rows, not just the picked one, because
            // BetCountCalculator works on the whole grid.
            betCount = BetCountCalculator.calculate(playWayModel, selections);
            // The prize depends on the picked numbers only when odds are hidden, so OddsCalculator
            // recomputes maxPrize in that case alone.
            if (!playWayModel.subPlayWayModel.isShowOdds()) {
                maxPrize = (float) OddsCalculator.calculate(selections, rows, playWayModel.subPlayWayModel.getRealPrice());
            }
            betNumText.setText(String.valueOf(betCount));
            betMoneyText.setText(String.format(Locale.CHINA, "%.2f", betCount * 2.0));
        }
    }

    /**
     * The first layout row's numbers are split on "," into sub-rows and each sub-row on "|" into
     * columns, so "a|b,c|d" gives two sub-rows of two columns. Fresh all-false maps are built,
     * minSel sub-rows are chosen, and column 0 or 1 is set in each. The maps then replace the
     * adapter's selections.
     */
    private void randomSelectDragonTiger(){
        List<PlayWayLayoutModel> layout = playWayModel.layout;
        List<Map<Integer, Boolean>> selList = new ArrayList<>();

        PlayWayLayoutModel rowModel = layout.get(0);
        String [] rows = rowModel.numbers.split(",");
        for (int r=0; r<rows.length; r++){
            Map<Integer, Boolean> sel = new TreeMap<>();
            String [] cols = rows[r].split("\\|");
            for (int c=0; c<cols.length; c++){
                sel.put(c, false);
            }
            selList.add(sel);
        }

        // The layout row's minSel sets how many sub-rows get a pick.
        List<Integer> pickedRows = RandomUtils.randomInts(0, rows.length-1, rowModel.minSel);

        for (int i=0; i<pickedRows.size(); i++){
            List<Integer> cols = RandomUtils.randomInts(0, 1, 1);
            for (int col=0; col<cols.size(); col++){
                Map<Integer, Boolean> map = selList.get(pickedRows.get(i));
                map.put(cols.get(col), true);
            }
        }

        betAdapter.setRowSelections(selList);

        // The count is set to 1 here rather than computed from the maps, whatever minSel was.
        betCount = 1;
        betNumText.setText(String.valueOf(betCount));
        betMoneyText.setText(String.format(Locale.CHINA,"%.2f", betCount * 2.0));
    }
    /**
     * Returns at once when no play way is set, and shows a tip without touching the grid when
     * shake picking is turned off.
     */
    private void randomPickNumbers() {
        if (playWayModel == null) return;
        boolean allowShake = PrefUtils.getBoolean("key_allow_shake_sel", true);
        if (!allowShake) {
            showShakeOffTip();
            return;
        }

        List<PlayWayLayoutModel> layout = playWayModel.layout;
        if (betAdapter == null) betAdapter = new BetAdapter(getContext(), playWayModel);
        // Checks run in order. A sub play with minSel 1 goes to randomSelectSingle before the
        // dragonTiger name is tested, so a dragonTiger sub play with minSel 1 uses the single
        // picker.
        if(playWayModel.subPlayWayModel.minSel==1){
            randomSelectSingle();
            return;
        }
        if(playWayModel.lotteryMethodName.equals("dragonTiger")){
            randomSelectDragonTiger();
            return;
        }
        List<BetRowAdapter> rows = betAdapter.getRowAdapters();

        // PlayMethodUtils.getType decides the picker: type 1 picks per row, type 2 picks
        // accumulated rows, and any other value uses the mixed picker. Each picker leaves its
        // result in betCount.
        if (PlayMethodUtils.getType(playWayModel.lotteryMethodName) == 1) {
            randomPickEachRow(layout, rows);
        } else if (PlayMethodUtils.getType(playWayModel.lotteryMethodName) == 2) {
            randomPickAccumulated(layout, rows);
        } else {
            randomPickMixed(layout, rows);
        }

        // The amount shown is betCount times 2.0 with two decimals, so 3 bets show "6.00".
        betNumText.setText(String.valueOf(betCount));
        betMoneyText.setText(String.format(Locale.CHINA, "%.2f", betCount * 2.0));

        List<Map<Integer, Boolean>> allSelections = new ArrayList<>();
        for (BetRowAdapter row : betAdapter.getRowAdapters()) allSelections.add(row.getSelection());
        // As in randomSelectSingle, maxPrize is recomputed from the selections only when odds are
        // hidden.
        if(!playWayModel.subPlayWayModel.isShowOdds()){
            maxPrize = (float) OddsCalculator.calculate(allSelections, betAdapter.getRowAdapters(), playWayModel.subPlayWayModel.getRealPrice());
        }

    }

    /**
     * A showing tip blocks a new one. Otherwise a new non-cancelable TipDialog is built, but it is
     * only shown while the activity is not finishing.
     */
    private void showShakeOffTip() {
        if (null == shakeTipDialog || (!shakeTipDialog.isShowing() && !activity.isFinishing())) {
            shakeTipDialog = new TipDialog(getActivity(), false);
            shakeTipDialog.setTitle("提示")
                    .setMessage("已关闭摇一摇选号功能，请前往设置-通用设置里开启。")
                    .setConfirmText("确定")
                    .setCallback(new TipDialog.MessageDialogCallback() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {
                            // Releasing and clearing the field lets the next call build a fresh
                            // dialog.
                            shakeTipDialog.release();
                            shakeTipDialog.dismiss();
                            shakeTipDialog = null;
                        }
                    });
            if (!activity.isFinishing()) {
                shakeTipDialog.show();
            }
        }
    }

    /**
     * Row 0 gets one pick. Later rows get minSel-1 picks, or 2 when minSel-1 is zero or less. Each
     * call passes the indexes chosen in earlier rows as the exclusion list. For example, with
     * minSel 3 and two rows of ten, row 0 might get index 4, and row 1 then gets two indexes drawn
     * with 4 excluded.
     */
    private void randomPickAccumulated(List<PlayWayLayoutModel> layout, List<BetRowAdapter> rows) {
        List<Map<Integer, Boolean>> allSelections = new ArrayList<>();
        List<Integer> allSelected = new ArrayList<>();
        for (int i = 0; i < layout.size(); i++) {
            String[] items = layout.get(i).numbers.split("\\|");
            BetRowAdapter rowAdapter = rows.get(i);
            if (i == 0) {
                List<Integer> selected = RandomUtils.randomIntsExcluding(items.length, 1, allSelected);
                allSelected.addAll(selected);
                for (int s = 0; s < items.length; s++) {
                    rowAdapter.getSelection().put(s, false);
                }
                for (Integer val : selected) {
                    rowAdapter.getSelection().put(val, true);
                }
                // Only row 0's pick is handed to the adapter as the picked indexes.
                betAdapter.setPickedIndexes(selected);
            } else {
                // With minSel 1 this would give 0, so the fallback of 2 applies. minSel 4 gives 3
                // picks per later row.
                int count = playWayModel.subPlayWayModel.minSel-1>0?playWayModel.subPlayWayModel.minSel-1 : 2;
                List<Integer> selected = RandomUtils.randomIntsExcluding(items.length, count, allSelected);
                allSelected.addAll(selected);
                for (int s = 0; s < items.length; s++) {
                    rowAdapter.getSelection().put(s, false);
                }
                for (Integer val : selected) {
                    rowAdapter.getSelection().put(val, true);
                }
            }
            rowAdapter.notifyDataSetChanged();
            allSelections.add(rowAdapter.getSelection());
        }
        betCount = BetCountCalculator.calculate(playWayModel, allSelections);
    }

    /**
     * Each row draws its own minSel indexes, and every earlier row's picks go in as the exclusion
     * list. For example, three rows of ten with minSel 1 can yield indexes 2, 7 and 0.
     */
    private void randomPickEachRow(List<PlayWayLayoutModel> layout, List<BetRowAdapter> rows) {
        List<Integer> exclude = new ArrayList<>();
        List<Map<Integer, Boolean>> allSelections = new ArrayList<>();
        for (int i = 0; i < layout.size(); i++) {
            String[] items = layout.get(i).numbers.split("\\|");
            List<Integer> selected = RandomUtils.randomIntsExcluding(items.length, layout.get(i).minSel, exclude);
            exclude.addAll(selected);
            BetRowAdapter rowAdapter = rows.get(i);
            for (int s = 0; s < items.length; s++) {
                rowAdapter.getSelection().put(s, false);
            }
            for (Integer val : selected) {
                rowAdapter.getSelection().put(val, true);
            }
            rowAdapter.notifyDataSetChanged();
            allSelections.add(rowAdapter.getSelection());
            // Only for row 0 of the listed play methods are the picks also passed to
            // setPickedIndexes. Some names are matched with contains and others must match
            // exactly.
            if(i== 0 && (
                    playWayModel.lotteryMethodName.contains("duplex2in2")
                    || playWayModel.lotteryMethodName.contains("2duplex")
                    || playWayModel.lotteryMethodName.contains("optionalImproper6")
                    || playWayModel.lotteryMethodName.contains("optionalImproper7")
                    || playWayModel.lotteryMethodName.contains("optionalImproper8")
                    || playWayModel.lotteryMethodName.contains("optionalImproper9")
                    || playWayModel.lotteryMethodName.contains("optionalImproper10")
                    || playWayModel.lotteryMethodName.contains("optionalImproper11")

                    || playWayModel.lotteryMethodName.equals("selected4in4")
                    || playWayModel.lotteryMethodName.equals("selected3in2")
                    || playWayModel.lotteryMethodName.equals("selected3in3")
                    || playWayModel.lotteryMethodName.equals("selected2in2")
                    || playWayModel.lotteryMethodName.equals("selected2inExtra")
                    || playWayModel.lotteryMethodName.equals("selected2inBunch")
            )){
                betAdapter.setPickedIndexes(selected);
            }
        }
        // The count is computed after the loop, once every row's map is in allSelections.
        betCount = BetCountCalculator.calculate(playWayModel, allSelections);
    }

    /**
     * Unlike the other pickers, rows are filled independently with no exclusion, and the loop
     * stops at the shorter of the layout and the adapter rows. sumNum adds up each row's minSel to
     * detect layouts that ask for no picks per row.
     */
    private void randomPickMixed(List<PlayWayLayoutModel> layout, List<BetRowAdapter> rows) {
        List<Map<Integer, Boolean>> allSelections = new ArrayList<>();
        int sumNum = 0;
        for (int i = 0; i < layout.size() && i < rows.size(); i++) {
            PlayWayLayoutModel layoutModel = layout.get(i);
            sumNum += layoutModel.minSel;
            String[] items = layoutModel.numbers.split("\\|");
            List<Integer> selected = RandomUtils.randomInts(0, items.length - 1, layoutModel.minSel);

            BetRowAdapter rowAdapter = rows.get(i);
            for (int s = 0; s < items.length; s++) {
                rowAdapter.getSelection().put(s, false);
            }
            for (Integer val : selected) {
                rowAdapter.getSelection().put(val, true);
            }
            allSelections.add(rowAdapter.getSelection());
            rowAdapter.notifyDataSetChanged();
            // For these two play methods every row's picks are passed to setPickedIndexes, not
            // just row 0's.
            if(playWayModel.lotteryMethodName.contains("2combinationCourage")
                    || playWayModel.lotteryMethodName.contains("extraNumberSelected3")
            ){
                betAdapter.setPickedIndexes(selected);
            }
        }
        // Fallback for when every row has minSel 0 but the sub play needs picks. For example,
        // three rows at minSel 0 with a sub play minSel of 2 give one random row with two numbers.
        // The item count comes from row 0's numbers, and the chosen row's entry in allSelections
        // is replaced.
        if (sumNum == 0 && playWayModel.subPlayWayModel.minSel > 0 && playWayModel.layout.size() > 0) {
            PlayWayLayoutModel layoutModel = playWayModel.layout.get(0);
            String[] items = layoutModel.numbers.split("\\|");
            List<Integer> randomRow = RandomUtils.randomInts(0, playWayModel.layout.size() - 1, 1);
            int row = randomRow.get(0);
            BetRowAdapter rowAdapter = rows.get(row);
            for (int s = 0; s < items.length; s++) {
                rowAdapter.getSelection().put(s, false);
            }
            List<Integer> selected = RandomUtils.randomInts(0, items.length - 1, playWayModel.subPlayWayModel.minSel);
            for (Integer val : selected) {
                rowAdapter.getSelection().put(val, true);
            }
            allSelections.set(row, rowAdapter.getSelection());
            rowAdapter.notifyDataSetChanged();
        }
        betCount = BetCountCalculator.calculate(playWayModel, allSelections);
    }

    /**
     * Needs both the manager and the listener from initView. If initView has not set them up,
     * nothing is registered.
     */
    private void registerSensor() {
        if (sensorManager != null && shakeListener != null) {
            sensorManager.registerListener(shakeListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }




    /**
     * Unregisters the shake listener, which pairs with registerSensor in onResume so the sensor is
     * off while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
    }



    /**
     * 初始化浮动菜单
     */
    private void initFloatingMenu() {
        // Builds five entries with empty titles and icon resources. In order, they start the
        // service from UserSession, open the lucky-number page for this lottery, open recharge (or
        // login when signed out), open order records, and show the play-way info dialog.
        List<FloatingMenuItem> menuItems = new ArrayList<>();

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_kf) {
            @Override
            public void onClick() {
                UserSession.getInstance().startService(getContext());
            }
        });

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_kj) {
            @Override
            public void onClick() {
                // Needs the lottery's name and id to build the LotteryLuckyNumModel, so without a
                // lottery model it does nothing.
                if(lotteryModel==null) return;
                LotteryLuckyNumModel lotteryLuckyNumModel = new LotteryLuckyNumModel();
                lotteryLuckyNumModel.name=lotteryModel.name;
                lotteryLuckyNumModel.lotteryId=lotteryModel.lotteryId;
                startActivity(new Intent(getContext(), SingleLotLuckyActivity.class).putExtra("LOT_DATA",lotteryLuckyNumModel));
            }
        });

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_cz) {
            @Override
            public void onClick() {
                if (UserProvider.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getContext(), RechargeIndexActivity2.class));
                } else {
                    startActivity(new Intent(getContext(), LoginActivity2.class));
                }
            }
        });

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_jl) {
            @Override
            public void onClick() {
                if(lotteryModel!=null){
                    startActivity(new Intent(getContext(), OrderRecordsActivity.class).putExtra("LotteryModelData",lotteryModel));
                }
            }
        });

        menuItems.add(new FloatingMenuItem("", R.drawable.menu_button_wf) {
            @Override
            public void onClick() {
                // The play-way info dialog needs info, example and simpleInfo from the model, so
                // without one it shows a toast instead.
                if (playWayModel == null) {
                    ToastUtils.show("暂无玩法数据，请重新进入界面");
                    return;
                }

                PlayWayInfoDialog.show(playWayModel.info,playWayModel.example,playWayModel.simpleInfo)
                        .setPadding(16)
                        .setWidth(300)
                        .show(getFragmentManager());
            }
        });

        floatingMenu.setMenuItems(menuItems);
    }

    /**
     * Ignores events with no data and events that arrive while the page is not user-visible. The
     * incoming model replaces lotteryModel, which later bets and quick orders read for the current
     * issue.
     */
    @Subscribe
    public void receiveLottery(LotteryEvent<LotteryModel> lotteryEvent) {
        if(lotteryEvent.data == null) return;
        if (!getUserVisibleHint()) {
            return;
        }
        lotteryModel=lotteryEvent.data;
        // The issue labels are rewritten only when the shown text does not already contain the new
        // last issue. The countdown below is updated on every event.
        if(!lastIssueText.getText().toString().contains(lotteryModel.lastIssue)) {
            lastIssueText.setText(String.format("第%s期", lotteryModel.lastIssue));
            buyIssueText.setText(String.format("距第%s期截止", lotteryModel.currentIssue));
        }
        countdownText.setText(ChatFlagUtil.formatShowTime(getContext(),lotteryModel.showTime));
        //更新开奖信息
        if (lotteryModel.lastLuckyNumbers.contains(",")) {
            //开始刷新开奖结果对话框
            if (pendingHistoryClose && mDialogBuilder != null && mHistoryDialog != null && mHistoryDialog.isShowing()) {
                mDialogBuilder.refresh();
                pendingHistoryClose = false;
            }
            // The first matching class-name check wins. For example, a class name containing both
            // "PK10" and "FrequentLottery" renders as PK10. ElevenPickFive shares the
            // FrequentLottery renderer, and an unmatched class leaves the layout as it was.
            if (lotteryModel.lotteryClassName.contains("SixMark")) {
                // 六合彩提供专属开奖视图
                OpenResultRenderer.getInstance().renderSixMark(getContext(), openResultLayout,
                        lotteryModel.lastLuckyNumbers);
            } else if (lotteryModel.lotteryClassName.contains("PCEggs") ||
                    lotteryModel.lotteryClassName.contains("Luck28")) {
                // PC 蛋蛋 / 幸运28 提供专属开奖区域
                OpenResultRenderer.getInstance().renderPcEggs(getContext(), openResultLayout,
                        lotteryModel);
            } else if (lotteryModel.lotteryClassName.contains("QuickThree")) {
                // 快3提供专属的开奖视图
                OpenResultRenderer.getInstance().renderQuickThree(getContext(), openResultLayout,
                        lotteryModel);
            } else if (lotteryModel.lotteryClassName.contains("PK10")) {
                // PK10 开奖结果用专属样式
                OpenResultRenderer.getInstance().renderPk10(getContext(), openResultLayout,
                        lotteryModel.lastLuckyNumbers);
            } else if (lotteryModel.lotteryClassName.contains("ThreeD") ||
                    lotteryModel.lotteryClassName.contains("ArrangeThree") ||
                    lotteryModel.lotteryClassName.contains("FrequentHappy")) {
                // 3D/排列三开奖样式
                OpenResultRenderer.getInstance().renderThreeD(getContext(),openResultLayout,
                        lotteryModel.lastLuckyNumbers);
            } else if (lotteryModel.lotteryClassName.contains("FrequentLottery")) {
                // 时时彩开奖样式
                OpenResultRenderer.getInstance().renderFrequent(getContext(), openResultLayout,
                        lotteryModel.lastLuckyNumbers);
            } else if (lotteryModel.lotteryClassName.contains("ElevenPickFive")) {
                // 11选5开奖样式
                OpenResultRenderer.getInstance().renderFrequent(getContext(), openResultLayout,
                        lotteryModel.lastLuckyNumbers);
            }
        } else {
            pendingHistoryClose = true;
            OpenResultRenderer.getInstance().renderPending(getContext(),openResultLayout,
                    lotteryModel.lastLuckyNumbers);
        }
        // Posts a CountdownEvent on every event while showTime is between 0 and 3 inclusive. A
        // value of 2 posts seconds=2, and 4 or -1 posts nothing.
        if (lotteryModel.showTime <= 3 && lotteryModel.showTime >= 0) {
            CountdownEvent countdownEvent = new CountdownEvent();
            countdownEvent.seconds = lotteryModel.showTime;
            EventBus.getDefault().post(countdownEvent);
        }

    }
    /**
     * Refreshes the balance, registers the shake sensor and tracks the lottery by its id as a
     * string. Inside BuyHallActivity it reapplies the play way, which also resets the count
     * display to 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshBalance();
        registerSensor();
        if (lotteryModel != null) {
            LotteryTracker.getInstance().trackLottery(lotteryModel.lotteryId+"");
        }
        if(playWayModel != null && getActivity() instanceof BuyHallActivity){
            setPlayWayModel(playWayModel);
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bet;
    }
    @Override
    protected boolean isLazyLoad() {
        return true;
    }
    /**
     * Binds views and wires the buttons inside one try block. Any exception is printed and logged,
     * and the bet-list badge is still updated afterward when a lottery model is present.
     */
    @Override
    protected void initView(View view) {
        try {
            this.sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
            this.shakeListener = new ShakeListener();
            this.layoutList = view.findViewById(R.id.lv_layout);
            this.oddsHelpLayout = view.findViewById(R.id.ll_odds_help);
            this.oddsSketchText = view.findViewById(R.id.tv_odds_sketch);
            this.limitText = view.findViewById(R.id.tv_limit);
            this.betNumText = view.findViewById(R.id.tv_bet_num);
            this.betMoneyText = view.findViewById(R.id.tv_bet_money);
            this.buyListLayout = view.findViewById(R.id.rl_buy_list);
            this.remindDotText = view.findViewById(R.id.tv_remind_dot);
            // 设置重置按钮
            view.findViewById(R.id.tv_bet_clear).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    resetBetCount();
                    if (betAdapter != null) {
                        betAdapter.clearSelection();
                    }
                }
            });

            // 开始按钮
            view.findViewById(R.id.tv_next).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (!UserProvider.getInstance().isLoggedIn()) {
                        startActivity(new Intent(getContext(), LoginActivity2.class));
                    } else if(betCount == 0) {
                        ToastUtils.show(getString(R.string.bet_not_0));
                    }else if(betCount>1000){
                        ToastUtils.show("一次性投注禁止超过1000注，请减少注数！");
                    }else {
                        boolean showDiv = false;
                        if(playWayModel!=null && !TextUtils.isEmpty(playWayModel.lotteryMethodName) && !TextUtils.isEmpty(playWayModel.lotteryClassName)){
                            showDiv=playWayModel.lotteryMethodName.contains("combinationSum") && playWayModel.lotteryClassName.contains("FrequentLottery");
                        }
                        // 读取上次使用的单位分数（默认0）作为弹框默认值
                        String unitPrizeStr = PrefUtils.getString("key_new_prize","0");
                        // The stored value is parsed as a long, so "250" becomes 250. An empty
                        // string falls back to 0.
                        long unitPrize = !TextUtils.isEmpty(unitPrizeStr)?Long.valueOf(unitPrizeStr):0;
                        // maxPrize is passed both as the dialog's max prize and as its odds. The
                        // rebate rate is fixed at 0.0, and the balance comes from the locally
                        // cached user model.
                        BetConfirmDialog confirmDialog = new BetConfirmDialog.BetConfirmBuilder(getActivity(),maxPrize,minPrize,showDiv)
                                .setBalance(((float)UserProvider.getInstance().getBalance()))
                                .setRebateRate(0.0)
                                .setOdds(maxPrize)
                                .setBetCount(betCount)
                                .setUnitPrize(unitPrize)
                                .setCallback(new BetConfirmListener())
                                .setShowShare(true)
                                .build();
                        DialogManager.getInstance().show(confirmDialog);

                    }
                }
            });
            // 摇一摇选号
            view.findViewById(R.id.tv_shake_sel).setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    randomPickNumbers();
                    vibrateShake();
                }
            });
            // The list, play-way types and model are put into the intent before the selection is
            // cleared and the count reset. BetListActivity then starts with request code 3.
            this.buyListLayout.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    Intent betListIntent = new Intent(getContext(), BetListActivity.class);
                    betListIntent.putExtra("LotteryModel", lotteryModel).putParcelableArrayListExtra("BetListActivity", betList);
                    betListIntent.putParcelableArrayListExtra("PlayWayTypeModelList", playWayTypes)
                            .putExtra("PlayWayModel", playWayModel);
                    betAdapter.clearSelection();
                    resetBetCount();
                    startActivityForResult(betListIntent, 3);
                }
            });
            limitLayout = view.findViewById(R.id.ll_limit);
            floatingMenu = view.findViewById(R.id.floating_drag_layout);
            // The long dragon entry is hidden unless "key_show_long_dragon" is true, and tapping
            // it closes the floating menu before opening LongDragonActivity.
            boolean isShow = PrefUtils.getBoolean("key_show_long_dragon", false);
            View ivLongDragon = view.findViewById(R.id.iv_long_dragon);
            ivLongDragon.setVisibility(isShow ? View.VISIBLE : View.GONE);
            ivLongDragon.setOnClickListener(v -> {
                // 关闭浮动菜单
                floatingMenu.close();
                // 跳转到 LongDragonActivity
                Intent intent = new Intent(activity, LongDragonActivity.class);
                startActivity(intent);
            });
            this.lastIssueText = view.findViewById(R.id.tv_last_issue);
            this.openResultLayout = view.findViewById(R.id.ll_open_result);
            this.countdownText = view.findViewById(R.id.tv_countdown);
            this.buyIssueText = view.findViewById(R.id.tv_buy_issue);
            this.acctBalanceText = view.findViewById(R.id.tv_acct_balance);
            this.openImage = view.findViewById(R.id.imv_open);
            // Replaces any model set earlier through the field with the one stored in the
            // arguments.
            this.lotteryModel = getArguments().getParcelable("LotteryModelData");
            // Each tap builds a new builder and dialog and keeps both for receiveLottery.
            // Dismissing the dialog rotates the arrow back.
            view.findViewById(R.id.ll_latest_lot).setOnClickListener(v->{
                rotateOpenImage(true);
                mDialogBuilder = new LotteryHistoryDialog.LotteryHistoryBuilder(getActivity(), lotteryModel.lotteryId,playWayModel);
                mHistoryDialog =  mDialogBuilder.build();
                mHistoryDialog.setDismissListener(new LotteryHistoryDialog.LotteryHistoryDismissListener() {
                    @Override
                    public void onDismiss() {
                        rotateOpenImage(false);
                    }
                });
                mHistoryDialog.show();
            });
            // 初始化浮动菜单
            initFloatingMenu();
            // The "##0.00" pattern keeps two decimals, so a balance of 1234.5 shows "1234.50" and
            // 0.456 shows "0.46".
            DecimalFormat df = new DecimalFormat("##0.00");
            acctBalanceText.setText(df.format(UserProvider.getInstance().getBalance()));
            //处理摇一摇
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.printError("----------------------------");
            LogUtil.printError(e.getMessage());
        }
        if (this.lotteryModel!=null){
            updateBetListView();
        }
    }
    /**
     * Each rotation takes 300 ms. Opening turns the image 0 to 180 degrees, and closing turns it
     * 180 to 360 degrees, which looks the same as 0.
     */
    private void rotateOpenImage(boolean up){
        ObjectAnimator rotation = ObjectAnimator.ofFloat(openImage, "rotation",
                up ? new float[]{0, 180f} : new float[]{180f, 360f});
        rotation.setDuration(300);
        rotation.start();
    }
    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {

    }
    /**
     * Stops lottery tracking and unregisters from EventBus only when registered, because
     * unregistering an object that was never registered is not allowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LotteryTracker.getInstance().stop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 刷新用户余额
     */
    private void refreshBalance() {
        // Runs only when logged in and after the balance view is bound. On success the fresh user
        // model replaces the cached one before display, and on failure the cached balance is
        // shown.
        if (UserProvider.getInstance().isLoggedIn() && this.acctBalanceText != null) {
            ApiClient.getInstance().userInfoRequest()
                    .bindLifecycle(bindLifecycle())
                    .schedulers(ApiSchedulers.transformer())
                    .execute(new ApiCallback<UserModel>() {
                        @Override
                        protected void onSuccess(final long systemTime, final UserModel result) {
                            UserProvider.getInstance().setUserModel(result);
                            DecimalFormat df = new DecimalFormat("##0.00");
                            acctBalanceText.setText(df.format(result.balance));
                        }
                        @Override
                        protected void onFailure(final int errorCode, final String errorMessage) {
                            super.onFailure(errorCode, errorMessage);
                            DecimalFormat df = new DecimalFormat("##0.00");
                            acctBalanceText.setText(df.format(UserProvider.getInstance().getBalance()));
                        }
                    });
        }
    }

    /**
     * Also refreshes the bet-list badge, and writes to views, so it needs initView to have run.
     * The amount is formatted from 0f, giving "0.00".
     */
    public void resetBetCount() {
        updateBetListView();
        this.betCount = 0;
        betNumText.setText(String.valueOf(betCount));
        betMoneyText.setText(String.format(Locale.CHINA,"%.2f",0f));
    }

    /**
     * Replaces the list reference. Before the view exists only the field changes, and initView
     * shows the badge later, but only when a lottery model is present.
     */
    public void setBetList(ArrayList<BetInfoModel> betList){
        this.betList = betList;
        if(this.isViewCreated) {
            updateBetListView();
        }
    }

    /**
     * 确认投注监听器以及快捷投注
     */
    private final class BetConfirmListener implements BetConfirmDialog.BetConfirmCallback {
        @Override
        public void onBetConfirm(float odds, long unitPrice, float rebate) {
            if (betAdapter == null || betAdapter.getSelectedNumbers() == null ||
                    betAdapter.getSelectedNumbers().size() == 0) {
                return;
            }
            //缓存本次使用的单位分数
            PrefUtils.put("key_new_prize",String.valueOf(unitPrice));
            boolean showDiv = false;
            if(playWayModel!=null && !TextUtils.isEmpty(playWayModel.lotteryMethodName) && !TextUtils.isEmpty(playWayModel.lotteryClassName)){
                showDiv=playWayModel.lotteryMethodName.contains("combinationSum") && playWayModel.lotteryClassName.contains("FrequentLottery");
            }
            //存入投注数据并跳转BetListActivity
            Intent intent = new Intent(getContext(), BetListActivity.class);
            BetInfoModel betInfo = new BetInfoModel();
            betInfo.setOdds(odds);
            // The bet money is betCount times unitPrice divided by 100 and kept to 3 decimals,
            // half up. For example, 5 bets at 200 give 1000/100 = 10.000, and 3 bets at 1 give
            // 0.030.
            betInfo.setBetMoney(BigDecimal.valueOf((betCount * unitPrice)).divide(BigDecimal.valueOf(100), 3, RoundingMode.HALF_UP).doubleValue());
            betInfo.setUnitPrize(unitPrice);
            betInfo.setRebate(rebate);
            betInfo.setBetCount(betCount);
            betInfo.setData(betAdapter.getSelectedNumbers());
            betInfo.setPlayId(playWayModel.subPlayWayModel.playId);
            String topPlayWayName = playWayModel.topPlayName;
            betInfo.setTitleName(topPlayWayName);
            betInfo.setType(topPlayWayName);
            betInfo.setMaxPrize(maxPrize);
            betInfo.setMinPrize(minPrize);
            // The flag is 1 for combinationSum in a FrequentLottery class and -1 otherwise,
            // matching the split price shown in setPlayWayModel.
            betInfo.setShowDivFlag(showDiv?1:-1);
            intent.putExtra("data", betInfo);
            intent.putExtra("LotteryModel", lotteryModel);
            intent.putParcelableArrayListExtra("PlayWayTypeModelList", playWayTypes);
            intent.putExtra("PlayWayModel", playWayModel);
            // The new bet goes into the shared betList before the list is added to the intent, so
            // BetListActivity gets every earlier bet plus this one.
            betList.add(betInfo);
            intent.putParcelableArrayListExtra("BetListActivity", betList);
            // 重置状态
            betAdapter.clearSelection();
            // 重置状态
            resetBetCount();
            // betCount has already been copied into betInfo above, which is why resetting it to 0
            // before starting the activity leaves the saved bet unchanged.
            startActivityForResult(intent, 3);
        }

        /**
         * 快捷投注监听器
         * @param share 投注成功后是否分享
         */
        @Override
        public void onQuickBetConfirm(boolean share, float odds, long unitFee, float rebate) {
            //缓存本次使用的单位分数
            PrefUtils.put("key_new_prize",String.valueOf(unitFee));
            // Builds a single order map holding the play id, the current issue from the latest
            // lottery model, the rebate, the unit fee and the formatted numbers.
            List<Map<String, Object>> orders = new ArrayList<>();
            Map<String, Object> orderItem = new HashMap<>();
            orderItem.put("playId", playWayModel.subPlayWayModel.playId);
            orderItem.put("issue", lotteryModel.currentIssue);
            orderItem.put("rebate", rebate);
            orderItem.put("unitFee", unitFee);
            List<String> winLotteryNumRows = betAdapter.getSelectedNumbers();

            // 如果winLotteryNumRows只有1个值，并且这个值为空的话
            if (winLotteryNumRows.size() == 1 && winLotteryNumRows.get(0).equals("")) {
                ToastUtils.show("投注内容发生错误,请重新投注!");
                betAdapter.clearSelection();
                resetBetCount();
                return;
            } else {
                // Dragon-tiger plays are recognised by a topPlayName containing "龙虎" and get their
                // own formatter. A result with no comma has each "|" turned into ",", so "1|2|3"
                // becomes "1,2,3".
                String winLotteryNum = BetNumberFormatter.formatNumbers(winLotteryNumRows);
                //龙虎数据特殊处理
                boolean isDragonTiger=!TextUtils.isEmpty(playWayModel.topPlayName)&&playWayModel.topPlayName.contains("龙虎");
                if(isDragonTiger){
                    winLotteryNum = BetNumberFormatter.formatDragonTiger(winLotteryNumRows);
                }
                if(!winLotteryNum.contains(",")) winLotteryNum=winLotteryNum.replaceAll("\\|",",");
                orderItem.put("numbers",winLotteryNum);
            }
            // The selection is cleared and the count reset before the request goes out, so the
            // grid is empty whether or not the order succeeds.
            orders.add(orderItem);
            // 清除选择，为下一次投注做准备
            betAdapter.clearSelection();
            // 重置投注数和金额显示
            resetBetCount();
            // 提交快捷投注，type=1
            ApiClient.getInstance().submitBet(BetFragment.this, 1, orders, new ApiCallback<Object>() {
                @Override
                protected void onSuccess(long systemTime, Object result) {
                    ToastUtils.show("快捷投注成功");
                    refreshBalance();
                    // Sharing uses the chat token, falling back to the session id. shareType is 4,
                    // or 10 when the chat account's type is 2.
                    if (share) {
                        String token = ChatRoomManager.getInstance().accessToken;
                        // Falls back to the passport session when the chat token is empty.
                        if (TextUtils.isEmpty(token)) {
                            token = UserProvider.getInstance().getSessionId();
                        }
                        String openId = UserSession.getInstance().chatAccount.openid;
                        int shareType = 4;
                        if (UserSession.getInstance().chatAccount.type == 2) {
                            shareType = 10;
                        }

                        // The untyped result is serialized and parsed back as a list of
                        // RecordDetailModel. The first record's orderId and subId identify the bet
                        // to share, and a null or empty list skips sharing.
                        String respStr = JsonUtils.toJson(result);
                        List<RecordDetailModel> recordDetailModels = JsonUtils.fromJson(respStr, new TypeToken<List<RecordDetailModel>>() {
                        }.getType());
                        if (recordDetailModels != null && !recordDetailModels.isEmpty()) {
                            RecordDetailModel record = recordDetailModels.get(0);
                            String orderId = record.orderId;
                            int subId = record.subId;
                            ApiClient.getInstance().shareBet(token, openId, orderId, subId, shareType)
                                    .bindLifecycle(bindLifecycle())
                                    .schedulers(ApiSchedulers.transformer())
                                    .execute(new ApiCallback<Object>() {
                                        @Override
                                        protected void onSuccess(long systemTime, Object result) {
                                            // After a successful share, the keyboard is hidden and
                                            // the bet popup is closed in a way that depends on the
                                            // host: a direct call in BetActivity, or a
                                            // BetSuccessEvent in BuyHallActivity.
                                            LogUtil.print("result-->" + JsonUtils.toJson(result));
                                            // 关闭投注弹窗
                                            if (getActivity() instanceof BetActivity) {
                                                //隐藏键盘
                                                hideKeyboard();
                                                ((BetActivity) getActivity()).closeBetPopup();
                                            } else if (getActivity() instanceof BuyHallActivity) {
                                                //隐藏键盘
                                                hideKeyboard();
                                                // 通知关闭浮窗
                                                EventBus.getDefault().post(new BetSuccessEvent());
                                            }
                                        }
                                        @Override
                                        protected void onFailure(int errorCode, String errorMessage) {
                                            super.onFailure(errorCode, errorMessage);
                                            // The bet itself already went through, so the message
                                            // reports success plus the share error. The positive
                                            // button releases the dialog and clears the field.
                                            warnDialog = new TipDialog(getActivity(), true);
                                            warnDialog.setTitle("温馨提示")
                                                    .setMessage("投注成功,分享失败！" + errorMessage)
                                                    .setConfirmText("确定")
                                                    .setCallback(new TipDialog.MessageDialogCallback() {
                                                        @Override
                                                        public void onNegative() {

                                                        }

                                                        @Override
                                                        public void onPositive() {
                                                            warnDialog.release();
                                                            warnDialog.dismiss();
                                                            warnDialog = null;
                                                        }
                                                    });
                                            warnDialog.show();
                                        }
                                    });
                        }
                    } else {
                        //隐藏键盘
                        hideKeyboard();
                    }
                }

                // A failed quick order only shows the server message. The selection has already
                // been cleared.
                @Override
                protected void onFailure(int errorCode, String errorMessage) {
                    super.onFailure(errorCode, errorMessage);
                    ToastUtils.show(errorMessage);
                }
            });

        }
    }

    /**
     * toggleSoftInput flips the keyboard state, so it is called only when the keyboard is visible,
     * or it would open the keyboard instead.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (KeyboardUtils.isKeyboardVisible(getActivity())) {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        }
    }

    /**
     * Detaches the play way from the adapter and redraws. The count, amount labels and bet list
     * are left as they are.
     */
    public void clearSelections() {
        if (betAdapter != null) {
            betAdapter.setPlayWayModel(null);
            betAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The badge shows the number of saved bets, and the bar is hidden when the list is null or
     * empty.
     */
    public void updateBetListView() {
        if (betList != null&&betList.size()>0) {
            buyListLayout.setVisibility(View.VISIBLE);
            remindDotText.setText(String.valueOf(betList.size()));
        } else {
            buyListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the saved bets and resets the count, whose reset already refreshes the badge once,
     * then refreshes it again.
     */
    public void clearAllBets() {
        betList.clear();
        resetBetCount();
        updateBetListView();
    }

    /**
     * Sets only the field. If the view is created later, initView replaces it with the model from
     * the arguments.
     */
    public void setLotteryModel(LotteryModel lotteryModel) {
        this.lotteryModel = lotteryModel;
    }

    /**
     * Clears saved bets and the grid selection but, unlike clearAllBets, leaves betCount and the
     * amount labels unchanged.
     */
    public void resetBetListAndSelection() {
        betList.clear();
        updateBetListView();
        if (betAdapter != null) {
            betAdapter.clearSelection();
        }
    }

}
