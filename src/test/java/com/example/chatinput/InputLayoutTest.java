/*
 * Checks the chat input bar as one widget built directly in code on a created activity. A
 * recording InputListener adds each callback the test cares about to heard as a string, and the
 * test compares that list after each group of actions: sending text with a mention, the length
 * limit, folding and unfolding, and the more panel's screen items.
 */
package com.example.chatinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.widget.SpEditText;
import com.ixnetro.lot.R;
import com.ixnetro.lot.action.ScreenMoreItem;
import com.ixnetro.lot.component.ui.activity.FixLeakActivity;
import com.ixnetro.lot.entity.Role;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputLayoutTest {

    private final List<String> heard = new ArrayList<>();

    /**
     * Callbacks the test does not check are left empty, so only the recorded ones show up in
     * heard.
     */
    private final InputListener listener = new InputListener() {
        public void onSendText(String text) { heard.add("text " + text); }
        public void onSendEmoji(long size, String filePath) { }
        public <T> void onSendObject(T object) { heard.add("object " + object); }
        public void resetMoreActions() { heard.add("reset"); }
        public void clearMessages() { }
        public void setAutoScrollDisabled(boolean disabled) { heard.add("autoScrollDisabled " + disabled); }
        public void openMention() { heard.add("mention"); }
        public void onInputVisibility(boolean visible) { heard.add("visible " + visible); }
    };

    /**
     * Text with mentions goes to the screen and leaves the bar empty; the length limit holds; the
     * bar folds and unfolds; the more panel's screen items clear the list and lock its scrolling.
     */
    @Test
    public void sendsTextWithMentionsFoldsAndRunsMoreItems() {
        FixLeakActivity activity = Robolectric.buildActivity(FixLeakActivity.class).create().get();
        InputLayout input = new InputLayout(activity, null);
        input.setInputListener(listener);
        EditText text = input.findViewById(R.id.chat_input_text);
        Role role = new Role();
        // Clearing the text first puts the span at the start, so the sent text reads the mention
        // followed by the appended words.
        input.setInputText("");
        input.addSpan("@计划员老王 ", role);
        text.append("看好下期");
        SpEditText.Span[] spans = input.getSpanData();
        assertEquals(1, spans.length);
        assertEquals(role, spans[0].getData());
        assertEquals("@计划员老王 ", spans[0].getText());
        input.findViewById(R.id.chat_input_at).performClick();
        input.findViewById(R.id.chat_input_send).performClick();
        // The at button only asks the listener to open mentions, while send passes the full text,
        // mention included, and empties the field.
        assertEquals(Arrays.asList("mention", "text @计划员老王 看好下期"), heard);
        assertEquals("", text.getText().toString());

        // Expanding with a limit of 5 caps the input length, so seven characters set here keep
        // only the first five.
        input.setExpanded(true, 5);
        text.setText("1234567");
        assertEquals("12345", text.getText().toString());
        input.collapse();
        assertEquals(View.GONE, input.findViewById(R.id.chat_input_bar).getVisibility());
        input.findViewById(R.id.chat_input_expand).performClick();
        assertEquals(View.VISIBLE, input.findViewById(R.id.chat_input_bar).getVisibility());

        // Cleared so the next assertion sees only the more-panel callbacks.
        heard.clear();
        ScreenMoreItem lock = new ScreenMoreItem(activity, "锁屏", 0);
        input.setMoreActions(Arrays.asList(new ScreenMoreItem(activity, "清屏", 0), lock));
        input.findViewById(R.id.chat_input_more).performClick();
        GridView panel = input.findViewById(R.id.chat_input_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Position 0 is the clear item and sends the clean_screen object. Position 1 is the lock
        // item, which turns off auto scroll, resets the more actions and retitles itself.
        panel.performItemClick(null, 0, 0);
        panel.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("object clean_screen", "autoScrollDisabled true", "reset"), heard);
        assertEquals("解锁", lock.title);
        // The first call reports true and the second false, so a repeat call is expected to find
        // nothing to hide.
        assertTrue(input.hideKeyboard());
        assertFalse(input.hideKeyboard());
    }
}
