package com.example.chatinput.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/** An input with mentions: each is a coloured run of text carrying what it names (data). */
public class SpEditText extends EditText {

    /** A mention: its text and what it names. */
    public static class Span extends ForegroundColorSpan {
        private final String text;
        private final Object data;

        Span(String text, Object data) {
            super(0xFF1E88E5);
            this.text = text;
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public CharSequence getText() {
            return text;
        }
    }

    public SpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Inserts the mention's text at the cursor. */
    public void addSpan(String text, Object data) {
        Editable editable = getText();
        int start = Math.max(getSelectionStart(), 0);
        editable.insert(start, text);
        editable.setSpan(new Span(text, data), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** The mentions still whole in the text, in their order. */
    public Span[] getSpans() {
        Editable editable = getText();
        List<Span> spans = new ArrayList<>();
        for (Span span : editable.getSpans(0, editable.length(), Span.class)) {
            int start = editable.getSpanStart(span);
            if (editable.subSequence(start, editable.getSpanEnd(span)).toString().equals(span.text)) {
                spans.add(span);
            }
        }
        spans.sort((a, b) -> editable.getSpanStart(a) - editable.getSpanStart(b));
        return spans.toArray(new Span[0]);
    }
}
