/*
 * Runs a hair-colour try-on screen around a SelverelView renderer. The renderer gets a look built
 * from the product picked in the bottom product strip, plus the blend effect picked in the top
 * strip. Products are filtered by the selected category or by the search text. When swatches
 * finish loading, onSwatchReady builds the sorted category list. Category and search changes then
 * go through updateBottomProductScrollbar, which restores the last product chosen for each
 * category from currentCategoryProducts. A tap on the capture area takes a photo, and a hold past
 * one second in live camera mode records video of up to ten seconds. Both results land on a share
 * page backed by files in the app cache, and lifecycle calls are passed on to SelverelView.
 */
package com.selverel.mfehairkit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selverel.hairtracker.api.HairColoringBlendEffect;
import com.selverel.hairtracker.api.HairColoringLook;
import com.selverel.hairtracker.api.MFEAndroidCameraParameters;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The main try-on screen. It wires the product, category, effect and search controls to
 * SelverelView and handles photo and video capture and sharing.
 */
public class MainActivity extends AppCompatActivity implements SelverelView.OnSwatchReadyListener, BeforeAfterDivider.DividerListener
{

    private SearchBar searchBar;
    private SelverelView selverelView;
    private BottomCategoryScrollbar bottomCategoryScrollbar;
    /**
     * Receives the filtered product list from updateBottomProductScrollbar and reports selections
     * back through the callback set in onCreate.
     */
    BottomProductScrollbar bottomProductScrollbar;
    private TopEffectsScrollbar topEffectsScrollbar;
    private BeforeAfterDivider beforeAfterDivider;
    /**
     * Toggled by the before/after button. While true, the split divider is shown and the photo
     * capture area is hidden.
     */
    private boolean isBeforeAfterVisible = false;
    /**
     * True while the renderer runs on the camera and false after a gallery photo is loaded. It
     * picks between countdown capture, video recording and the live/photo dialog.
     */
    private boolean isCurrentlyInLiveMode = true;
    /**
     * Set once onSwatchReady has fired.
     */
    private boolean swatchesReady = false;

    /**
     * Latest text from the search bar. It stays null until the first search update, and both
     * updateBottomProductScrollbar and the delayed analytics runnable read it.
     */
    private String currentSearchString;

