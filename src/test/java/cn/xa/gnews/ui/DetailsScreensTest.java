/*
 * Robolectric tests for the screens a news item leads to: plain and game news details, the comment
 * adapter, the image helpers and the in-app game page. Before each test, Screen.prepare runs and
 * MainActivity is built, so every later screen finds the network and cache that activity sets up.
 * The game news screen fills its game name and comments asynchronously, so those tests wait
 * through Screen.until instead of reading at once. The signed-in test depends on its order: it
 * logs in, waits for a cached token, then reopens the details screen, and reads the collect state
 * back from CacheManager.
 */
package cn.xa.gnews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xa.gnews.R;
import cn.xa.gnews.Screen;
import cn.xa.gnews.adapter.CommentAdapter;
import cn.xa.gnews.entity.CommentEntity;
import cn.xa.gnews.utils.FunctionsKt;
import com.google.gson.Gson;
import cn.xa.gnews.cache.CacheManager;
import cn.xa.gnews.view.CustomEditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The screens a news item opens, started as MainActivity starts them (it sets up network and cache). */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreensTest {
    /**
     * Game article passed as the entityJson extra; unlike the plain article below it carries a
     * nested game object, whose name the details screen shows and whose link the play button
     * opens.
     */
    private static final String GAME_ARTICLE = "{\"id\":11,\"name\":\"剑与远征阵营攻略\",\"subtitle\":\"阵营克制一览\","
            + "\"thumbnails\":\"uploads/article11.png\",\"updated_at\":\"2026-12-11 19:00:00\",\"content\":\"<p>光明克黑暗。</p>\","
            + "\"game\":{\"gameid\":1,\"name\":\"剑与远征\",\"link\":\"http://h5.portal.example/game/1\"}}";

    @Before
    public void start() throws Exception {
        Screen.prepare();
        // MainActivity is built only for its setup side effects; no reference to it is kept.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newsDetailsShowTheArticle() {
        // A plain article with no game object; the asserts below show its subtitle going to the
        // main title and its name to the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("entityJson",
                "{\"id\":12,\"name\":\"游戏手柄选购\",\"subtitle\":\"三百元以内\",\"thumbnails\":\"uploads/article12.png\","
                        + "\"updated_at\":\"2026-12-12 20:00:00\",\"content\":\"<p>三款手柄对比。</p>\"}");
        NewsDetailsActivity activity = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        assertEquals("三百元以内", text(activity, R.id.news_details_mainTitle));
        assertEquals("游戏手柄选购", text(activity, R.id.news_details_title));
        assertEquals("2026-12-12 20:00:00", text(activity, R.id.news_details_created_at));
        // The shadow's last loadDataWithBaseURL call holds the content HTML exactly as given in
        // the extra.
        assertEquals("<p>三款手柄对比。</p>", shadowOf((WebView) activity.findViewById(R.id.news_details_content)).getLastLoadDataWithBaseURL().data);
        activity.findViewById(R.id.news_details_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the game article and waits until both the game name is filled and the comment list
     * holds exactly the given count, so callers can read either without racing the load; a count
     * the server does not return leaves the wait unsatisfied.
     */
    private GameNewsDetailsActivity gameNews(int comments) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameNewsDetailsActivity.class).putExtra("entityJson", GAME_ARTICLE);
        GameNewsDetailsActivity activity = Robolectric.buildActivity(GameNewsDetailsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.gameNews_details_comment);
        Screen.until(() -> "剑与远征".equals(text(activity, R.id.gameNews_details_name)) && list.getAdapter().getItemCount() == comments);
        return activity;
    }

    @Test
    public void gameNewsDetailsCollectAndCommentForASignedInUser() {
        GameNewsDetailsActivity activity = gameNews(2);
        assertEquals("剑与远征阵营攻略", text(activity, R.id.gameNews_details_title));
        activity.findViewById(R.id.gameNews_details_play).performClick();
        // The play button starts an activity whose link extra is the game's link.
        assertEquals("http://h5.portal.example/game/1", shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        // Signed out, collecting shows the login prompt and starts AccountLoginActivity, while
        // committing a comment only shows the prompt.
        activity.findViewById(R.id.gameNews_collect).performClick();
        Screen.toast("请先登录");
        assertEquals(AccountLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.gameNews_details_comment_commit).performClick();
        Screen.toast("请先登录");

        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        ((CustomEditText) login.findViewById(R.id.accountLogin_account)).getEditText().setText("player01");
        ((CustomEditText) login.findViewById(R.id.accountLogin_password)).getEditText().setText("secret01");
        login.findViewById(R.id.accountLogin_submit).performClick();
        // Waiting for the token as well as for the login screen to finish ensures the details
        // screen reopened below sees a signed-in user; the signed-out screen is not reused.
        Screen.until(() -> login.isFinishing() && CacheManager.instance.get("token") != null);

        GameNewsDetailsActivity signedIn = gameNews(2);
        signedIn.findViewById(R.id.gameNews_collect).performClick();
        // A successful collect stores the string true under a cache key, and the next opening
        // reads it back as isCollect.
        Screen.toast("收藏成功！");
        Screen.until(() -> "true".equals(CacheManager.instance.get("100111")));
        GameNewsDetailsActivity again = gameNews(2);
        Screen.until(again::isCollect);
        // A second click toggles the cached flag to false and clears isCollect.
        again.findViewById(R.id.gameNews_collect).performClick();
        Screen.until(() -> "false".equals(CacheManager.instance.get("100111")));
        assertFalse(again.isCollect());

        again.findViewById(R.id.gameNews_details_comment_commit).performClick();
        // An empty field is rejected with one toast; a single space passes that check but the
        // comment is refused with another toast.
        Screen.toast("请填写内容");
        ((EditText) again.findViewById(R.id.gameNews_details_edittext)).setText(" ");
        again.findViewById(R.id.gameNews_details_comment_commit).performClick();
        Screen.toast("评论失败");
        ((EditText) again.findViewById(R.id.gameNews_details_edittext)).setText("写得好");
        again.findViewById(R.id.gameNews_details_comment_commit).performClick();
        // A real comment succeeds, the list grows from two rows to three and the input field is
        // cleared.
        Screen.toast("评论成功");
        RecyclerView comments = again.findViewById(R.id.gameNews_details_comment);
        Screen.until(() -> comments.getAdapter().getItemCount() == 3);
        assertEquals("", text(again, R.id.gameNews_details_edittext));
    }

    @Test
    public void aCommentWithoutAvatarShowsTheDefaultInAReusedRow() {
        // Two comments: the first has an avatar URL in uuid.thumbnails, the second has an empty
        // uuid.
        CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(new Gson().fromJson(
                "{\"data\":[{\"uuid\":{\"thumbnails\":\"http://news.example/uploads/article11.png\"}},{\"uuid\":{}}]}", CommentEntity.class).data));
        // One holder is bound twice, as a RecyclerView reuses a row, so the second bind has to
        // replace what the first one loaded.
        CommentAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        ImageView image = row.itemView.findViewById(R.id.adapter_comment_image);
        Drawable initial = image.getDrawable();
        adapter.onBindViewHolder(row, 0);
        // Image loading is asynchronous, so the test waits for the drawable to differ from the one
        // the layout started with.
        Screen.until(() -> image.getDrawable() != null && image.getDrawable() != initial);
        Drawable avatar = image.getDrawable();
        adapter.onBindViewHolder(row, 1);
        // The row reused for the avatar-less comment must not keep the previous avatar, so its
        // drawable has to change again.
        Screen.until(() -> image.getDrawable() != null && image.getDrawable() != avatar);
    }

    @Test
    public void wideImagesAreHalvedAndOnlyPicturesCountAsImages() {
        // The 800 by 600 image becomes 400 by 300, both dimensions halved, while the 300px image
        // is left as it is.
        assertEquals("<img style=\"width:400px;height:300px\"><img style=\"width:300px\">",
                FunctionsKt.reformatImageSize("<img style=\"width:800px;height:600px\"><img style=\"width:300px\">"));
        // The .png URL counts as an image and the .mp4 URL does not.
        assertTrue(FunctionsKt.judgeIsImage("http://news.example/uploads/article11.png"));
        assertFalse(FunctionsKt.judgeIsImage("http://news.example/uploads/clip.mp4"));
    }

    @Test
    public void playGameLoadsTheLinkAndAsksBeforeLeaving() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGameActivity.class).putExtra("link", "http://h5.portal.example/game/2");
        PlayGameActivity activity = Robolectric.buildActivity(PlayGameActivity.class, intent).setup().get();
        WebView game = activity.findViewById(R.id.play_webView);
        assertEquals("http://h5.portal.example/game/2", shadowOf(game).getLastLoadedUrl());
        // The game page needs JavaScript, so it must be enabled on the WebView.
        assertTrue(game.getSettings().getJavaScriptEnabled());
        // Back does not finish at once; it shows a confirmation dialog.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screen.until(dialog::isShowing);
        assertEquals("您是否要退出游戏", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button only closes the dialog and keeps the game open; the negative button
        // used below is the one that finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.until(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.until(activity::isFinishing);
    }
}
