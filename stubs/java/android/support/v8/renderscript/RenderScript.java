/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is not
 * served: plain Java with only the members the app calls. ScriptIntrinsicYuvToRGB converts NV21
 * for real.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
