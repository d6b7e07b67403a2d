package stub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xa.gnews.Screen;
import com.ixnetro.chat.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=Start [-Dbaidu=2.0.0]): the stand-in server, with the
 * market version its config hands out, then the launcher SplashActivity under Robolectric,
 * followed to the screen it opens. When that screen has loaded from the stand-in, it prints the
 * texts on screen and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Screen.prepare();
        StubServer.set("baidu", System.getProperty("baidu", "1.0.0"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screen.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity opened " + next.getComponent().getClassName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        View screen = activity.getWindow().getDecorView();
        try {
            Screen.until(() -> any(screen, v -> v instanceof RecyclerView && ((RecyclerView) v).getChildCount() > 0));
            Screen.until(() -> !any(screen, v -> v instanceof ImageView && ((ImageView) v).getDrawable() == null));
        } catch (AssertionError e) {
            System.out.println("(the screen had not loaded everything within 15 s)");
        }
        System.out.println("Texts on screen:");
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /** Whether a view shown on screen matches. */
    private static boolean any(View view, Predicate<View> test) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return false;
        if (test.test(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (any(((ViewGroup) view).getChildAt(i), test)) return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
