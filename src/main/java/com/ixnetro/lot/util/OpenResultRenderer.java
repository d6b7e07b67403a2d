/*
 * Each render method clears the layout and rebuilds it from the comma-separated numbers. It goes
 * through two helpers: text adds a centred TextView, and ball adds one with a coloured oval or
 * square background 24 dp wide. Most families use one fixed colour. Mark Six picks a colour per
 * number and PK10 per car. Where a colour or a sum depends on the numbers, they go through
 * Integer.parseInt, so each part between the commas must be digits, optionally with spaces around
 * them.
 */
package com.ixnetro.lot.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetro.lot.model.LotteryModel;

import java.util.Arrays;
import java.util.List;

/** Draws a lottery's last numbers into the open-result row, in the style of its family. */
public final class OpenResultRenderer {
    private static final OpenResultRenderer INSTANCE = new OpenResultRenderer();
    /**
     * Parsed once and shared by the families with a single colour.
     */
    private static final int RED = Color.parseColor("#E53935");
    private static final int BLUE = Color.parseColor("#1E88E5");
    private static final int GREEN = Color.parseColor("#43A047");
    private static final int ORANGE = Color.parseColor("#FB8C00");
    /** Mark Six colours (波色) of the numbers that are red and blue; the rest are green. */
    private static final List<Integer> SIX_RED = Arrays.asList(1, 2, 7, 8, 12, 13, 18, 19, 23, 24, 29, 30, 34, 35, 40, 45, 46);
    /**
     * SIX_RED is checked before this list; a number in neither list, e.g. 5, is drawn GREEN.
     */
    private static final List<Integer> SIX_BLUE = Arrays.asList(3, 4, 9, 10, 14, 15, 20, 25, 26, 31, 36, 37, 41, 42, 47, 48);
    /** One colour per car of PK10. */
    private static final String[] CARS = {"#FDD835", "#1E88E5", "#757575", "#FB8C00", "#00ACC1", "#3949AB", "#9E9E9E", "#E53935", "#6D4C41", "#43A047"};

    public static OpenResultRenderer getInstance() {
        return INSTANCE;
    }

    /** Six numbers, then "+" and the special one, each in its colour. */
    public void renderSixMark(Context context, LinearLayout layout, String numbers) {
        layout.removeAllViews();
        String[] balls = numbers.split(",");
        for (int i = 0; i < balls.length; i++) {
            // "+" goes in just before the last ball, so "1,2,3,4,5,6,7" shows six balls, "+", then
            // 7.
            if (i == balls.length - 1) text(context, layout, "+");
            int n = Integer.parseInt(balls[i].trim());
            ball(context, layout, balls[i], SIX_RED.contains(n) ? RED : SIX_BLUE.contains(n) ? BLUE : GREEN, true);
        }
    }

    /** "a + b + c = sum". */
    public void renderPcEggs(Context context, LinearLayout layout, LotteryModel lottery) {
        layout.removeAllViews();
        // lastLuckyNumbers must be set, or split fails.
        String[] balls = lottery.lastLuckyNumbers.split(",");
        for (int i = 0; i < balls.length; i++) {
            if (i > 0) text(context, layout, "+");
            ball(context, layout, balls[i], BLUE, true);
        }
        text(context, layout, "=");
        // For "3,5,9" this gives 3 + 5 + 9 = 17, with the sum in red.
        ball(context, layout, String.valueOf(sum(balls)), RED, true);
    }

    /** Three dice, their sum and 大 (11 and up) or 小. */
    public void renderQuickThree(Context context, LinearLayout layout, LotteryModel lottery) {
        layout.removeAllViews();
        String[] dice = lottery.lastLuckyNumbers.split(",");
        // Dice are drawn square, since round is false.
        for (String die : dice) ball(context, layout, die, RED, false);
        int sum = sum(dice);
        // For "4,5,2" the sum is 11, giving "和值 11 大"; a sum of 10 would give 小.
        text(context, layout, "和值 " + sum + " " + (sum >= 11 ? "大" : "小"));
    }

    /** Ten cars, each in its own colour. */
    public void renderPk10(Context context, LinearLayout layout, String numbers) {
        layout.removeAllViews();
        for (String car : numbers.split(",")) {
            // Car n takes CARS[(n + 9) % 10], so car 1 gets the first colour and car 10 the last.
            ball(context, layout, car, Color.parseColor(CARS[(Integer.parseInt(car.trim()) + 9) % 10]), false);
        }
    }

    public void renderThreeD(Context context, LinearLayout layout, String numbers) {
        balls(context, layout, numbers, ORANGE);
    }

    /** Frequent lotteries and eleven-pick-five. */
    public void renderFrequent(Context context, LinearLayout layout, String numbers) {
        balls(context, layout, numbers, RED);
    }

    /** The draw is not out yet: its word (e.g. "开奖中"). */
    public void renderPending(Context context, LinearLayout layout, String text) {
        layout.removeAllViews();
        text(context, layout, text);
    }

    private void balls(Context context, LinearLayout layout, String numbers, int color) {
        layout.removeAllViews();
        // Nothing is parsed here, so any text between commas becomes a ball.
        for (String n : numbers.split(",")) ball(context, layout, n, color, true);
    }

    private static int sum(String[] numbers) {
        int sum = 0;
        for (String n : numbers) sum += Integer.parseInt(n.trim());
        return sum;
    }

    private void ball(Context context, LinearLayout layout, String number, int color, boolean round) {
        TextView view = text(context, layout, number.trim());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        shape.setColor(color);
        view.setBackground(shape);
        view.setTextColor(Color.WHITE);
        // 24 dp is turned into pixels by the screen density; at density 3 each ball is a 72 px
        // square.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    }

    private TextView text(Context context, LinearLayout layout, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp.
        view.setPadding(4, 0, 4, 0);
        // The view is added before it is returned, so ball only has to style it.
        layout.addView(view);
        return view;
    }
}
