package com.selmelor.pt2008;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

public class SelmeLorActivity extends SDLActivity {

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order and treats the last one as the main library, so
        // "main" stays last.
        return new String[] { "DEV", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 9+: report the display cutout (notch) insets to native code whenever insets are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // With no cutout, zeros are sent.
                    int nLeft = 0, nRight = 0;
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        nLeft  = cutout.getSafeInsetLeft();
                        nRight = cutout.getSafeInsetRight();
                    }
                    try {
                        // Width of the view the insets apply to; falls back to the root view if not laid out yet.
                        nativeSetNotch(nLeft, nRight, v.getWidth() > 0 ? v.getWidth() : v.getRootView().getWidth());
                    } catch (UnsatisfiedLinkError e) {}
                    // Setting a listener replaces the view's own inset handling, so the default is
                    // still run here.
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
    }

    // Native callback: left/right safe insets (px) and the view width.
    private static native void nativeSetNotch(int nLeft, int nRight, int nW);

    // Sends the current edit text to native code.
    // kind: 0 = text changed, 2 = back pressed, 3 = editor action / Enter confirmed.
    private static native void nativePtEdit(String sText, int nKind);

    /** Force relayout periodically while the edit is up. */
    private static boolean sPtForceLayout = false;
    private static final Runnable sPtRelayout = new Runnable() {
        @Override public void run() {
            if (!sPtForceLayout || mLayout == null) return;
            mLayout.requestLayout();
            mLayout.invalidate();
            // This reposts itself every 41 ms, about 24 times a second. It stops once the flag is
            // cleared or mLayout is gone.
            mLayout.postDelayed(this, 41);
        }
    };

    private static void ptForceLayout(boolean on) {
        // Returning when nothing changes, and removing before posting, keep at most one relayout
        // chain pending.
        if (mLayout == null || sPtForceLayout == on) return;
        sPtForceLayout = on;
        mLayout.removeCallbacks(sPtRelayout);
        if (on) mLayout.postDelayed(sPtRelayout, 41);
    }

    private static PtEditText sPtEdit;
    // True while text is set from code, so the change is not sent back to native code.
    private static boolean sPtSetting;

    private static void ptEditSend(int nKind) {
        if (sPtEdit == null) return;
        // Nothing is sent before the field exists. A missing native method is ignored.
        try { nativePtEdit(sPtEdit.getText().toString(), nKind); } catch (UnsatisfiedLinkError e) {}
    }

    /** Singleton EditText (lazy): transparent, start-aligned, single-line, hidden until shown.
        Each text change is pushed to native code; editor actions and Enter send a confirm. */
    private static PtEditText ptEditMake() {
        // The field is made once per layout and reused; an activity made again has a new layout
        // and gets a new field. This is only called on the UI thread, from ptEditShow.
        if (sPtEdit != null && sPtEdit.getParent() == mLayout) return sPtEdit;
        PtEditText e = new PtEditText(mSingleton);
        e.setBackgroundColor(Color.TRANSPARENT);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(Color.GRAY);
        e.setHighlightColor(Color.argb(200, 51, 120, 230));
        e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        e.setIncludeFontPadding(false);    // precise height
        e.setSingleLine(true);
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { if (!sPtSetting) ptEditSend(0); }
        });
        e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter counts only on ACTION_DOWN, so one press sends one confirm. The
                // ACTION_UP event, which newer Android hands over with the IME action id, falls
                // through to false.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    ptEditSend(3);
                    return true;   // consume the action
                }
                return false;
            }
        });
        e.setVisibility(View.GONE);
        // The 10x10 size is a placeholder until ptEditShow sets the real layout params.
        mLayout.addView(e, new RelativeLayout.LayoutParams(10, 10));
        sPtEdit = e;
        return e;
    }

    /** Show the EditText at the given rect (px). flags: bit 1 = password, bit 2 = number,
        bit 4 = multi-line, bit 8 = centered; bits 8..23 = font size in px (0 = derived from h). */
    public static void ptEditShow(final int x, final int y, final int w, final int h,
                                  final String text, final int maxlen, final int flags) {
        if (mSingleton == null) return;
        mSingleton.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (mLayout == null) return;
                PtEditText e = ptEditMake();
                // While this flag is set, the TextWatcher sends nothing, so the reset and the
                // initial text are not reported as user edits.
                sPtSetting = true;
                e.setText("");   // clean reset so old text does not leak into the new field
                // Bits 8..23 hold the font size, so they never overlap the flag bits 1, 2, 4 and
                // 8. Example: flags 0x1809 gives nFont 0x18 = 24 px, with password and centered
                // set.
                final int nFont = ((flags >> 8) & 0xffff);
                int fontPx;
                if (nFont > 0) fontPx = nFont;
                else           fontPx = Math.round(h * 0.62f);
                // Text line height = 1.5 * font size, at least 36 px.
                final int   nTextH  = Math.max(36, Math.round(fontPx * 1.5f));
                // Extra bottom padding enlarges the field downward.
                int belowPad = Math.max(12, h * 3 / 5);
                int fieldH   = nTextH + belowPad;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.max(w, 60), fieldH);
                // This centers the text line on y + fontPx/2, not on the rect height, using
                // integer division. Example: fontPx 25 and nTextH 38 give y + 12 - 19 = y - 7.
                lp.leftMargin = x;  lp.topMargin = y + (fontPx / 2) - (nTextH / 2);
                e.setLayoutParams(lp);
                e.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx);
                boolean bCenter = (flags & 8) != 0;  // bit 8: center horizontally
                int grav = (bCenter ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL;
                e.setGravity(grav);
                // Start-aligned text gets end padding of a fifth of the line height. Example: 38
                // gives 7 px.
                int after = bCenter ? 0 : (nTextH / 5);
                e.setPadding(0, 0, after, belowPad);
                int it = (flags & 2) != 0 ? InputType.TYPE_CLASS_NUMBER
                                          : InputType.TYPE_CLASS_TEXT;     // bit 2 = number
                if ((flags & 1) != 0) it |= (flags & 2) != 0 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                                             : InputType.TYPE_TEXT_VARIATION_PASSWORD;  // bit 1 = password
                if ((flags & 4) != 0) it |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;  // bit 4 = multi-line
                // setInputType runs after setSingleLine, so the type computed above is the one
                // that stays.
                e.setSingleLine((flags & 4) == 0);
                e.setInputType(it);
                // Password: mask with stars.
                if ((flags & 1) != 0) e.setTransformationMethod(PtStars.INSTANCE);
                e.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);  // no fullscreen keyboard
                // Filters are set before the text, so maxlen also truncates the initial text. A
                // maxlen of 0 or less removes the limit.
                e.setFilters(maxlen > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxlen)} : new InputFilter[]{});
                e.setText(text != null ? text : "");
                e.setSelection(e.getText().length());
                sPtSetting = false;
                e.setVisibility(View.VISIBLE);
                ptForceLayout(true);
                e.bringToFront();   // on top of the SDL surface
                e.requestFocus();
                // Restart the input connection, then show the keyboard.
                InputMethodManager imm = (InputMethodManager) mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The input connection is restarted after the type and options change, so the
                    // keyboard picks them up.
                    imm.restartInput(e);
                    imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /** Replace the text of the visible field without reporting the change to native code. */
    public static void ptEditSetText(final String text) {
        if (mSingleton == null) return;
        mSingleton.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (sPtEdit == null) return;
                sPtSetting = true;
                sPtEdit.setText(text != null ? text : "");
                sPtEdit.setSelection(sPtEdit.getText().length());
                // Restart input so the IME picks up the new text.
                InputMethodManager imm = (InputMethodManager) mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.restartInput(sPtEdit);
                sPtSetting = false;
            }
        });
    }

    /** Hide the EditText and the keyboard. */
    public static void ptEditHide() {
        if (mSingleton == null) return;
        mSingleton.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Hiding a field that is absent or already hidden does nothing.
                if (sPtEdit == null || sPtEdit.getVisibility() != View.VISIBLE) return;
                InputMethodManager imm = (InputMethodManager) mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(sPtEdit.getWindowToken(), 0);
                sPtEdit.clearFocus();
                // Clearing the text is not reported to native code.
                sPtSetting = true;
                sPtEdit.setText("");
                sPtSetting = false;
                sPtEdit.setVisibility(View.GONE);
                ptForceLayout(false);
                if (mSurface != null) mSurface.requestFocus();  // give focus back to the SDL surface
            }
        });
    }

    static class PtEditText extends EditText {
        PtEditText(Context c) { super(c); }
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // BACK: report to native code and consume the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                ptEditSend(2);
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    // Password mask: every character shown as '*', length preserved.
    static class PtStars implements TransformationMethod {
        static final PtStars INSTANCE = new PtStars();
        public CharSequence getTransformation(final CharSequence src, View v) {
            return new CharSequence() {
                public int length() { return src.length(); }
                public char charAt(int i) { return '*'; }
                // Returns a string of stars as long as end - start.
                public CharSequence subSequence(int start, int end) {
                    StringBuilder s = new StringBuilder();
                    for (int i = start; i < end; i++) s.append('*');
                    return s.toString();
                }
                public String toString() { return subSequence(0, length()).toString(); }
            };
        }
        public void onFocusChanged(View v, CharSequence s, boolean hasFocus, int dir, Rect r) {}
    }
}
