/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is not
 * served: plain Java with only the members the app calls. ScriptIntrinsicYuvToRGB converts NV21
 * for real.
 */
package android.support.v8.renderscript;

/**
 * Converts an NV21 frame (a Y plane, then interleaved V and U for each 2x2 block) to opaque RGBA
 * with the BT.601 video-range coefficients. The frame size is the output allocation's.
 */
public class ScriptIntrinsicYuvToRGB {
    private Allocation input;

    private ScriptIntrinsicYuvToRGB() {
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element element) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = output.type.x;
        int height = output.type.y;
        byte[] yuv = input.data;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int vu = width * height + (row / 2) * width + (col / 2) * 2;
                float y = 1.164f * ((yuv[row * width + col] & 0xff) - 16);
                float v = (yuv[vu] & 0xff) - 128;
                float u = (yuv[vu + 1] & 0xff) - 128;
                int p = (row * width + col) * 4;
                output.data[p] = clamp(y + 1.596f * v);
                output.data[p + 1] = clamp(y - 0.813f * v - 0.391f * u);
                output.data[p + 2] = clamp(y + 2.018f * u);
                output.data[p + 3] = (byte) 255;
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
