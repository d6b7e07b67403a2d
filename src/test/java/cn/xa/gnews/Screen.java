package cn.xa.gnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.xa.gnews.network.NetManager;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import testing.App;

/**
 * What the gnews tests share. The app's loading spinner repeats 2^31 times: frames run only as the
 * clock moves (frame by frame), or one idle would never end.
 */
public final class Screen {
    private Screen() {
    }

    /** Starts a screen (intent may be null); the next test's prepare() destroys it, ending its bus listeners. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return App.start(type, intent).get();
    }

    /** Waits for the text of a toast (the latest one). */
    public static void toast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Call first in each test: the stand-in server runs, frames wait for the clock, the last test's screens are gone. */
    public static void prepare() throws Exception {
        App.endStarted();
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

    /** The app's requests fail (connection refused) until the next NetManager.init(). */
    public static void failRequests() {
        ReflectionHelpers.setStaticField(NetManager.class, "retrofit",
                NetManager.INSTANCE.prepareRetrofit().newBuilder().baseUrl("http://127.0.0.1:1/").build());
    }

    /** Scrolls the list to its top (down) or end, then drags its refresh layout down or up. */
    public static void pull(RecyclerView list, boolean down) {
        list.scrollToPosition(down ? 0 : list.getAdapter().getItemCount() - 1);
        until(() -> !list.canScrollVertically(down ? -1 : 1));
        View view = list;
        while (!(view instanceof TwinklingRefreshLayout)) view = (View) view.getParent();
        int dy = down ? 200 : -200;
        long t = SystemClock.uptimeMillis();
        int y = down ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }
}
