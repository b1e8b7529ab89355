/*
 * Draws the emulator grid cell by cell and turns key and input method events into text for the
 * input sink. setEmulator registers an update listener, so every append on the reader thread
 * requests a redraw and then runs the optional screen callback. onDraw reads the grid while
 * holding the emulator's lock, the same monitor its synchronized methods use. Hardware keys,
 * committed soft keyboard text, key events and deletions all end in sendText; special keys pass
 * through KeySequences first.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.valmenex.terminal.KeySequences;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.CellUtils;
import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.emulator.TerminalEmulator;

/**
 * Draws a {@link TerminalEmulator} screen and passes what the user types to an {@link InputSink}.
 */
public class TerminalView extends View {
    /**
     * One Paint for both measuring and drawing; its colour is set before each rectangle and each
     * glyph.
     */
    private final Paint paint = new Paint();
    private TerminalEmulator emulator;
    private InputSink inputSink;
    private Runnable onScreenUpdated;

    public TerminalView(Context context) {
        this(context, null);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        // 14sp, so the cell size follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Shows the emulator and redraws whenever it is updated.
     */
    public void setEmulator(TerminalEmulator emulator) {
        this.emulator = emulator;
        emulator.setUpdateListener(new Runnable() {
            @Override
            public void run() {
                // postInvalidate because this runs on the appending thread, not the UI thread.
                postInvalidate();
                Runnable callback = onScreenUpdated;
                if (callback != null) {
                    callback.run();
                }
            }
        });
        // Draws the new emulator's screen right away.
        invalidate();
    }

    public TerminalEmulator getEmulator() {
        return emulator;
    }

    public void setInputSink(InputSink sink) {
        this.inputSink = sink;
    }

    /**
     * Runs after each emulator update, following the redraw request. May be called from the
     * reader thread.
     */
    public void setOnScreenUpdated(Runnable onScreenUpdated) {
        this.onScreenUpdated = onScreenUpdated;
    }

    /**
     * Hands text to the input sink, which writes it to the server.
     */
    public void sendText(String text) {
        // With no sink set, input is dropped.
        if (inputSink != null) {
            inputSink.onInput(text);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (emulator == null) {
            return;
        }
        // The font is monospace, so the width of "M" is the width of every cell; cell height is
        // the font's line spacing.
        float cellWidth = paint.measureText("M");
        float cellHeight = paint.getFontSpacing();
        // ascent is negative, so top - ascent is a baseline that keeps the glyph inside its row.
        float ascent = paint.ascent();
        char[] ch = new char[1];
        // Same monitor as the emulator's synchronized methods, so append cannot scroll or rewrite
        // rows during the draw; the calls inside re-enter the lock.
        synchronized (emulator) {
            ColorScheme scheme = emulator.getColorScheme();
            canvas.drawColor(scheme.getBackground());
            long[][] screen = emulator.getBuffer();
            int cursorX = emulator.getCursorPosition().x;
            int cursorY = emulator.getCursorPosition().y;
            for (int row = 0; row < screen.length; row++) {
                float top = row * cellHeight;
                for (int col = 0; col < screen[row].length; col++) {
                    long cell = screen[row][col];
                    int fgIndex = CellUtils.getForeground(cell);
                    int bgIndex = CellUtils.getBackground(cell);
                    // DEFAULT_COLOR cells take the scheme's foreground or background; other cells
                    // look up their palette index in the scheme.
                    int fg = fgIndex == CellUtils.DEFAULT_COLOR ? scheme.getForeground() : scheme.getColor(fgIndex);
                    int bg = bgIndex == CellUtils.DEFAULT_COLOR ? scheme.getBackground() : scheme.getColor(bgIndex);
                    boolean cursor = row == cursorY && col == cursorX;
                    // The cursor cell is shown by swapping its two colours.
                    if (cursor) {
                        int swap = fg;
                        fg = bg;
                        bg = swap;
                    }
                    float left = col * cellWidth;
                    // The whole canvas is already filled with the scheme background, so only the
                    // cursor and cells with their own background need a rectangle.
                    if (cursor || bgIndex != CellUtils.DEFAULT_COLOR) {
                        paint.setColor(bg);
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, paint);
                    }
                    ch[0] = CellUtils.getChar(cell);
                    // Spaces and NULs draw nothing.
                    if (ch[0] != ' ' && ch[0] != 0) {
                        paint.setColor(fg);
                        canvas.drawText(ch, 0, 1, left, top - ascent, paint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus and the soft keyboard are requested only when the touch ends.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
            performClick();
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Lets the input method connect to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Visible-password input keeps keyboards from composing words or suggesting.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No fullscreen or extract editor, so the terminal stays visible while typing.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Committed text goes out unchanged, whether it is one char or a whole word.
                sendText(text.toString());
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key downs go through the same mapping as hardware keys; key ups are
                    // swallowed.
                    onKeyDown(event.getKeyCode(), event);
                } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE
                        && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                    // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a string of chars instead of a
                    // single key.
                    sendText(event.getCharacters());
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each char deleted before the cursor becomes one backspace; afterLength is
                // ignored.
                for (int i = 0; i < beforeLength; i++) {
                    sendKey(TerminalKey.Key_BackSpace);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Special keys send their sequence from KeySequences.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                sendKey(TerminalKey.Key_Enter);
                return true;
            case KeyEvent.KEYCODE_DEL:
                sendKey(TerminalKey.Key_BackSpace);
                return true;
            case KeyEvent.KEYCODE_TAB:
                sendKey(TerminalKey.Key_Tab);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
                sendKey(TerminalKey.Key_Escape);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                sendKey(TerminalKey.Key_Up);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendKey(TerminalKey.Key_Down);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendKey(TerminalKey.Key_Right);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendKey(TerminalKey.Key_Left);
                return true;
            default:
                break;
        }
        int meta = event.getMetaState();
        if (event.isCtrlPressed()) {
            // With Ctrl held, the char is read without the Ctrl bit and masked to its low five
            // bits, e.g. 'c' (0x63) gives 0x03 and '[' (0x5b) gives 0x1b. Chars outside 0x40-0x7f
            // fall through.
            int c = event.getUnicodeChar(meta & ~KeyEvent.META_CTRL_MASK);
            if (c >= 0x40 && c < 0x80) {
                sendText(String.valueOf((char) (c & 0x1f)));
                return true;
            }
        } else {
            int c = event.getUnicodeChar(meta);
            // A result with COMBINING_ACCENT set is a dead key and is not sent; 0 means the key
            // has no char.
            if (c > 0 && (c & android.view.KeyCharacterMap.COMBINING_ACCENT) == 0) {
                // toChars builds a surrogate pair for code points above the Basic Multilingual
                // Plane.
                sendText(new String(Character.toChars(c)));
                return true;
            }
        }
        // Anything not handled above, such as Back, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void sendKey(TerminalKey key) {
        // Takes the same path as typed text, so the sink sees no difference between the two.
        sendText(new String(KeySequences.getChars(key)));
    }

    /**
     * Receives what the user types.
     */
    public interface InputSink {
        void onInput(String text);
    }
}
