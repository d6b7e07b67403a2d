package stub;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=Start): the stand-in server, then the app's first screen
 * (cn.xa.gnews.ui.MainActivity, until the launcher joins the build) under Robolectric. When it has
 * loaded from the stand-in, it prints the texts on screen and saves its picture as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Screen.prepare();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.until(() -> activity.findViewById(R.id.news_recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.news_recyclerView)).getChildCount() > 0);
        try {
            Screen.until(() -> picturesLoaded(activity.findViewById(R.id.news_recyclerView)));
        } catch (AssertionError e) {
            System.out.println("(some pictures did not load)");
        }
        View screen = activity.getWindow().getDecorView();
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

    private static boolean picturesLoaded(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.home_recycleview_item_image)).getDrawable() == null) return false;
        }
        return true;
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
