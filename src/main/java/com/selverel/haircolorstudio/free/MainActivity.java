/*
 * Steers the free edition's main screen toward the premium app. Each resume runs autoShowPremium,
 * which asks shouldShowPremium. When the answer is yes, it shows the popup and stores the current
 * time in the settings preferences, so the next popup waits another full day from that moment.
 */
package com.selverel.haircolorstudio.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class MainActivity extends com.selverel.haircolorstudio.base.MainActivity {
    static final String PREFS_NAME_SETTINGS = "settings";
    static final String PREMIUM_PACKAGE_NAME = "com.selverel.haircolorstudio.pro";

    static final String PREFS_PREMIUM_LAST_SHOWED = "premium_last_showed";
	static final int DAYS_TO_WAIT = 1;

    @Override
    public void onResume() {
        super.onResume();

        autoShowPremium();
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public String getPremiumPackageName(){
        return PREMIUM_PACKAGE_NAME;
    }

    /**
     * Tells whether the premium package is installed: a NameNotFoundException leaves pinfo null,
     * so the result is false.
     */
    public boolean isPremiumInstalled() {
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(PREMIUM_PACKAGE_NAME, 0 );
        } catch (PackageManager.NameNotFoundException e) {
        }

        return pinfo != null;
    }

    public void gotoPremiumApp(){
        // Waits 500 ms on the content view, then opens the premium app's launch intent in a new
        // task and finishes this activity.
        findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(PREMIUM_PACKAGE_NAME);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                MainActivity.this.finish();
            }
        }, 500);
    }

    public boolean shouldShowPremium(){
        if( isPremiumInstalled() ) return false;
        if( isPremium() ) return false;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME_SETTINGS, MODE_PRIVATE);

        long curTime = System.currentTimeMillis();
        // With no stored time the default equals curTime, so the first call records the current
        // time and returns false because diff is 0.
        long lastShowedDate = settings.getLong(PREFS_PREMIUM_LAST_SHOWED, curTime );
        if( curTime == lastShowedDate ){
            settings.edit().putLong(PREFS_PREMIUM_LAST_SHOWED, curTime).commit();
        }

        long diff = curTime - lastShowedDate;
        // The threshold is one day in milliseconds, 1000*60*60*24 = 86,400,000, so a time stored
        // 25 hours ago gives a diff of 90,000,000 and returns true.
        long thresh = 1000 * 60 * 60 * 24;
        if( diff >= thresh ){
            return true;
        }else{
            return false;
        }
    }

    public void autoShowPremium(){
        if( shouldShowPremium() ){
            showPremiumPopup();

            SharedPreferences settings = getSharedPreferences(PREFS_NAME_SETTINGS, MODE_PRIVATE);
            settings.edit().putLong(PREFS_PREMIUM_LAST_SHOWED, System.currentTimeMillis()).commit();
        }
    }

}
