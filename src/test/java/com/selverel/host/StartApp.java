package com.selverel.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README: the start command): opens the launcher activity as
 * a user does, lets it run until the product sheet has loaded and writes a screenshot of the screen
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Opens the app's launcher activity, visible, as the system does for a user. */
    public static Activity launch() throws Exception {
        return show(create());
    }

    /** Takes a created activity on until it is visible and resumed. */
    public static Activity show(ActivityController<? extends Activity> created) {
        return created.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /** Creates the launcher activity; the main looper has not run since its onCreate. */
    public static ActivityController<? extends Activity> create() throws Exception {
        // Each launch is a new app process with its own data directory; FileProvider keeps the
        // paths of the last one in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).create();
    }

    /** Lets the main looper run, with its clock moving, until the view with the given id is gone. */
    public static void runUntilGone(Activity activity, int id) throws InterruptedException {
        for (int i = 0; i < 200 && activity.findViewById(id).getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(System.getProperty("screenshot.dir", "target"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        runUntilGone(activity, com.selverel.mfehairkit.R.id.loading_text);
        System.out.println("Screenshot: " + screenshot(activity, "start.png"));
    }
}
