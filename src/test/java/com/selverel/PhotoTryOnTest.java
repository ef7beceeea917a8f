/*
 * Tests the gallery-photo path of SelverelView: the photo is tracked, the chosen shade is drawn on
 * its hair only, and the result can be captured and shared. Each test first calls openWithPhoto,
 * which launches the app, writes an 80x120 PNG whose top half is HAIR, answers the gallery pick
 * with it and waits until the view reports a hair colour; that call fills the fields a, v, hair
 * and hairLooper. capture returns the photo as loaded and the rendered result for pixel checks.
 * The tests also cover changing shades and effects, the before/after divider, sharing through a
 * content Uri, SDK argument and thread checks, and falling back to the camera when a pick cannot
 * be loaded.
 */
package com.selverel;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.ImageView;

import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.tensorflow.frame.CameraFrameProducer;
import com.selverel.host.StartApp;
import com.selverel.mfehairkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.*;

import static android.graphics.Bitmap.Config.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Issue 3: a gallery photo is tracked, recoloured with the chosen shade, captured and shared. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTryOnTest {
    /** The photo: dark hair over its top half, a light background below. */
    static final int W = 80, H = 120, HAIR = 0xFF3C2814, BG = 0xFFE6E6E6;
    /**
     * Filled by openWithPhoto: the activity, its view, the reported hair colour and the looper
     * that reported it.
     */
    Activity a;
    SelverelView v;
    int[] hair;
    Looper hairLooper;

    /**
     * Like LiveCameraTest.await, but with a caller-chosen number of tries and 50 ms of main-looper
     * time each round.
     */
    static boolean await(int tries, Callable<Boolean> ready) throws Exception {
        for (int i = 0; i < tries && !ready.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return ready.call();
    }

    /** Answers the gallery request (ACTION_PICK, request 1) with the file's Uri. */
    void pick(File file) {
        // The gallery request must be ACTION_PICK with request code 1 before it is answered.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(1, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Opens the app, picks the photo from the gallery, waits for its hair colour. */
    void openWithPhoto() throws Exception {
        a = StartApp.launch();
        StartApp.runUntilGone(a, R.id.loading_text);
        v = (SelverelView) ((ViewGroup) a.findViewById(R.id.selverel_view_container)).getChildAt(0);
        Bitmap photo = Bitmap.createBitmap(W, H, ARGB_8888);
        photo.eraseColor(BG);
        // Pixels are filled row-major, so the first W * H / 2 = 4800 pixels are rows 0-59, the top
        // half.
        for (int i = 0; i < W * H / 2; i++) photo.setPixel(i % W, i / W, HAIR);
        File file = File.createTempFile("photo", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.gallery_button).performClick();
        pick(file);
        assertTrue(await(250, () -> {
            // Asked again on each round; the callback records the colour and the looper it ran on.
            v.getOriginalHairColor(c -> { hair = c; hairLooper = Looper.myLooper(); });
            // The red channel of HAIR is 60, so a positive red shows a real colour was reported.
            return hair != null && hair[0] > 0;
        }));
    }

    Bitmap[] capture() {
        Bitmap[] f = new Bitmap[2];
        // f[0] receives the frame as loaded and f[1] the frame with the shade drawn.
        v.captureFrame((original, rendered, w, h) -> { f[0] = original; f[1] = rendered; });
        return f;
    }

    /** In photo mode the gallery button opens a dialog: taps its item. */
    void dialog(int item) {
        a.findViewById(R.id.gallery_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(item).performClick();
        // The dialog must close after the item is tapped.
        assertFalse(dialog.isShowing());
    }

    /**
     * Live mode is recognised by the view's frame producer being the camera producer.
     */
    boolean live() { return getField(v, "frameProducer") instanceof CameraFrameProducer; }

    static void tap(View view) {
        view.performClick();
        // Two seconds of main-looper time lets the re-render finish before the next capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Down at x0, moved to x1, up. */
    static void touch(View view, float x0, float x1, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x0 : x1, y, 0));
    }

    /** The product so far from the centred one (as wide as the product card). */
    View product(int offset) {
        ViewGroup bar = a.findViewById(R.id.bottom_recycler_view);
        for (int i = 0; ; i++)
            if (bar.getChildAt(i).getWidth() == a.findViewById(R.id.bottom_product_card).getWidth()) return bar.getChildAt(i + offset);
    }

    @Test
    public void galleryPhotoIsTrackedAndRendered() throws Exception {
        openWithPhoto();
        Bitmap[] f = capture();
        // (40, 30) lies in the hair half: unchanged in the original, recoloured in the render;
        // (40, 90) lies in the background and is not touched.
        assertEquals(HAIR, f[0].getPixel(40, 30));
        assertNotEquals(HAIR, f[1].getPixel(40, 30));
        assertEquals(BG, f[1].getPixel(40, 90));
        dialog(R.id.new_photo);
        // Choosing a new photo starts another pick with request code 1.
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Without the camera permission the live item leaves photo mode in place.
        dialog(R.id.live_mode);
        assertFalse(live());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialog(R.id.live_mode);
        assertTrue(live());
    }

    @Test
    public void shadesAndEffectsRerender() throws Exception {
        openWithPhoto();
        Bitmap first = capture()[1];
        // The product after the centred one is a new shade, so the render changes.
        tap(product(1));
        Bitmap second = capture()[1];
        assertFalse(second.sameAs(first));
        // The third item of the effects bar's first row changes the render again.
        tap(((ViewGroup) ((ViewGroup) a.findViewById(R.id.top_effects_scrollbar)).getChildAt(0)).getChildAt(2));
        Bitmap third = capture()[1];
        assertFalse(third.sameAs(second));
        // Tapping the centred, selected product removes the shade, so the render matches the
        // original.
        tap(product(0));
        Bitmap[] removed = capture();
        assertTrue(removed[1].sameAs(removed[0]));
        // Tapping it again brings back the shade together with the effect still chosen.
        tap(product(0));
        assertTrue(capture()[1].sameAs(third));
    }

    @Test
    public void beforeAfterSplit() throws Exception {
        openWithPhoto();
        a.findViewById(R.id.before_after).performClick();
        ViewGroup divider = a.findViewById(R.id.before_after_divider);
        View overlay = divider.getChildAt(0);
        float x = overlay.getWidth() / 4f, y = overlay.getHeight() / 2f;
        // Drags the divider from half the overlay width to a quarter of it.
        touch(overlay, 2 * x, x, y);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), ARGB_8888);
        divider.draw(new Canvas(drawn));
        // The divider line is drawn black at its new position.
        assertEquals(Color.BLACK, drawn.getPixel((int) x, (int) y));
        Bitmap rendered = capture()[1];
        // The quarter point of the 80-wide photo is x = 20: pixel 18 to its left is the untouched
        // original, while pixel 22 to its right is recoloured.
        assertEquals(HAIR, rendered.getPixel(W / 4 - 2, 30));
        assertNotEquals(HAIR, rendered.getPixel(W / 4 + 2, 30));
    }

    @Test
    public void tapCapturesAndShares() throws Exception {
        openWithPhoto();
        // In photo mode a tap captures at once, so the share page is visible without waiting.
        touch(a.findViewById(R.id.click_stealer_photo), 10, 10, 10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_view).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.share_img)).getDrawable()).getBitmap();
        assertNotEquals(HAIR, shown.getPixel(40, 30));
        assertEquals(BG, shown.getPixel(40, 90));
        a.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The stream read through the content resolver and the cached JPEG both hold the
            // capture; JPEG is lossy, so red is compared within 8.
            for (Bitmap jpeg : new Bitmap[]{BitmapFactory.decodeStream(in),
                    BitmapFactory.decodeFile(a.getCacheDir() + "/images/captured_image.jpg")})
                assertEquals(Color.red(shown.getPixel(40, 30)), Color.red(jpeg.getPixel(40, 30)), 8);
        }
        // Leaving the share page shows the live view again.
        a.findViewById(R.id.share_exit).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.share_view).getVisibility());
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    public void sdkCallsOnTrackedPhoto() throws Exception {
        openWithPhoto();
        // The hair colour callback ran on the main looper.
        assertEquals(Looper.getMainLooper(), hairLooper);
        // 16 - 8 * c is evaluated before the shift, selecting red (60), green (40) and blue (20)
        // of HAIR for c = 0, 1, 2, each within 3.
        for (int c = 0; c < 3; c++) assertEquals((HAIR >> 16 - 8 * c) & 255, hair[c], 3);
        Bitmap[] f = new Bitmap[2];
        v.captureFrameMaintainAspect((frame, rendered, w, h) -> { f[0] = frame; f[1] = rendered; });
        // The rendered frame's width matches the view width and the frame's height matches the
        // view height.
        assertEquals(Arrays.asList(v.getWidth(), v.getHeight()), Arrays.asList(f[1].getWidth(), f[0].getHeight()));
        assertTrue(v.isUPCValid("0070100000101"));
        // The second code and null are both rejected without throwing.
        assertFalse(v.isUPCValid("0070100009999") || v.isUPCValid(null));
        Bitmap recycled = Bitmap.createBitmap(4, 4, ARGB_8888);
        recycled.recycle();
        // A recycled bitmap and an RGB_565 bitmap are both refused as arguments.
        for (Bitmap bad : new Bitmap[]{recycled, Bitmap.createBitmap(4, 4, RGB_565)})
            assertThrows(IllegalArgumentException.class, () -> v.startRunningWithPhoto(bad));
        FutureTask<?> offMain = new FutureTask<>(() -> v.startRunningWithPhoto(f[0]), null);
        new Thread(offMain).start();
        // Called off the main thread, the call fails with IllegalStateException, which the
        // FutureTask wraps in ExecutionException.
        assertTrue(assertThrows(ExecutionException.class, offMain::get).getCause() instanceof IllegalStateException);
        SelverelView bare = new SelverelView(a);
        bare.init(SelverelView.Region.US, "offline_products_v3.json"); // no listener
        bare.surfaceDestroyed(bare.getHolder()); // before a render thread has made its tracker
        // The swatch map still loads even though the surface was destroyed first and no listener
        // was given.
        assertTrue(await(100, () -> bare.getSwatchMap() != null));
    }

    @Test
    public void unloadablePickFallsBackToCameraWithPermission() throws Exception {
        openWithPhoto();
        // Round 0 runs without the camera permission, round 1 with it.
        for (int granted = 0; granted < 2; granted++) {
            if (granted == 1) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            dialog(R.id.new_photo);
            // This path names no existing file, so the pick cannot be loaded.
            pick(new File("/no/photo.png"));
            // Without the permission, live mode is still off after 50 tries; with it, the view
            // falls back to the camera within 250 tries.
            assertEquals(granted == 1, await(50 + 200 * granted, this::live));
        }
    }
}
