/*
 * Builds the chat input bar from a layout and wires its buttons: send hands the text to the
 * InputListener, @ asks the listener for a mention, "more" toggles a grid of MoreItem actions, and
 * the voice button swaps the text field for a hold-to-record button. Recording starts on touch
 * down, and on release the length and file go to onSendEmoji. setExpanded swaps the whole bar with
 * a single expand button and tells the listener. The listener may be unset; each callback checks
 * it first.
 */
package com.example.chatinput;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;
import com.example.chatinput.util.VoiceRecordUtil;
import com.example.chatinput.utils.KeyboardUtils;
import com.example.chatinput.widget.SpEditText;
import com.ixnetro.lot.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat's input bar: text with mentions (@ asks the screen to choose them), send, a voice mode
 * (hold to record, release to send; under a second is dropped) and the more panel of actions. The
 * bar can be folded to one button that unfolds it; setExpanded also sets the longest text.
 */
public class InputLayout extends LinearLayout {

    private InputListener listener;
    private final SpEditText editText;
    private final View bar;
    private final View expandButton;
    private final TextView recordButton;
    private final GridView panel;
    private final List<MoreItem> moreItems = new ArrayList<>();
    private final VoiceRecordUtil recorder = new VoiceRecordUtil();
    /**
     * The file of the current or latest recording; each permitted touch down sets it, and release
     * reads its path for onSendEmoji.
     */
    private File recordFile;

    public InputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.chat_input_layout, this);
        editText = findViewById(R.id.chat_input_text);
        bar = findViewById(R.id.chat_input_bar);
        expandButton = findViewById(R.id.chat_input_expand);
        recordButton = findViewById(R.id.chat_input_record);
        panel = findViewById(R.id.chat_input_panel);
        panel.setAdapter(new MoreAdapter());
        // The position indexes moreItems, the same list the adapter shows, so a tap maps to the
        // item drawn there; with no listener the tap does nothing.
        panel.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                moreItems.get(position).onClick(listener);
            }
        });
        // The text goes to the listener even when blank, but only text that is non-blank after
        // trim clears the field, so "  " is passed on and stays.
        findViewById(R.id.chat_input_send).setOnClickListener(v -> {
            String text = editText.getText().toString();
            if (listener != null) {
                listener.onSendText(text);
            }
            if (!TextUtils.isEmpty(text.trim())) {
                editText.setText("");
            }
        });
        findViewById(R.id.chat_input_at).setOnClickListener(v -> {
            if (listener != null) {
                listener.openMention();
            }
        });
        findViewById(R.id.chat_input_more).setOnClickListener(v -> {
            // Read before hideKeyboard, which hides the panel; read afterwards it would always be
            // GONE and the panel would only ever open, never close.
            boolean show = panel.getVisibility() != VISIBLE;
            hideKeyboard();
            panel.setVisibility(show ? VISIBLE : GONE);
        });
        findViewById(R.id.chat_input_voice).setOnClickListener(v -> {
            // The record button and the text field are shown alternately, and the voice button's
            // label switches with the mode.
            boolean voice = recordButton.getVisibility() != VISIBLE;
            recordButton.setVisibility(voice ? VISIBLE : GONE);
            editText.setVisibility(voice ? GONE : VISIBLE);
            ((TextView) v).setText(voice ? "键盘" : "语音");
        });
        recordButton.setOnTouchListener(this::onRecordTouch);
        expandButton.setOnClickListener(v -> setExpanded(true));
    }

    private boolean onRecordTouch(View v, MotionEvent event) {
        // Without RECORD_AUDIO the permission request goes out and the touch is consumed, so
        // nothing records until the user presses again once it is granted.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The view's context has to be an Activity here, or this cast throws.
            Activity activity = (Activity) getContext();
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                return true;
            }
            // The current time in the name gives each recording its own file in the cache folder.
            recordFile = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
            // The release label shows only when the recorder really started; otherwise the hold
            // label stays.
            recordButton.setText(recorder.start(recordFile) ? "松开 发送" : "按住 说话");
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            recordButton.setText("按住 说话");
            // stop gives whole seconds, truncated, or -1 if nothing recorded: held 1.8 s gives 1
            // and is sent, 0.9 s gives 0 and is dropped; a cancelled touch stops but never sends.
            long seconds = recorder.stop();
            if (seconds >= 1 && listener != null && event.getAction() == MotionEvent.ACTION_UP) {
                listener.onSendEmoji(seconds, recordFile.getPath());
            }
        }
        // Returning true keeps the gesture, so the later UP or CANCEL reaches this method.
        return true;
    }

    public void setInputListener(InputListener listener) {
        this.listener = listener;
    }

    /** Shows (true) or folds the bar. */
    public void setExpanded(boolean expanded) {
        // The bar and the expand button always take opposite visibility; folding also takes down
        // the keyboard and the panel, and the listener hears both directions.
        bar.setVisibility(expanded ? VISIBLE : GONE);
        expandButton.setVisibility(expanded ? GONE : VISIBLE);
        if (!expanded) {
            hideKeyboard();
        }
        if (listener != null) {
            listener.onInputVisibility(expanded);
        }
    }

    /** As setExpanded, and texts get at most limit characters. */
    public void setExpanded(boolean expanded, int limit) {
        // This replaces any filters the field had before.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        setExpanded(expanded);
    }

    public void collapse() {
        setExpanded(false);
    }

    /** Takes the keyboard and the more panel down; whether the panel was showing. */
    public boolean hideKeyboard() {
        // Read before hidePanel, since after it the panel is always GONE.
        boolean panelShown = panel.getVisibility() == VISIBLE;
        hidePanel();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        return panelShown;
    }

    public boolean isKeyboardShowing() {
        // Only an Activity context can be measured; any other context reports false.
        return getContext() instanceof Activity && KeyboardUtils.isSoftInputVisible((Activity) getContext());
    }

    public void hidePanel() {
        panel.setVisibility(GONE);
    }

    public void setMoreActions(List<MoreItem> items) {
        // The items are copied into the list the adapter reads, then the grid is told to rebuild.
        moreItems.clear();
        moreItems.addAll(items);
        ((BaseAdapter) panel.getAdapter()).notifyDataSetChanged();
    }

    public SpEditText.Span[] getSpanData() {
        return editText.getSpans();
    }

    public void setInputText(String text) {
        editText.setText(text);
        // Puts the cursor at the end of the new text; text must not be null.
        editText.setSelection(text.length());
    }

    public void addSpan(String text, Object data) {
        editText.addSpan(text, data);
    }

    private final class MoreAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return moreItems.size();
        }

        @Override
        public MoreItem getItem(int position) {
            return moreItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is cast back to TextView, the only kind this adapter makes.
            TextView item = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 16, 0, 16);
            item.setText(getItem(position).title);
            // The icon resource is drawn above the title.
            item.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).icon, 0, 0);
            return item;
        }
    }
}
