/*
 * Robolectric tests that start the app the way its launcher intent does and check how
 * SelmeLorActivity reports display cutouts and runs its on-screen text field. Each test first runs
 * startFromLauncher, which resets the static state that SelmeLorActivity and SDLActivity share
 * across activities and starts the activity. It then splits the native calls that
 * NativeEngineStandIn records into those made at start (startCalls) and those the test causes
 * (calls). The tests drive the static ptEditShow, ptEditSetText and ptEditHide entry points, read
 * the field back from the SDL layout, run the main looper to count layout passes, and compare the
 * recorded calls as strings.
 */
package com.selmelor.pt2008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelmeLorActivityTest {

    /**
     * The same static list the shadow appends to, so it holds every test's calls unless it is
     * cleared.
     */
    private static final List<String> calls = NativeEngineStandIn.calls;
    /**
     * Native calls made while the activity started, kept apart so that calls holds only what the
     * test itself caused.
     */
    private List<String> startCalls;
    private Activity activity;
    /**
     * SDLActivity's mLayout, where the text field is added; recreate builds a new one, so a test
     * that recreates must read it again.
     */
    private RelativeLayout layout;
    private SurfaceView surface;

    @Before
    public void startFromLauncher() throws Exception {
        // Static fields outlive a test in Robolectric's sandbox: start each test from scratch.
        setStatic(SelmeLorActivity.class, "sPtEdit", null);
        setStatic(SelmeLorActivity.class, "sPtSetting", false);
        setStatic(SelmeLorActivity.class, "sPtForceLayout", false);
        setStatic(SDLActivity.class, "mSingleton", null);
        setStatic(SDLActivity.class, "mLayout", null);
        setStatic(SDLActivity.class, "mSurface", null);
        // Cleared before start, because entries from earlier tests would otherwise show up in
        // startCalls.
        calls.clear();
        activity = Launcher.start();
        // Copied and then cleared, so the start-time nativeSetNotch call goes to startCalls and
        // not to calls.
        startCalls = new ArrayList<>(calls);
        calls.clear();
        // The content view's first child is SDLActivity's mLayout, and the surface is that
        // layout's first child because it is added first.
        layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface = (SurfaceView) layout.getChildAt(0);
    }

    @Test
    public void startShowsAppWithSurfaceAndLoadsLibrariesInOrder() {
        assertTrue(activity instanceof SelmeLorActivity);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
        assertTrue(surface.isFocusable());
        assertTrue(surface.isFocused());
        List<String> loads = new ArrayList<>();
        // The SDL stub logs each library it fails to load; neither library exists under test, so
        // the order of these lines shows the load order, DEV before main.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) loads.add(item.msg);
        assertEquals(List.of("not loaded DEV", "not loaded main"), loads);
    }

    @Test
    public void insetsReportCutoutAndWidthAndKeepViewHandling() throws Exception {
        assertEquals(List.of("nativeSetNotch(0, 0, 0)"), startCalls);   // at start, before layout
        View decor = activity.getWindow().getDecorView();
        DisplayCutout cutout = new DisplayCutout(Insets.of(30, 0, 20, 0), new Rect(0, 100, 30, 200), null,
                                                 new Rect(300, 100, 320, 200), null);
        // The safe insets are 30 on the left and 20 on the right, and these become the first two
        // values of the first call below.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        Insets status = Insets.of(0, 24, 0, 0);
        // These insets carry no cutout, so the second call reports 0 and 0 again, while the width
        // stays at the laid-out 320.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), status)
                .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), status).build());
        assertEquals(List.of("nativeSetNotch(30, 20, 320)", "nativeSetNotch(0, 0, 320)"), calls);
        // The decor view's own inset handling still ran.
        Field top = decor.getClass().getDeclaredField("mLastTopInset");
        top.setAccessible(true);
        assertEquals(24, top.get(decor));
    }

    @Test
    public void showPlacesFieldWithCutTextCaretFocusAndKeyboard() throws Exception {
        SelmeLorActivity.ptEditShow(30, 50, 200, 40, "abcdef", 4, 0);
        SelmeLorActivity.PtEditText e = field();
        // Font from h: 25 px; line 38; bottom padding 24.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) e.getLayoutParams();
        // The last argument, 4, caps the text: "abcdef" is cut to "abcd" and the caret goes to its
        // end at 4. The field is 62 high (38 for the line plus 24 of padding) rather than the 40
        // that was passed.
        assertEquals(List.of(30, 43, 200, 62), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals(25f, e.getTextSize(), 0f);
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, e.getGravity());
        // The 7 of right padding appears only with start gravity; the centred case below has 0.
        assertEquals(List.of(7, 24), List.of(e.getPaddingRight(), e.getPaddingBottom()));
        assertEquals(InputType.TYPE_CLASS_TEXT, e.getInputType());
        assertTrue(e.isSingleLine());
        assertEquals("abcd", e.getText().toString());
        assertEquals(List.of(4, 4), List.of(e.getSelectionStart(), e.getSelectionEnd()));
        assertEquals(View.VISIBLE, e.getVisibility());
        assertTrue(e.isFocused());
        // The field is the layout's last child, so it is drawn over the surface.
        assertSame(e, layout.getChildAt(layout.getChildCount() - 1));
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        // At least 5 layout passes in 410 ms show that the relayout keeps repeating while the
        // field is shown.
        assertTrue(layoutsIn(410) >= 5);   // the periodic relayout runs
        assertEquals(List.of(), calls);

        // Destroyed and created again while the field is up: the new activity shows a field of its own.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Field f = SDLActivity.class.getDeclaredField("mLayout");
        f.setAccessible(true);
        // After recreate, the old layout belongs to the destroyed activity, so the test takes the
        // new one from the static mLayout before field() searches it.
        layout = (RelativeLayout) f.get(null);
        SelmeLorActivity.ptEditShow(30, 50, 200, 40, "abc", 0, 0);
        assertTrue(field().isShown());
    }

    @Test
    public void showFlagsSetTypeStarsGravityAndFontOnOneField() {
        // Flag 1 makes a password field, with each character shown as '*'.
        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "abc", 0, 1);
        SelmeLorActivity.PtEditText e = field();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.getInputType());
        assertEquals("***", e.getTransformationMethod().getTransformation(e.getText(), e).toString());

        // Flags 1 and 2 together give a numeric password, and flag 2 alone gives plain numbers
        // with the stars gone. Flag 4 turns on multi-line input.
        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "123", 0, 1 | 2);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, e.getInputType());

        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "123", 0, 2);
        assertEquals(InputType.TYPE_CLASS_NUMBER, e.getInputType());
        assertEquals("123", e.getTransformationMethod().getTransformation(e.getText(), e).toString());

        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "a", 0, 4);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, e.getInputType());
        assertFalse(e.isSingleLine());

        // Centred, font 24 px from bits 8..23 (h ignored), no maxlen: the whole text stays.
        SelmeLorActivity.ptEditShow(10, 100, 40, 10, "a long text", 0, 0x1808);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) e.getLayoutParams();
        // The box comes out 60 by 48 although w is 40 and h is 10. Flags 0x1808 decode as 0x18,
        // which is 24, in bits 8..23 for the font, plus 0x08 for centring.
        assertEquals(List.of(94, 60, 48), List.of(lp.topMargin, lp.width, lp.height));
        assertEquals(24f, e.getTextSize(), 0f);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, e.getGravity());
        assertEquals(0, e.getPaddingRight());
        assertEquals("a long text", e.getText().toString());
        // Every ptEditShow above reused the same view instead of adding another one.
        assertEquals(1, fields().size());   // made once
        assertEquals(List.of(), calls);
    }

    @Test
    public void editsReachNativeCode() {
        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "ab", 0, 0);
        SelmeLorActivity.PtEditText e = field();
        // A committed edit reports the whole new text with kind 0.
        e.onCreateInputConnection(new EditorInfo()).commitText("c", 1);
        assertEquals(List.of("nativePtEdit(abc, 0)"), calls);

        calls.clear();
        // DONE, SEND and GO, and also a pressed Enter key, each report kind 3 once.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        e.onEditorAction(EditorInfo.IME_ACTION_SEND);
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
        press(e, KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("nativePtEdit(abc, 3)", "nativePtEdit(abc, 3)", "nativePtEdit(abc, 3)",
                             "nativePtEdit(abc, 3)"), calls);

        calls.clear();
        // Back is consumed only on key-up, which reports kind 2 once; the down event is passed on.
        assertFalse(e.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(e.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("nativePtEdit(abc, 2)"), calls);
    }

    @Test
    public void setTextReplacesWithCaretAtEndUnreported() {
        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "old", 0, 0);
        SelmeLorActivity.ptEditSetText("new text");
        SelmeLorActivity.PtEditText e = field();
        assertEquals("new text", e.getText().toString());
        // 8 is the length of "new text"; ptEditSetText makes no native call.
        assertEquals(List.of(8, 8), List.of(e.getSelectionStart(), e.getSelectionEnd()));
        assertEquals(List.of(), calls);
    }

    @Test
    public void hideClearsFieldStopsRelayoutAndFocusesSurface() throws Exception {
        SelmeLorActivity.ptEditHide();   // nothing shown: nothing happens
        assertEquals(List.of(), fields());

        SelmeLorActivity.ptEditShow(0, 0, 100, 40, "abc", 0, 0);
        SelmeLorActivity.PtEditText e = field();
        SelmeLorActivity.ptEditHide();
        assertFalse(shadowOf(imm()).isSoftInputVisible());
        assertEquals("", e.getText().toString());
        assertEquals(View.GONE, e.getVisibility());
        assertTrue(surface.isFocused());
        // This first run lets any pass that is already queued finish, so the count that follows
        // measures only what happens after the hide.
        layoutsIn(100);
        assertEquals(0, layoutsIn(410));

        assertEquals(List.of(), calls);
        // Hide acts only on a shown field: the text set on the hidden field is not cleared again.
        e.setText("x");   // a second hide does nothing: the hidden field keeps this text
        SelmeLorActivity.ptEditHide();
        assertEquals("x", e.getText().toString());
    }

    /** The text fields on the SDL layout. */
    private List<SelmeLorActivity.PtEditText> fields() {
        List<SelmeLorActivity.PtEditText> found = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof SelmeLorActivity.PtEditText) {
                found.add((SelmeLorActivity.PtEditText) layout.getChildAt(i));
            }
        }
        return found;
    }

    private SelmeLorActivity.PtEditText field() {
        return fields().get(0);
    }

    private InputMethodManager imm() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The layout passes of the SDL layout while the main looper runs for ms milliseconds. */
    private int layoutsIn(long ms) {
        // A one-element array, because the lambda cannot assign to a local variable.
        final int[] n = {0};
        ViewTreeObserver.OnGlobalLayoutListener l = () -> n[0]++;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The listener is removed so that passes counted in later calls or tests don't add to this
        // count.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(l);
        return n[0];
    }

    private static void press(View v, int keyCode) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * f.set with a null target sets a static field; setAccessible lets it reach private ones.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
