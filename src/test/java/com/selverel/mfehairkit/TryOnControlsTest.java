/*
 * Drives the launched try-on screen under Robolectric. The @Before step launches the app and
 * writes a single-colour 40x60 PNG into the cache. It answers the gallery request with that photo
 * and polls until the view reports a hair colour. Each test then works the line, shade and effect
 * strips, search, the before/after split, the share page, the back key or the premium offer. It
 * acts through clicks, window touches and the activity's own methods, then checks card text, item
 * styles, captured frames, visibility and the analytics lines in the log. Every helper reads the
 * activity held in a, so open must run first.
 */
package com.selverel.mfehairkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selverel.hairtracker.api.SelverelView;
import com.selverel.haircolorstudio.free.MainActivity;
import com.selverel.host.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The try-on controls as a user works them, from the launcher, on a gallery photo that is all hair. */
@RunWith(RobolectricTestRunner.class)
public class TryOnControlsTest {
    /**
     * Ids of the three strips the tests tap; strip() resolves each one to its RecyclerView,
     * whether the id names the RecyclerView itself or a group that holds it as its first child.
     */
    static final int LINES = R.id.bottom_category_scrollbar, SHADES = R.id.bottom_recycler_view, EFFECTS = R.id.top_effects_scrollbar;
    /**
     * A day in milliseconds, 86,400,000: the offer tests set the last-shown time back by exactly
     * this, or by one minute less.
     */
    static final long DAY = 24 * 60 * 60 * 1000;
    /**
     * The activity under test, replaced by open before each test; every view helper looks views up
     * through it.
     */
    MainActivity a;

