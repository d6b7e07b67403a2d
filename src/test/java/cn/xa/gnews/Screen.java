package cn.xa.gnews;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

import stub.StubServer;

/**
 * What the gnews tests share. The app's loading spinner repeats 2^31 times: frames run only as the
 * clock moves (frame by frame), or one idle would never end.
 */
public final class Screen {
    private Screen() {
    }

    /** Call first in each test: the stand-in server runs, frames wait for the clock. */
    public static void prepare() throws Exception {
        StubServer.ensureRunning();
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper, a frame at a time, until the condition holds (15 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 15 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger drag on the view: dy > 0 pulls down, dy < 0 pulls up. */
    public static void pull(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        int y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }
}
