/*
 * Replaces the shared ad and analytics keys after the base application's startup, picks Google
 * Play as the store, then starts Flurry with the key just set.
 */
package com.selverel.haircolorstudio.free;

import com.selverel.libs.flurry.Flurry;
import com.selverel.utils.AppKeys;

public class Application extends com.selverel.haircolorstudio.base.Application {

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		//reset app keys
        AppKeys.getShared().flurryId = "YOUR_FLURRY_API_KEY";

		AppKeys.getShared().admobBannerIds      = new String[] {"YOUR_ADMOB_BANNER_ID"};
		AppKeys.getShared().admobInterstitialIds = new String[] {"YOUR_ADMOB_INTERSTITIAL_ID"};

		AppKeys.getShared().chartboostId        = "YOUR_CHARTBOOST_APP_ID";
		AppKeys.getShared().chartboostSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";

        AppKeys.getShared().appStore = AppKeys.AppStore.GooglePlay;

		// This runs after the assignments above, so Flurry receives the flurryId set here rather
		// than an earlier value.
		Flurry.init(AppKeys.getShared().flurryId);
	}
}
