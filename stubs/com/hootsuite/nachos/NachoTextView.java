/* Stand-in for com.hootsuite.android:nachos' NachoTextView (not served on Maven Central), written from the
 * app's calls: a text field that turns each piece of text ended by a chip terminator into a chip (a span drawn
 * as a rounded grey label over that text; the text itself stays as typed, so getText() still reads "a,b"). */
package com.hootsuite.nachos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.hootsuite.nachos.validator.ChipifyingNachoValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView {
    /** The only terminator behaviour this stand-in has: the terminator ends the chip typed before it. */
    public static final int BEHAVIOR_CHIPIFY_TOKEN = 1;

    private final Map<Character, Integer> chipTerminators = new HashMap<>();
    private ChipifyingNachoValidator nachoValidator;
    private boolean editChipOnTouch;
    private boolean moveChipToEndOnEdit;
    private boolean chipifyBeforeEdit;
    private boolean changing;

    public NachoTextView(Context context) {
        this(context, null);
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.autoCompleteTextViewStyle);
    }

    public NachoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (changing) return;
                changing = true;
                dropBrokenChips(s);
                chipify(s, false);
                changing = false;
            }
        });
    }

    public void addChipTerminator(char terminator, int behavior) {
        if (behavior != BEHAVIOR_CHIPIFY_TOKEN) throw new IllegalArgumentException("unsupported behavior " + behavior);
        chipTerminators.put(terminator, behavior);
    }

    /** The validator runs when the field loses focus. */
    public void setNachoValidator(ChipifyingNachoValidator validator) {
        nachoValidator = validator;
    }

    /**
     * When enabled, touching a chip turns it back into plain text to edit: moved to the end of the field if
     * moveChipToEnd, after the text not yet chipified is chipified if chipifyUnterminatedTokens.
     */
    public void enableEditChipOnTouch(boolean moveChipToEnd, boolean chipifyUnterminatedTokens) {
        editChipOnTouch = true;
        moveChipToEndOnEdit = moveChipToEnd;
        chipifyBeforeEdit = chipifyUnterminatedTokens;
    }

    /** Also turns the text after the last terminator into a chip. */
    public void chipifyAllUnterminatedTokens() {
        changing = true;
        chipify(getText(), true);
        changing = false;
    }

    /** The chips' texts, in the order they stand. */
    public List<String> getChipValues() {
        List<String> values = new ArrayList<>();
        for (Chip chip : chips(getText())) values.add(chip.value);
        return values;
    }

    /** Shows the values as chips, joined by the first terminator (',' if none was added). */
    public void setText(List<String> values) {
        char separator = chipTerminators.isEmpty() ? ',' : chipTerminators.keySet().iterator().next();
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (text.length() > 0) text.append(separator);
            text.append(value);
        }
        setText(text);
        chipifyAllUnterminatedTokens();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && nachoValidator != null) nachoValidator.validate(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editChipOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            Editable text = getText();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (Chip chip : chips(text)) {
                int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
                if (offset < start || offset > end) continue;
                if (chipifyBeforeEdit) chipifyAllUnterminatedTokens();
                changing = true;
                text.removeSpan(chip);
                if (moveChipToEndOnEdit) {
                    int cut = end < text.length() && chipTerminators.containsKey(text.charAt(end)) ? end + 1 : end;
                    text.delete(start, cut);
                    text.append(chip.value);
                }
                changing = false;
                setSelection(moveChipToEndOnEdit ? text.length() : end);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Puts a chip over each non-blank token that has none; the last token only if it is terminated or all is set. */
    private void chipify(Editable text, boolean all) {
        if (text == null || chipTerminators.isEmpty()) return;
        int tokenStart = 0;
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length();
            if (!end && !chipTerminators.containsKey(text.charAt(i))) continue;
            if (!end || all) {
                int s = tokenStart, e = i;
                while (s < e && Character.isWhitespace(text.charAt(s))) s++;
                while (e > s && Character.isWhitespace(text.charAt(e - 1))) e--;
                if (s < e && text.getSpans(s, e, Chip.class).length == 0) {
                    Chip chip = new Chip(text.subSequence(s, e).toString(), getResources().getDisplayMetrics().density);
                    text.setSpan(chip, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            tokenStart = i + 1;
        }
    }

    /** A chip whose text was changed (e.g. by a backspace into it) is deleted whole. */
    private void dropBrokenChips(Editable text) {
        for (Chip chip : chips(text)) {
            int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
            text.removeSpan(chip);
            if (!text.subSequence(start, end).toString().equals(chip.value)) {
                text.delete(start, end);
            } else {
                text.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static List<Chip> chips(Editable text) {
        if (text == null) return new ArrayList<>();
        Chip[] chips = text.getSpans(0, text.length(), Chip.class);
        Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return new ArrayList<>(Arrays.asList(chips));
    }

    /** A chip: its text drawn on a rounded grey label. */
    private static final class Chip extends ReplacementSpan {
        final String value;
        private final float padding;

        Chip(String value, float density) {
            this.value = value;
            this.padding = 8 * density;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) paint.getFontMetricsInt(fm);
            return Math.round(paint.measureText(text, start, end) + 2 * padding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int color = paint.getColor();
            float width = paint.measureText(text, start, end) + 2 * padding;
            paint.setColor(0xFFE0E0E0);
            canvas.drawRoundRect(new RectF(x + 1, top + 1, x + width - 1, bottom - 1), padding, padding, paint);
            paint.setColor(0xDE000000);
            canvas.drawText(text, start, end, x + padding, y, paint);
            paint.setColor(color);
        }
    }
}
