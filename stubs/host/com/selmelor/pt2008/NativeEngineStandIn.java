/*
 * Stand-in for the game's native engine (the libraries DEV and main), which is not part of this project and is not
 * rebuilt. It is a Robolectric shadow of SelmeLorActivity that receives the activity's two native calls, keeps them
 * in order in `calls` and prints each, so that the launcher and the tests can read what native code would have
 * received. robolectric.properties names it under shadows=.
 */
package com.selmelor.pt2008;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SelmeLorActivity.class)
public class NativeEngineStandIn extends ShadowActivity {

    /** What native code received, oldest first, e.g. "nativePtEdit(abc, 0)". */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeSetNotch(int nLeft, int nRight, int nW) {
        receive("nativeSetNotch(" + nLeft + ", " + nRight + ", " + nW + ")");
    }

    @Implementation
    protected static void nativePtEdit(String sText, int nKind) {
        receive("nativePtEdit(" + sText + ", " + nKind + ")");
    }

    private static void receive(String sCall) {
        calls.add(sCall);
        System.out.println("native: " + sCall);
    }
}