    @Before
    public void open() throws Exception {
        // The cast to MainActivity lets later tests call isPremium and shouldShowPremium on it.
        a = (MainActivity) StartApp.launch();
        StartApp.runUntilGone(a, R.id.loading_text);
        // The photo goes to a real file so that its Uri can be handed back as the gallery result.
        // PNG is lossless, so every pixel keeps the one colour, which lets coloured() judge any
        // spot of the frame.
        File photo = new File(a.getCacheDir(), "photo.png");
        Bitmap dark = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        dark.eraseColor(0xFF1E140A);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            dark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The click starts an activity for result; the shadow hands back that same intent with
        // RESULT_OK and the photo's Uri, as a picker would.
        v(R.id.gallery_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        int[] hair = {0}; // until the view has drawn the photo
        // At most 20 rounds of about 0.6 s real time each. The loop stops once the callback writes
        // a nonzero first value; if it never does, setup still ends without failing.
        for (int i = 0; i < 20 && hair[0] == 0; i++) {
            view().getOriginalHairColor(colour -> hair[0] = colour[0]);
            settle();
        }
    }

    /**
     * Runs the main looper's due and delayed tasks as if ms milliseconds had passed; idle(0) runs
     * only what is due now.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Thirty rounds of a 20 ms real sleep and 100 ms of looper time: about 0.6 s real and 3 s
     * simulated. This lets work on other threads post back and lets smooth scrolls and similar
     * posted work run out.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    View v(int id) { return a.findViewById(id); }

    String text(int id) { return ((TextView) v(id)).getText().toString(); }

    String card() { return text(R.id.product_text_name) + " " + text(R.id.product_text_shade); }

    /**
     * Any other layout, such as a group whose first child is not a RecyclerView, fails with a
     * ClassCastException.
     */
    RecyclerView strip(int id) { return v(id) instanceof RecyclerView ? (RecyclerView) v(id) : (RecyclerView) ((ViewGroup) v(id)).getChildAt(0); }

    /**
     * Only bound positions have a holder. An off-screen position gives null and this throws
     * NullPointerException, which is why the effects test scrolls to each item first.
     */
    View item(int strip, int position) { return strip(strip).findViewHolderForAdapterPosition(position).itemView; }

    void tap(int strip, int position) throws InterruptedException {
        item(strip, position).performClick();
        settle();
    }

    /**
     * Packs the text colour as hex ARGB, the bold flag and the alpha of the bottom compound
     * drawable into one string, e.g. "ff000000 true 255" for the centred line. The bottom drawable
     * must exist or this throws.
     */
    String style(int strip, int position) {
        TextView t = (TextView) item(strip, position);
        return Integer.toHexString(t.getCurrentTextColor()) + " " + t.getTypeface().isBold() + " " + t.getCompoundDrawables()[3].getAlpha();
    }

    /**
     * Reads the shadow input method manager's record of whether the soft keyboard was last shown.
     */
    boolean keyboard() { return shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible(); }

    /** A finger's tap on the middle of the view, through the window, which hands it to what lies on top there. */
    void press(View view) {
        // The events go to the decor view, not to the target, so whatever lies on top at that
        // point receives them; both use time 0 and no meta state.
        Rect at = bounds(view);
        for (int action : new int[]{ACTION_DOWN, ACTION_UP})
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.exactCenterX(), at.exactCenterY(), 0));
        // Runs the click that the view posts when it handles ACTION_UP.
        idle(0);
    }

    /**
     * Window coordinates, the same frame press() aims in, so two results can be compared with
     * Rect.intersects.
     */
    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Sends one event straight to the view at (x, 10), so nothing lying above it can intercept;
     * down time 0, event time 50.
     */
    static void touch(View view, int action, float x) { view.dispatchTouchEvent(MotionEvent.obtain(0, 50, action, x, 10, 0)); }

    /**
     * Each line holds the event name, then " key=value" per parameter, e.g. "category_changed
     * category=Gloss Tones". Lines build up over a test, so checks test presence or count.
     */
    static List<String> events() { return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList()); }

    /**
     * Order and extra lines are ignored; each expected line only has to appear at least once.
     */
    static void logged(String... expected) { assertTrue(events().containsAll(Arrays.asList(expected))); }

    SelverelView view() { return (SelverelView) ((ViewGroup) v(R.id.selverel_view_container)).getChildAt(0); }

    /** {original, rendered} of the frame the view shows */
    Bitmap[] frame() {
        // The bitmaps are read straight after captureFrame returns, so both entries are filled
        // only when it calls back before returning.
        Bitmap[] frame = new Bitmap[2];
        view().captureFrame((original, rendered, status, error) -> {
            frame[0] = original;
            frame[1] = rendered;
        });
        return frame;
    }

    /**
     * True where the rendered pixel differs from the original; with a one-colour photo, that says
     * whether colour was applied at that spot.
     */
    static boolean coloured(Bitmap[] frame, int x, int y) { return frame[0].getPixel(x, y) != frame[1].getPixel(x, y); }

    /**
     * Milliseconds stored under premium_last_showed in the "settings" preferences; 0 when unset.
     */
    long lastOffer() { return a.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("premium_last_showed", 0); }

    /**
     * commit writes synchronously, so the next read by the activity already sees the new time.
     */
    void lastOffer(long time) { a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("premium_last_showed", time).commit(); }

    @Test
    public void onboardingCoversTheScreenUntilTapped() {
        // The overlay's parent stands for the whole screen, so equal sizes mean the overlay covers
        // it.
        View onboarding = v(R.id.onboarding_screen), screen = (View) onboarding.getParent();
        assertEquals(VISIBLE, onboarding.getVisibility());
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), onboarding.getWidth() + "x" + onboarding.getHeight());
        // Pressed through the window, the tap meets the overlay first: the overlay goes and no
        // dialog opens.
        press(v(R.id.gallery_button));
        assertEquals(GONE, onboarding.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void centringALineShowsItsShadesAndBringsBackItsLastPick() throws Exception {
        int first = frame()[1].getPixel(5, 5);
        tap(LINES, 1);
        assertEquals("ff000000 true 255", style(LINES, 1));
        assertEquals("ff666666 false 0", style(LINES, 0));
        // in hue order: Mahogany, Auburn Spice, Copper Penny, Strawberry Blonde
        assertEquals(4 + 2, strip(SHADES).getAdapter().getItemCount());
        assertEquals("Gloss Tones Copper Penny", card());
        assertNotEquals(first, frame()[1].getPixel(5, 5));
        tap(SHADES, 2);
        assertEquals("Gloss Tones Auburn Spice", card());
        tap(LINES, 0);
        assertEquals("Color Crème Café au Lait", card());
        assertEquals(first, frame()[1].getPixel(5, 5));
        tap(LINES, 1);
        assertEquals("Gloss Tones Auburn Spice", card());
        logged("category_changed category=Gloss Tones", "category_changed category=Color Crème");
    }

    @Test
    public void tappingShadesCentresRemovesAndReappliesThem() throws Exception {
        View bar = v(R.id.product_color_bar);
        tap(SHADES, 4);
        assertEquals("Color Crème Espresso Brown", card());
        // The centred shade is stretched to the product card's width.
        assertEquals(v(R.id.bottom_product_card).getWidth(), item(SHADES, 4).getWidth());
        // Tapping the shade that is already centred toggles it: the colour bar fades to 0.3 on
        // removal and returns to 1 on the next tap.
        tap(SHADES, 4);
        assertEquals(0.3f, bar.getAlpha(), 0);
        tap(SHADES, 4);
        assertEquals(1f, bar.getAlpha(), 0);
        logged("product_changed upc=0070100000102", "product_removed upc=0070100000102", "product_reapplied upc=0070100000102");
    }

    @Test
    public void theCentredEffectIsStyledAndBlendsTheLook() throws Exception {
        String names = "";
        // Each item is scrolled into view first, because item() needs a bound holder.
        for (int i = 0; i < strip(EFFECTS).getAdapter().getItemCount(); i++) {
            strip(EFFECTS).scrollToPosition(i);
            settle();
            names += ((TextView) item(EFFECTS, i)).getText() + ", ";
        }
        assertEquals("All over, Grown out, Ombre, Sombre, ", names);
        tap(EFFECTS, 2);
        assertEquals("ffffffff true 255", style(EFFECTS, 2));
        // An effect that is not centred shows half-alpha white, plain text, with its bottom
        // drawable hidden.
        assertEquals("7fffffff false 0", style(EFFECTS, 1));
        Bitmap[] frame = frame(); // ombre: roots kept, ends coloured
        // Row 0 is the top and row 59 the bottom of the 60-high photo.
        assertEquals("false true", coloured(frame, 5, 0) + " " + coloured(frame, 5, 59));
        logged("style_changed style=ombre");
    }

    @Test
    public void searchFiltersEveryLineAndItsExitBringsBackTheLine() throws Exception {
        // Clears the onboarding overlay so that later window presses reach the controls.
        v(R.id.onboarding_screen).performClick();
        v(R.id.search_start).performClick();
        assertEquals(VISIBLE + " " + GONE, v(R.id.search_container).getVisibility() + " " + v(LINES).getVisibility());
        assertTrue(keyboard());
        idle(100);
        press(v(R.id.search_start)); // the open field lies over the Search button
        // The press at the button's spot lands on the open field, so search_opened stays counted
        // once.
        assertEquals(1, Collections.frequency(events(), "search_opened"));
        EditText edit = (EditText) v(R.id.search_edit_text);
        // The 25-character term is shown as its first 20 characters plus "...", in quotes, and
        // only the quoted part is bold.
        edit.setText("no such shade at all here");
        assertEquals(VISIBLE, v(R.id.no_results_found).getVisibility());
        Spanned shown = (Spanned) ((TextView) v(R.id.no_results_found)).getText();
        assertEquals("No results for \"no such shade at all...\"\nTry another name or shade", shown.toString());
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals("\"no such shade at all...\"", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString());
        // Terms with "$" and a backslash must come through verbatim in the message.
        for (String term : new String[]{"$5", "a\\b"}) {
            edit.setText(term);
            assertEquals("No results for \"" + term + "\"\nTry another name or shade", text(R.id.no_results_found));
        }
        edit.setText("blonde");
        settle();
        // Two matches; the card shows Golden Blonde, and taps at 1 and 2 then give Strawberry
        // Blonde and Golden Blonde.
        assertEquals("2 results Golden Blonde", text(R.id.result_count) + " " + text(R.id.product_text_shade));
        tap(SHADES, 1);
        assertEquals("Strawberry Blonde", text(R.id.product_text_shade));
        tap(SHADES, 2);
        assertEquals("Golden Blonde", text(R.id.product_text_shade));
        edit.setText("pink");
        settle();
        assertEquals("1 results Hot Pink", text(R.id.result_count) + " " + text(R.id.product_text_shade));
        View beforeAfter = v(R.id.before_after);
        // While search is open, before/after stays visible with zero bottom margin and clear of
        // the exit button.
        assertEquals(VISIBLE + " 0", beforeAfter.getVisibility() + " " + ((ViewGroup.MarginLayoutParams) beforeAfter.getLayoutParams()).bottomMargin);
        assertFalse(Rect.intersects(bounds(beforeAfter), bounds(v(R.id.search_exit))));
        press(v(R.id.search_exit));
        settle();
        assertEquals("", edit.getText().toString());
        assertEquals(GONE + " " + VISIBLE, v(R.id.search_container).getVisibility() + " " + v(LINES).getVisibility());
        assertEquals("ff000000 true 255", style(LINES, 2));
        assertEquals("Vivid Brights Hot Pink", card());
        logged("search_opened", "search_closed");
    }

    @Test
    public void beforeAfterSplitsTheViewInHalvesAndOffJoinsIt() throws Exception {
        View button = v(R.id.before_after);
        // The label fills exactly the button's bounds, so a window press on the button reaches the
        // label.
        assertEquals("Before\nAfter " + bounds(button), text(R.id.before_after_label) + " " + bounds(v(R.id.before_after_label)));
        v(R.id.onboarding_screen).performClick();
        press(button); // through its label
        settle();
        // With the split on, the button is half-alpha, the divider shows and the photo's click
        // catcher is gone.
        assertEquals(0.5f, button.getAlpha(), 0);
        assertEquals(VISIBLE + " " + GONE, v(R.id.before_after_divider).getVisibility() + " " + v(R.id.click_stealer_photo).getVisibility());
        Bitmap[] frame = frame();
        // Column 19, just left of the 40-wide photo's middle, keeps the original; column 21, just
        // right of it, is coloured.
        assertEquals("false true", coloured(frame, 19, 30) + " " + coloured(frame, 21, 30));
        button.performClick();
        settle();
        assertEquals(1f, button.getAlpha(), 0);
        assertEquals(VISIBLE, v(R.id.click_stealer_photo).getVisibility());
        // With the split off, the left edge is coloured again.
        assertTrue(coloured(frame(), 0, 30));
        logged("split_screen_on", "split_screen_off");
    }

    @Test
    public void backClosesTheSharePageThenTheSearchThenLeaves() throws Exception {
        // A down and up sent straight to the photo's click catcher opens the share page.
        touch(v(R.id.click_stealer_photo), ACTION_DOWN, 10);
        touch(v(R.id.click_stealer_photo), ACTION_UP, 10);
        settle();
        assertEquals(VISIBLE, v(R.id.share_view).getVisibility());
        // A window press at the gallery button while the share page shows opens no dialog.
        press(v(R.id.gallery_button));
        assertNull(ShadowDialog.getLatestDialog());
        // The first back closes the share page, the second closes the open search, and only the
        // third finishes the activity.
        a.onBackPressed();
        assertEquals(GONE, v(R.id.share_view).getVisibility());
        v(R.id.search_start).performClick();
        a.onBackPressed();
        assertEquals(GONE, v(R.id.search_container).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theSearchTermIsLoggedOnceTypingPausesForASecond() {
        // "pi" is typed, then "pink" 500 ms later; nothing is logged 900 ms after the second
        // change, and "search term=pink" appears once by 1100 ms.
        v(R.id.search_start).performClick();
        ((EditText) v(R.id.search_edit_text)).setText("pi");
        idle(500);
        ((EditText) v(R.id.search_edit_text)).setText("pink");
        idle(900);
        assertFalse(events().toString().contains("search term"));
        idle(200);
        assertEquals(1, Collections.frequency(events(), "search term=pink"));
    }

    @Test
    public void thePremiumOfferComesADayLaterUnlessTheProAppIsInstalled() throws Exception {
        // Launch stores an offer time without showing the offer; moving that time a day back makes
        // the next resume due.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        long first = lastOffer();
        assertTrue(first > 0);
        lastOffer(first - DAY);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming runs the activity's resume path again.
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnResume(a);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hair Color Studio Pro", shadowOf(offer).getTitle().toString());
        // Showing the offer stores a time no earlier than the first one.
        assertTrue(lastOffer() >= first);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.selverel.haircolorstudio.pro", store.getAction() + " " + store.getData());

        // Once the pro package is installed, a due resume shows no new dialog, so the latest stays
        // the old one; isPremium still returns false.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.selverel.haircolorstudio.pro";
        shadowOf(a.getPackageManager()).installPackage(pro);
        lastOffer(first - DAY);
        instrumentation.callActivityOnResume(a);
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isPremium());
    }

    @Test
    public void theLineStripReportsOnlyAChangedLine() throws Exception {
        BottomCategoryScrollbar lines = (BottomCategoryScrollbar) v(LINES);
        List<String> reports = new ArrayList<>();
        // The listener records the line's English name and the hadPrevious flag.
        lines.setCategoryChangedListener((line, hadPrevious) -> reports.add(line.get("en") + " " + hadPrevious));
        // A 1-pixel scroll and a re-tap of the line already centred add no report. The first tap
        // reports Gloss Tones with true; selectCategory on index 2 reports Vivid Brights with
        // false.
        strip(LINES).smoothScrollBy(1, 0);
        settle();
        tap(LINES, 1);
        tap(LINES, 1);
        lines.selectCategory(lines.categoryList.get(2));
        settle();
        assertEquals("[Gloss Tones true, Vivid Brights false]", reports.toString());
    }

    @Test
    public void theShadeStripPadsBothEnds() throws Exception {
        // Five shades in the opening line, plus two pads.
        assertEquals(5 + 2, strip(SHADES).getAdapter().getItemCount());
        // The expected pad width is half the strip width minus twice an item's height; e.g. a
        // 400-wide strip with 50-high items gives 200 - 100 = 100.
        int middle = strip(SHADES).getWidth() / 2, padding = middle - 2 * item(SHADES, 3).getLayoutParams().height;
        for (int position : new int[]{4, 5, 4, 3, 2, 1}) { // each end shade can be centred
            tap(SHADES, position);
            View shade = item(SHADES, position);
            assertEquals(middle, shade.getLeft() + shade.getWidth() / 2f, 1);
            assertNotNull(((ImageView) shade).getDrawable());
            // Only the two end shades check their neighbouring pad, which has no drawable and is
            // padding wide.
            if (position != 1 && position != 5) continue;
            View end = item(SHADES, position == 1 ? 0 : 6);
            assertNull(((ImageView) end).getDrawable());
            assertEquals(padding, end.getLayoutParams().width);
        }
    }

    @Test
    public void searchExitClosesOnlyAnOpenSearch() {
        SearchBar search = (SearchBar) v(R.id.search_bar);
        // exitSearch returns false when no search is open and true when it closes one.
        assertFalse(search.exitSearch());
        v(R.id.search_start).performClick();
        assertTrue(search.exitSearch());
        // Closing also hides the grey search padding and the soft keyboard.
        assertEquals(GONE + " " + GONE + " false", v(R.id.search_container).getVisibility() + " " + v(R.id.grey_padding_search).getVisibility() + " " + keyboard());
        assertFalse(search.exitSearch());
    }

    @Test
    public void theDividerTakesOnlyAmountsWithinTheView() {
        BeforeAfterDivider divider = (BeforeAfterDivider) v(R.id.before_after_divider);
        new BeforeAfterDivider(a).setBeforeVisibleAmount(0.5f); // no listener yet
        List<Float> amounts = new ArrayList<>();
        divider.setDividerListener(amounts::add);
        divider.setBeforeVisibleAmount(0);
        divider.setBeforeVisibleAmount(1);
        // Values just outside 0..1 are rejected with IllegalArgumentException.
        for (float outside : new float[]{-0.01f, 1.01f}) {
            try {
                divider.setBeforeVisibleAmount(outside);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        View overlay = divider.getChildAt(0);
        // With touches beyond either edge of the overlay and at its middle, the list ends holding
        // exactly 0.0, 1.0 and 0.5, in that order.
        for (float x : new float[]{-5, overlay.getWidth() + 5, overlay.getWidth() / 2f}) touch(overlay, ACTION_DOWN, x);
        assertEquals("[0.0, 1.0, 0.5]", amounts.toString());
    }

    @Test
    public void thePremiumOfferWaitsAFullDay() {
        // The time is read before the writes, so the activity's own clock is at least as late. One
        // minute short of a day is not enough; exactly a day is.
        long now = System.currentTimeMillis();
        lastOffer(now - DAY + 60_000);
        assertFalse(a.shouldShowPremium());
        lastOffer(now - DAY);
        assertTrue(a.shouldShowPremium());
    }
}
