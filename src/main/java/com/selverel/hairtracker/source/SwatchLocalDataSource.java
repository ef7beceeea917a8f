/*
 * Loads the product sheet from a bundled asset file, hands the text to the base class's parser and
 * reports the outcome through the callback. One shared instance serves all callers, and the asset
 * manager and file name passed to the first getInstance call stay fixed for its lifetime.
 * loadSwatch can only find swatches after loadSwatches has filled the map. saveToCache does
 * nothing, so a successful parse writes nothing to storage.
 */
package com.selverel.hairtracker.source;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.selverel.hairtracker.model.UPCSwatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Keep
public class SwatchLocalDataSource extends SwatchDataSource {

    private final String TAG = "MFEHair"; // log tag
    private static SwatchLocalDataSource INSTANCE;
    private AssetManager mAssetManager;
    private final String mFileName;

    // Prevent direct instantiation.
    private SwatchLocalDataSource(AssetManager assetManager, String fileName) {
        mAssetManager = assetManager;
        mFileName = fileName;
    }

    /**
     * Arguments only matter on the first call; later calls return the existing instance and ignore
     * the manager and file name they pass. The synchronized modifier keeps two threads from each
     * creating an instance.
     */
    public static synchronized SwatchLocalDataSource getInstance(AssetManager mgr, String filename) {
        if (INSTANCE == null) {
            INSTANCE = new SwatchLocalDataSource(mgr, filename);
        }
        return INSTANCE;
    }

    private String downloadProductSheet() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("")
                .build();
        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    String getOfflineData() {

        String ret = null;
        try (InputStream inputStream = INSTANCE.mAssetManager.open(mFileName)) {
            StringBuilder stringBuilder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            // readLine strips line breaks, so the lines are joined with no separator, which keeps
            // JSON valid because JSON strings cannot hold raw line breaks.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            ret = stringBuilder.toString();


        } catch (IOException e) {
            // When the asset is missing or unreadable, ret stays null and loadSwatches reports the
            // download-failed message instead of parsing.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void loadSwatches(@NonNull LoadSwatchesCallback callback, Context context) {
        String productJSON = getOfflineData();
        String statusMsg;
        if (productJSON != null) {
            statusMsg = parseDataIntoSwatches(productJSON, context);
        } else {
            statusMsg = "Download failed. Please check network connectivity.";
        }

        // The callback follows statusMsg, not the map, which any earlier parse leaves non-null.
        if ("success".equals(statusMsg)) {
            callback.onSwatchesDownloaded(mUPCSwatchMap);
        } else {
            callback.onSwatchNotAvailable(statusMsg);
        }
    }

    private UPCSwatch getUpcSwatch(int position) {
        return this.mUPCSwatchMap.get(position);
    }

    @Override
    public void loadSwatch(String upcSwatchId, @NonNull LoadSwatchCallback callback) {

        if (this.mUPCSwatchMap != null) {
            // If the map exists but has no entry for this ID, the callback gets null through
            // onSwatchLoaded rather than the not-available path.
            callback.onSwatchLoaded(this.mUPCSwatchMap.get(upcSwatchId));
        } else {
            callback.onSwatchNotAvailable("swatches not loaded");
        }
    }

    /**
     * Local data is not cached.
     *
     * @param data - JSON data to cache
     * @param context - the Activity Context
     */
    @Override
    public void saveToCache(String data, final Context context) {
    }
}
