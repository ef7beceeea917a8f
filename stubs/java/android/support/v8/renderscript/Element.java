/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is not
 * served: plain Java with only the members the app calls. ScriptIntrinsicYuvToRGB converts NV21
 * for real.
 */
package android.support.v8.renderscript;

/**
 * The kind of one cell of an allocation; only its size in bytes matters here.
 */
public class Element {
    final int bytes;

    private Element(int bytes) {
        this.bytes = bytes;
    }

    public static Element U8(RenderScript rs) {
        return new Element(1);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element(4);
    }
}
