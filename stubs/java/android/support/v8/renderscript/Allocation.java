/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is not
 * served: plain Java with only the members the app calls. ScriptIntrinsicYuvToRGB converts NV21
 * for real.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Memory of x * y cells of the type's element, in bytes.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    final Type type;
    final byte[] data;

    private Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.x * type.y * type.element.bytes];
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    public void copyFrom(byte[] source) {
        System.arraycopy(source, 0, data, 0, Math.min(source.length, data.length));
    }

    /**
     * RGBA cells into an ARGB_8888 bitmap of the allocation's size.
     */
    public void copyTo(Bitmap bitmap) {
        int[] pixels = new int[type.x * type.y];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * 4;
            pixels[i] = (data[p + 3] & 0xff) << 24 | (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }
}
