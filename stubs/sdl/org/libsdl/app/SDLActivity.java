/*
 * Stand-in for SDL's Java layer, which no package registry serves. It is not SDL's code: it holds only the members
 * that SelmeLorActivity uses. onCreate loads the native libraries that getLibraries() names, in order, going on when
 * one is absent (the engine is not part of this project), then sets mSingleton and shows mLayout with a focusable
 * surface, mSurface, in it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class SDLActivity extends Activity {

    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;
    protected static SurfaceView mSurface;

    /** The native libraries, loaded in array order; the last one is the main library. */
    protected abstract String[] getLibraries();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String sLib : getLibraries()) {
            try {
                System.loadLibrary(sLib);
                Log.v("SDL", "loaded " + sLib);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "not loaded " + sLib);
            }
        }
        mSingleton = this;
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                  ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }
}