    /**
     * Category as a language-to-name map, matching UPCSwatch.getProductName(). It becomes null
     * while search is open, which tells updateBottomProductScrollbar to fall back to
     * currentProductSelected.
     */
    private HashMap<String, String> currentCategory = new HashMap<>();
    /**
     * Remembers the last product chosen per category. Keys are compared by map content, and a null
     * key can be stored when a product is picked during search.
     */
    private HashMap<HashMap<String,String>, UPCSwatch>currentCategoryProducts = new HashMap<>();
    private UPCSwatch currentProductSelected;
    /**
     * Object reference of the last swatch reported as product_changed. It stops the same swatch
     * from being logged twice in a row.
     */
    private UPCSwatch previousProductAnalyticsFired;
    /**
     * Working look sent to the renderer. It is null until the first product selection, so effect
     * changes made before then are not applied.
     */
    private HairColoringLook mCurrentLook;
    /**
     * Runs on the thread that created the activity. Touch handling uses it to delay
     * recordVideoRunnable by one second.
     */
    private Handler handler = new Handler();
    /**
     * elapsedRealtime at ACTION_DOWN. ACTION_UP subtracts it to tell a tap from a hold.
     */
    private long timeVideoRecordingStarted;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String cached_video_file_name = "captured_video.mp4";
    private static final String cached_image_file_name = "captured_image.jpg";
    /**
     * Ten-second recording timer. It is kept so a finger lift can cancel it before it stops the
     * recording by itself.
     */
    CountDownTimer videoTimer;
    /**
     * Debounces search analytics. Each keystroke removes the pending runnable before posting a new
     * one.
     */
    private Handler searchAnalyticsHandler;
    private Runnable searchAnalyticsRunnable;
    ImageView countdownImg;
    ImageView loadingIndicator;
    /**
     * Full-screen touch target for capture. It is hidden while the split view is on, so divider
     * drags don't trigger photos.
     */
    View clickStealerPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The onboarding overlay is dismissed by a tap anywhere on it. Nothing in this activity
        // shows it again.
        RelativeLayout onboardingScreen = findViewById(R.id.onboarding_screen);
        onboardingScreen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onboardingScreen.setVisibility(View.GONE);
            }
        });



        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        searchAnalyticsHandler = new Handler();

        loadingIndicator = findViewById(R.id.loading_text);

        //Bottom product scrollbar
        bottomProductScrollbar = findViewById(R.id.bottom_product_scrollbar);
        bottomProductScrollbar.setSelectionCallback(new BottomProductScrollbar.SelectionCallback()
        {
            @Override
            public void productSelected(UPCSwatch upcSwatch, boolean reapplied)
            {
                if(reapplied)
                {
                    // A reapplied selection is logged, then handled like any other selection
                    // below.
                    logFirebaseEvent("product_reapplied" , "upc" ,upcSwatch.getUpc());
                }

                // The first selection adopts a copy of the swatch's look. Later selections copy
                // only colour fields into it, so a blend effect chosen in the top scrollbar
                // survives product changes.
                if(mCurrentLook == null)
                {
                    mCurrentLook = upcSwatch.getLook().clone();
                }
                else
                {
                    updateHairColor(upcSwatch);
                }
                // The same mutable look object is passed on each call, so the renderer always gets
                // the merged colour and effect state.
                selverelView.setLook(mCurrentLook);
                // Storing under the current category lets a later return to that category
                // preselect this swatch. During search the key is null.
                currentCategoryProducts.put(currentCategory,upcSwatch);
                currentProductSelected = upcSwatch;
            }

            @Override
            public void productRemoved(UPCSwatch upcSwatch)
            {

                // Clearing the target colour leaves mCurrentLook as it is, so the next selection
                // still keeps the chosen blend effect.
                logFirebaseEvent("product_removed" , "upc" ,upcSwatch.getUpc());
                selverelView.clearTargetColor();
            }

            @Override
            public void fireProductChangedAnalytics(UPCSwatch upcSwatch)
            {
                // This compares references, not UPC values. A different swatch object with the
                // same UPC would still be logged.
                if(previousProductAnalyticsFired != upcSwatch)
                {
                    logFirebaseEvent("product_changed" , "upc", upcSwatch.getUpc());
                }
                previousProductAnalyticsFired = upcSwatch;

            }
        });

        //Bottom category scrollbar
        bottomCategoryScrollbar = findViewById(R.id.bottom_category_scrollbar);
        bottomCategoryScrollbar.setCategoryChangedListener(new BottomCategoryScrollbar.CategoryChangedListener()
        {
            @Override
            public void categoryChanged(HashMap<String, String> newCategory, boolean hadPrevious)
            {
                if(hadPrevious)
                {
                    // The event is sent only when the scrollbar reports a previous category.
                    logFirebaseEvent("category_changed" , "category", newCategory.get(Settings.CURRENT_LANGUAGE) );
                }
                // The product list is refreshed right after the category is stored, because
                // updateBottomProductScrollbar reads currentCategory.
                currentCategory = newCategory;
                updateBottomProductScrollbar();
            }
        });


        //Top effects scrollbar
        topEffectsScrollbar = findViewById(R.id.top_effects_scrollbar);
        topEffectsScrollbar.setSelectionCallback(new TopEffectsScrollbar.SelectionCallback()
        {
            @Override
            public void effectSelected(Settings.HairEffect hairEffect)
            {
                // Builds the analytics value from the localised display name, lower-cased with all
                // whitespace removed. For example, "Soft Glow" becomes "softglow".
                String analyticsString = getResources().getString(hairEffect.displayName).toLowerCase().replaceAll("\\s+", "");
                logFirebaseEvent("style_changed" , "style", analyticsString);
                // Before any product is chosen there is no look to change, so the effect is only
                // logged.
                if(mCurrentLook != null)
                {
                    // Only blendEffect changes here. updateHairColor later leaves this field
                    // alone, so the effect survives product switches.
                    mCurrentLook.blendEffect = HairColoringBlendEffect.getEffect(hairEffect.sdkEffect);
                    selverelView.setLook(mCurrentLook);
                }
            }
        });

        //Before/After slider
        beforeAfterDivider = findViewById(R.id.before_after_divider);
        beforeAfterDivider.setDividerListener(this);
        final ImageView beforeAfter = findViewById(R.id.before_after);
        clickStealerPhoto = findViewById(R.id.click_stealer_photo);
        beforeAfter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isBeforeAfterVisible = !isBeforeAfterVisible;
                if (isBeforeAfterVisible)
                {
                    // half beforeAfter visible
                    logFirebaseEvent("split_screen_on" , null, null);
                    beforeAfter.setAlpha(0.5f);
                    // Turning the split on always starts the divider at half, even if it was
                    // dragged elsewhere before it was turned off.
                    beforeAfterDivider.setBeforeVisibleAmount(0.5f);
                    beforeAfterDivider.setVisibility(View.VISIBLE);
                    clickStealerPhoto.setVisibility(View.GONE);
                }
                else
                {
                    //beforeAfter not visible
                    logFirebaseEvent("split_screen_off" , null, null);
                    beforeAfter.setAlpha(1.0f);
                    beforeAfterDivider.setVisibility(View.INVISIBLE);
                    // Resets the renderer's compare ratio to 0 when the split is turned off.
                    // Hiding the divider alone would not send this ratio change.
                    selverelView.updateCompareRatio(0);
                    clickStealerPhoto.setVisibility(View.VISIBLE);
                }
            }
        });

        //Search bar
        searchBar = findViewById(R.id.search_bar);
        searchBar.setSearchListener(new SearchBar.SearchListener()
        {
            @Override
            public void updateSearch(String searchString)
            {
                // keep track of search string
                currentSearchString = searchString;
                // update search results
                updateBottomProductScrollbar();

                // log the search term once typing has paused for a second
                searchAnalyticsHandler.removeCallbacks(searchAnalyticsRunnable);
                searchAnalyticsRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs one second after the last keystroke, with whatever text is current
                        // then. Cleared or empty text is not logged.
                        if(!currentSearchString.equals("") && !currentSearchString.isEmpty())
                        {
                            Bundle searchBundle = new Bundle();
                            searchBundle.putString("term" ,currentSearchString );
                            mFirebaseAnalytics.logEvent("search", searchBundle);
                        }

                    }
                };
                // Posting 1000 ms after removing the previous runnable means only the last
                // keystroke in a burst leads to a search event.
                searchAnalyticsHandler.postDelayed(searchAnalyticsRunnable, 1000);
            }

            @Override
            public void startSearch()
            {
                logFirebaseEvent("search_opened" , null, null);
                // A null category makes the product list come from the search text alone. It also
                // makes product selections during search be stored under a null key.
                currentCategory = null;
                updateBottomProductScrollbar();
                bottomCategoryScrollbar.setVisibility(View.GONE);
                // The before/after button's bottom margin is dropped to zero while the category
                // strip is hidden. endSearch restores it from a dimension resource.
                RelativeLayout.LayoutParams bottomRightLayoutParams = (RelativeLayout.LayoutParams) beforeAfter.getLayoutParams();
                bottomRightLayoutParams.setMargins(0, 0, 0, 0);
                beforeAfter.setLayoutParams(bottomRightLayoutParams);
            }

            @Override
            public void endSearch()
            {
                logFirebaseEvent("search_closed" , null, null);
                // The dimension is converted from float to int pixels by truncation.
                int bottomMarginResource =(int) getResources().getDimension(R.dimen.activity_main_top_button_margin_bottom);
                // The product name map is the same map used as a category in onSwatchReady.
                // Storing it here and selecting it brings back the category of the product picked
                // during search. With no product picked yet, the line strip only comes back.
                bottomCategoryScrollbar.setVisibility(View.VISIBLE);
                if(currentProductSelected != null)
                {
                    currentCategoryProducts.put(currentProductSelected.getProductName() ,currentProductSelected);
                    bottomCategoryScrollbar.selectCategory(currentProductSelected.getProductName());
                }

                RelativeLayout.LayoutParams bottomRightLayoutParams = (RelativeLayout.LayoutParams) beforeAfter.getLayoutParams();
                bottomRightLayoutParams.setMargins(0,0,0,bottomMarginResource);
                beforeAfter.setLayoutParams(bottomRightLayoutParams);
            }
        });

        //Exit share view
        findViewById(R.id.share_exit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing the share page stops video playback and shows the renderer again.
                // onResume restarts the renderer, which share setup had hidden.
                findViewById(R.id.share_view).setVisibility(View.GONE);
                ((VideoView)findViewById(R.id.share_video)).stopPlayback();
                selverelView.setVisibility(View.VISIBLE);
                findViewById(R.id.share_video).setVisibility(View.GONE);

                if(selverelView != null)
                {
                    selverelView.setVisibility(View.VISIBLE);
                    selverelView.onResume();
                }
            }
        });

        //clickable view when keyboard appears
        searchBar.setDismissKeyboardClickableView(findViewById(R.id.click_stealer_keyboard));
        countdownImg = findViewById(R.id.countdown_img);




        // a short tap takes a photo, a long press records a video
        findViewById(R.id.click_stealer_photo).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                // Worked out again on every touch event, so the mode and camera permission are
                // read fresh at both press and release.
                final boolean isLiveCameraMode = isCurrentlyInLiveMode && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        if (isLiveCameraMode)
                            handler.postDelayed(recordVideoRunnable, 1000);
                        timeVideoRecordingStarted = SystemClock.elapsedRealtime();
                        // Returning true on ACTION_DOWN keeps later events of the same gesture,
                        // including ACTION_UP, coming to this listener.
                        return true;
                    }

                    // A cancelled gesture takes the same path as a release, so an interrupted hold
                    // still stops its recording or takes a photo.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        // Removing the runnable before the one-second mark stops a recording that
                        // never began.
                        handler.removeCallbacks(recordVideoRunnable);
                        if(videoTimer != null)
                        {
                            videoTimer.cancel();
                        }
                        findViewById(R.id.video_timer).setVisibility(View.GONE);
                        topEffectsScrollbar.setVisibility(View.VISIBLE);

                        long recordingTime = SystemClock.elapsedRealtime() - timeVideoRecordingStarted;
                        // 1000 ms matches the delay of recordVideoRunnable. A shorter press had
                        // that runnable removed above, so it is treated as a tap for a photo, as is
                        // any press when no recording was scheduled.
                        if (recordingTime < 1000 || !isLiveCameraMode)
                        {
                            if (isLiveCameraMode)
                            {
                                //keep track of timer. when 0 take a photo;
                                countdownImg.setVisibility(View.VISIBLE);
                                countdownImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this , R.drawable.countdown_3));

                                // Three-second timer with a one-second interval. Each tick shows
                                // the image for currImage and then counts down, so the images run
                                // 3, 2, 1. Any value of 1 or lower falls back to countdown_1.
                                new CountDownTimer(3000, 1000)
                                {
                                    int currImage = 3;
                                    public void onTick(long millisUntilFinished)
                                    {
                                        int drawable = R.drawable.countdown_1;
                                        switch (currImage)
                                        {
                                            case 2:
                                                drawable = R.drawable.countdown_2;
                                                break;
                                            case 3:
                                                drawable = R.drawable.countdown_3;
                                                break;
                                        }

                                        countdownImg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this , drawable));
                                        currImage--;
                                    }

                                    public void onFinish()
                                    {
                                        // The capture callback may come off the UI thread.
                                        // setupSharePage(Bitmap) writes the file on that thread
                                        // and posts its view changes with runOnUiThread.
                                        selverelView.captureFrame(new SelverelView.FrameCaptureCallback()
                                        {
                                            @Override
                                            public void onFrameCaptured(Bitmap rawFrame, final Bitmap shareBitmap, int parsingStatus, int errorCode)
                                            {
                                                setupSharePage(shareBitmap);
                                            }
                                        });
                                    }
                                }.start();
                            }
                            else
                            {
                                // A loaded photo is captured at once, with no countdown.
                                selverelView.captureFrame(new SelverelView.FrameCaptureCallback()
                                {
                                    @Override
                                    public void onFrameCaptured(Bitmap rawFrame, final Bitmap shareBitmap, int parsingStatus, int errorCode)
                                    {
                                        setupSharePage(shareBitmap);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // stop the recording
                            selverelView.stopRecording(new SelverelView.RecordVideoOutputCompletionHandler()
                            {
                                @Override
                                public void onVideoRecorded(File videoFile, boolean isReadyForExport, long timeRangeStart, long timeRangeDuration)
                                {
                                    // A null file means there is no video to share, so the share
                                    // page is not shown.
                                    if (videoFile != null)
                                    {
                                        setupSharePage(videoFile);
                                    }
                                }
                            });
                        }
                        return true;
                    }
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });

        // Keeps the display awake while this window is showing, so it doesn't sleep during a live
        // camera session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // new photo button
        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isCurrentlyInLiveMode)
                {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 1 is the code onActivityResult checks before loading the picked
                    // image.
                    startActivityForResult(photoPickerIntent, 1);
                }
                else
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.select_live_text, null);
                    dialogBuilder.setView(dialogView);
                    // The negative button has no listener, so Cancel only closes the dialog and
                    // the mode stays as it is.
                    dialogBuilder.setNegativeButton("Cancel", null);
                    final AlertDialog dialog = dialogBuilder.create();

                    dialogView.findViewById(R.id.new_photo).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, 1);
                            dialog.dismiss();
                        }
                    });

                    dialogView.findViewById(R.id.live_mode).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Without camera permission the dialog still closes and the photo
                            // stays loaded.
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            {
                                isCurrentlyInLiveMode = true;
                                MFEAndroidCameraParameters cameraParams = new MFEAndroidCameraParameters();

                                cameraParams.isFrontCamera = true;
                                // The front camera is always used when switching back to live
                                // mode.
                                selverelView.startRunningWithCamera(getBaseContext(), cameraParams);
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        mFirebaseAnalytics.setUserProperty("brand_hash", "app_store");

        // START THE SDK
        selverelView = new SelverelView(this);
        // The listeners set above read the selverelView field only when they fire, so creating it
        // this late is fine. This activity receives swatch-ready callbacks.
        selverelView.init(SelverelView.Region.US, this, "offline_products_v3.json");
        ((ViewGroup) findViewById(R.id.selverel_view_container)).addView(selverelView);


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 0 is not checked later. onRequestPermissionsResult checks the
            // permission state directly.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    0);
        }
        else
        {
            // With permission already held, the renderer is started at once rather than waiting
            // for a permission result.
            selverelView.onResume();
        }

    }

    /**
     * Copies shine, colour intensity and swatch from the new product's look into mCurrentLook,
     * leaving blendEffect unchanged. This is why a chosen effect survives a product change.
     */
    private void updateHairColor(UPCSwatch upcSwatch)
    {
        mCurrentLook.shineIntensity = upcSwatch.getLook().shineIntensity;
        mCurrentLook.hairColorIntensity = upcSwatch.getLook().hairColorIntensity;
        mCurrentLook.swatch = upcSwatch.getLook().swatch;
    }

    /**
     * Posted one second after ACTION_DOWN in live mode, so it runs only for a press held that
     * long.
     */
    Runnable recordVideoRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // create a cached file and record a video
            File videoCacheDirectory = new File(getApplicationContext().getCacheDir(), "videos");
            // mkdirs returns false when the directory already exists. The result is ignored
            // because either way the directory is there.
            videoCacheDirectory.mkdirs();
            // The same file name is used for every recording, so each new video replaces the last
            // one in the cache.
            final File cachedVideoFile = new File(videoCacheDirectory, cached_video_file_name);
            try
            {
                // A failed create is only printed. Recording is then started on the file anyway.
                cachedVideoFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            selverelView.startRecordingOutputToVideoFile(cachedVideoFile, false);
            final TextView videoTimerText = findViewById(R.id.video_timer);
            // Shows "1" at once. The first tick also sets the text to 1, so the count reads 1, 2,
            // 3 and so on after that.
            videoTimerText.setText("1");
            videoTimerText.setVisibility(View.VISIBLE);
            topEffectsScrollbar.setVisibility(View.GONE);
            // A ten-second timer with one-second ticks caps recording length. onFinish stops the
            // recording even if the finger is still down.
            videoTimer = new CountDownTimer(10000, 1000)
            {
                int second = 0;
                public void onTick(long millisUntilFinished)
                {
                    second++;
                    // The red dot shows on odd seconds and is hidden on even ones, so it blinks
                    // once every two seconds.
                    if(second % 2 == 0)
                    {
                        videoTimerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_circle,0,0, 0);
                    }
                    else
                    {
                        videoTimerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red_circle,0,0, 0);
                    }
                    videoTimerText.setText(String.valueOf(second));
                }

                public void onFinish()
                {
                    videoTimerText.setVisibility(View.GONE);
                    topEffectsScrollbar.setVisibility(View.VISIBLE);
                    // Ending the recording from the timer leads to the same share page as a finger
                    // lift.
                    selverelView.stopRecording(new SelverelView.RecordVideoOutputCompletionHandler()
                    {
                        @Override
                        public void onVideoRecorded(File videoFile, boolean isReadyForExport, long timeRangeStart, long timeRangeDuration)
                        {
                            if (videoFile != null)
                            {
                                setupSharePage(videoFile);
                            }
                        }
                    });
                }
            }.start();
        }
    };


    /**
     * Shows a captured video on the share page. Everything runs inside runOnUiThread, so the
     * recording callbacks can call it from any thread.
     */
    private void setupSharePage(final File videoFile)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                countdownImg.setVisibility(View.GONE);
                findViewById(R.id.share_view).setVisibility(View.VISIBLE);
                findViewById(R.id.share_img).setVisibility(View.GONE);
                findViewById(R.id.share_video_holder).setVisibility(View.VISIBLE);
                findViewById(R.id.share_video).setVisibility(View.VISIBLE);
                final VideoView videoView = findViewById(R.id.share_video);
                // The renderer is hidden while the video plays. The share page's exit button and
                // onResume make it visible again.
                selverelView.setVisibility(View.GONE);
                videoView.setVideoPath(videoFile.getPath());
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        // Playback loops until the share page is closed.
                        mp.setLooping(true);
                    }
                });
                videoView.start();

                findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Uri uriToVideo;
                        // The authority string must match a FileProvider declared in the app
                        // manifest, or getUriForFile throws.
                        uriToVideo = FileProvider.getUriForFile(getApplicationContext(), "com.selverel.pos.hair.fileprovider", videoFile);

                        // Checking that the file exists stops an empty share if the cached video
                        // was removed.
                        if (uriToVideo != null && videoFile.exists())
                        {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // Read permission is granted so the receiving app can open the content
                            // URI without storage access.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The MIME type is looked up from the provider for this URI, not set
                            // by hand.
                            shareIntent.setDataAndType(uriToVideo, getContentResolver().getType(uriToVideo));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToVideo);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_your_video)));
                        }
                    }
                });
            }
        });

    }
    /**
     * Writes the frame to the image cache, then shows it on the share page. Any failure while
     * writing or posting leaves only the countdown hidden and the share page closed.
     */
    private void setupSharePage(final Bitmap shareBitmap)
    {
        try
        {
            File imagesCacheDirectory = new File(getApplicationContext().getCacheDir(), "images");
            imagesCacheDirectory.mkdirs();
            // Try-with-resources closes the stream even if compression throws. The file is
            // overwritten on each capture.
            try (FileOutputStream stream = new FileOutputStream(imagesCacheDirectory + "/"+ cached_image_file_name))
            {
                // Compressed as JPEG at quality 90, on the calling thread, before the share view
                // is shown.
                shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    countdownImg.setVisibility(View.GONE);
                    findViewById(R.id.share_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.share_img).setVisibility(View.VISIBLE);
                    findViewById(R.id.share_video_holder).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.share_img)).setImageBitmap(shareBitmap);
                    findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // share the cached image file
                            File newFile = new File(imagesCacheDirectory, cached_image_file_name);
                            Uri uriToImage;
                            uriToImage = FileProvider.getUriForFile(getApplicationContext(), "com.selverel.pos.hair.fileprovider", newFile);

                            if (uriToImage != null && newFile.exists())
                            {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setDataAndType(uriToImage, getContentResolver().getType(uriToImage));
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_your_image)));
                            }
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    countdownImg.setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
        }
    }
    @Override
    public void onBeforeVisibleAmountChange(float beforeVisibleAmount)
    {
        // The divider reports the fraction of the screen showing the unaltered image, and the
        // renderer is given the same value as its compare ratio.
        selverelView.updateCompareRatio(beforeVisibleAmount);
    }

    /**
     * Logs one event with at most one string parameter. A null paramName sends the event with no
     * bundle.
     */
    private void logFirebaseEvent(String eventName , String paramName, String eventValue)
    {
        Bundle eventBundle = null;
        if(paramName != null)
        {
            eventBundle = new Bundle();
            eventBundle.putString(paramName , eventValue );
        }

        mFirebaseAnalytics.logEvent(eventName, eventBundle);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only a successful pick from the gallery request (code 1) is handled. A cancelled pick
        // leaves the current mode as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // load the picked image off the main thread, fall back to the camera on failure
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // If the result intent or its URI is null, the failure reaches the catch
                        // below and the app falls back to the camera.
                        Uri imageUri = imageReturnedIntent.getData();
                        // Target.SIZE_ORIGINAL decodes the image at full size. get() blocks, which
                        // is why this runs on a separate thread.
                        final Bitmap photoBitmap = Glide.with(MainActivity.this)
                                .asBitmap()
                                .load(imageUri)
                                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get();


                        // SelverelView calls are posted back to the main looper because this
                        // thread cannot touch views.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                selverelView.startRunningWithPhoto(photoBitmap);
                                // The flag is set only after the photo is handed to the renderer,
                                // so touches made during loading still act in live mode.
                                isCurrentlyInLiveMode = false;
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The fallback only restarts the camera when permission is held.
                                // Otherwise nothing changes.
                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                {
                                    isCurrentlyInLiveMode = true;
                                    MFEAndroidCameraParameters cameraParams = new MFEAndroidCameraParameters();
                                    cameraParams.isFrontCamera = true;
                                    selverelView.startRunningWithCamera(getBaseContext(), cameraParams);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Rebuilds the product strip from currentCategory and currentSearchString. It also updates the
     * result-count label and the no-results message.
     */
    private void updateBottomProductScrollbar()
    {
        //get filtered sorted products
        ArrayList<UPCSwatch> filteredUpcSwatchList = Utils.getFilteredSortedProducts(selverelView, currentCategory, currentSearchString);
        if(currentSearchString != null && !currentSearchString.isEmpty())
        {

            //Show result count
            int resCount = filteredUpcSwatchList.size();
            TextView resultCountTextView = findViewById(R.id.result_count);
            // Replaces the placeholder "<number>" in any letter case with the count. For example,
            // 12 matches puts "12" in place of the placeholder.
            String resultCountText = getResources().getString(R.string.search_result_count).replaceAll("(?i)<number>", String.valueOf(resCount));
            resultCountTextView.setText(resultCountText);
        }
        else
        {
            TextView resultCountTextView = findViewById(R.id.result_count);
            resultCountTextView.setText("");
        }

        if(filteredUpcSwatchList.size() == 0 )
        {
            // No search text yet (an empty list before the products load) shows as an empty term.
            String searchString = currentSearchString == null ? "" : currentSearchString;
            //display that no results were found
            if(searchString.length() >20)
            {
                searchString = searchString.substring(0,20);
                searchString += "...";
            }


            // quoteReplacement stops characters such as $ or a backslash in the search text from
            // being read as regex group references.
            String noResultsText = getResources().getString(R.string.search_no_results).replaceAll("(?i)<string>", java.util.regex.Matcher.quoteReplacement("\"" + searchString+"\""));
            noResultsText = noResultsText + "\n" + getResources().getString(R.string.search_try_another);

            Spannable span = new SpannableString(noResultsText);
            // The bold range starts at the first quote mark and spans the term plus both quotes.
            // For the term red, that is 5 characters: "red" including its quotes.
            span.setSpan(new StyleSpan(Typeface.BOLD), noResultsText.indexOf("\""), noResultsText.indexOf("\"")+2+searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Everything after the first newline, the try-another hint, is drawn grey and at 80%
            // size.
            span.setSpan(new ForegroundColorSpan(Color.GRAY), noResultsText.indexOf("\n")+1, noResultsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.8f), noResultsText.indexOf("\n")+1, noResultsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) findViewById(R.id.no_results_found)).setText(span, TextView.BufferType.SPANNABLE);
            findViewById(R.id.no_results_found).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.no_results_found).setVisibility(View.GONE);
            //return the currently selected upcswatch for the category
            UPCSwatch upcSwatch = null;
            // During search there is no category key, so the product last picked overall is shown
            // as selected.
            if(currentCategory == null)
            {
                upcSwatch  = currentProductSelected;
            }
            else
            {
                upcSwatch = currentCategoryProducts.get(currentCategory);
            }

            // The list is replaced only when it has results. With none, the strip keeps its
            // previous items behind the no-results message.
            bottomProductScrollbar.setAvailableUpcSwatches(filteredUpcSwatchList, upcSwatch);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Request code and grant results are ignored. The current permission state alone decides
        // whether the camera is resumed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            // if permission granted, resume the paused camera
            selverelView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The null check covers pauses that happen before onCreate has created the renderer.
        if (selverelView != null)
        {
            selverelView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (selverelView != null)
        {
            selverelView.onResume();
        }

        // When the share video is visible, playback restarts and the renderer stays hidden.
        // Otherwise the renderer is shown again.
        VideoView videoView = findViewById(R.id.share_video);
        if (videoView.getVisibility() == View.VISIBLE)
        {
            videoView.start();
        }
        else
        {
            selverelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // if the share view is shown, close it as its Close button does
        if (findViewById(R.id.share_view).isShown())
        {
            // Reuses the exit button's click handler so Back and Close reset the same views.
            findViewById(R.id.share_exit).performClick();
        }
        else if (!searchBar.exitSearch()) // if couldn't exit search bar, exit the activity
            super.onBackPressed();
    }

    /**
     * Nothing needs to happen when a swatch update begins.
     */
    @Override
    public void onSwatchUpdateStart()
    {

    }

    @Override
    public void onSwatchReady()
    {

        swatchesReady = true;

        // The category list is built inside a runnable posted to the category strip, so its views
        // are touched on the UI thread.
        bottomCategoryScrollbar.post(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<HashMap<String, String>> categories = new ArrayList<>();
                for (UPCSwatch skuSwatch : selverelView.getSwatchMap().values())
                {
                    // Products are grouped by their name map. Swatches whose maps are equal by
                    // content share one category.
                    HashMap<String, String> product = skuSwatch.getProductName();
                    // contains compares by map content, so duplicates are skipped and the
                    // first-seen order is kept until the sort.
                    if (!categories.contains(product))
                        categories.add(product);
                }

                // Sorts case-insensitively by the name in Settings.CURRENT_LANGUAGE, so "auburn"
                // comes before "Brown".
                Collections.sort(categories, new Comparator<HashMap>()
                {
                    @Override
                    public int compare(HashMap map1, HashMap map2)
                    {
                        String value1 = (String) map1.get(Settings.CURRENT_LANGUAGE);
                        String value2 = (String) map2.get(Settings.CURRENT_LANGUAGE);
                        return value1.compareToIgnoreCase(value2);
                    }
                });

                bottomCategoryScrollbar.setAvailableCategories(categories);
                // The loading text is hidden only after categories are set.
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A load error gets no handling here, so the loading text stays visible.
     */
    @Override
    public void onErrorLoadingSwatches(String s)
    {

    }
}
