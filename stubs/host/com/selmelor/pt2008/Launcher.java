/*
 * Stand-in for the Android launcher, run under Robolectric: it does the launcher's part and no more. It starts the
 * activity that the manifest's launcher intent names and prints what the app shows (its title and its window's view
 * tree) and what the native engine's stand-in received. The start command: mvn -q test -Dtest=Launcher
 */
package com.selmelor.pt2008;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the activity of this package's launcher intent, as the Android launcher does. */
    public static Activity start() throws ClassNotFoundException {
        // Unlike the Android launcher, which hands the intent to the system, this builds the
        // activity in-process through Robolectric and returns it only after setup() has run it up
        // to resumed.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void run() throws ClassNotFoundException {
        Activity a = start();
        System.out.println("started: " + a.getClass().getName() + ", title: " + a.getTitle());
        print(a.getWindow().getDecorView(), "");
        System.out.println("native code received: " + NativeEngineStandIn.calls);
    }

    private static void print(View v, String sIndent) {
        System.out.println(sIndent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                           + (v.isFocusable() ? " focusable" : "") + (v.isFocused() ? " focused" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), sIndent + "  ");
        }
    }
}
