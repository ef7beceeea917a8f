package com.selverel.hairtracker.source;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.selverel.hairtracker.CMSParams;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SwatchRemoteDataSource extends SwatchDataSource {
    private final String TAG = "MFEHair"; // log tag

    private HttpUrl.Builder mUrlBuilder; // store info about the HTTP URL used to fetch the data query

    private String mCachedProducts;     // cached version of download
    private boolean mShouldUpdate = false; // always check for updates from the server or not

    private static SwatchRemoteDataSource INSTANCE;

    // Prevent direct instantiation.
    private SwatchRemoteDataSource(CMSParams pParams, SelverelView.Region pRegion) {
        // getInstance rejects null params, so the URL is always built for instances it creates.
        if(pParams != null) {
            updateURL(pParams, pRegion);
        }
    }

    /**
     * Returns the singleton instance, creating it on first use, and sets
     * whether it should check the server for updated data.
     *
     * @param params - for the server
     * @param shouldUpdate - if the data should be updated from the server
     * @param region - the server region
     * @return singleton instance
     */
    public static synchronized SwatchRemoteDataSource getInstance(CMSParams params,
                                                     boolean shouldUpdate,
                                                     SelverelView.Region region) {

        // All fields are checked before the instance check, so every call throws on bad input.
        // Params and region take effect only on first creation; later calls change only
        // shouldUpdate.
        if(params == null)
            throw new IllegalArgumentException("Update options cannot be null");

        if(params.brandHashId == null)
            throw new IllegalArgumentException("Update options cannot have null brand hash");

        if(region == null)
            throw new IllegalArgumentException("Cannot have null region");

        if(params.countryCode == null)
            throw new IllegalArgumentException("Update options cannot have null country code");

        if(params.cmsEnvironment == null)
            throw new IllegalArgumentException("Update options cannot have null environment");

        if(params.service == null)
            throw new IllegalArgumentException("Update options cannot have null service target");

        if (INSTANCE == null) {
            INSTANCE = new SwatchRemoteDataSource(params, region);
        }
        INSTANCE.setShouldUpdate(shouldUpdate);
        return INSTANCE;
    }

    /**
     * Should this data source check for updated server product data or only return the local values.
     *
     * @param shouldUpdate - should the data source check for updated server product data or not.
     */
    private void setShouldUpdate(boolean shouldUpdate) {
        mShouldUpdate = shouldUpdate;
    }

    /**
     * @param region the server region
     * @return the base url to use to fetch the server response.
     */
    private static String getBaseURL(SelverelView.Region region) {
        // The system property selverel.cms.url, when set, replaces the URL of every region.
        String cmsUrl = System.getProperty("selverel.cms.url");
        if (cmsUrl != null) {
            return cmsUrl;
        }
        // US and Europe share one endpoint. Any other region throws below.
        switch(region){
            case US:
            case Europe:
                return "https://cms-webservice.example/api/v3/hair/getHairUpcData";
            case China:
                return "https://cms-webservice-cn.example/api/v3.1/hair/getHairUpcData";
        }
        throw new IllegalArgumentException("Unexpected region");
    }

    /**
     * Update the URL if it changes or is directly needed.
     *
     * @param params - to build the URL for the server request
     * @param region - to build the URL for the server request
     */
    private void updateURL(CMSParams params, SelverelView.Region region) {
        // The query parameters are fixed here once. Only "timestamp" is changed later.
        mUrlBuilder = HttpUrl.parse(getBaseURL(region)).newBuilder();
        mUrlBuilder.addQueryParameter("brandHashId", params.brandHashId)
                .addQueryParameter("platform", "android")
                .addQueryParameter("countryCode", params.countryCode)
                .addQueryParameter("service", params.service.getValue())
                .addQueryParameter("cmsEnvironment", params.cmsEnvironment.getValue());
    }

    /**
     * Calling this will return the CMS product list via the REST interface.
     */
    private String updateProductSheet(Context context) throws IOException {

        // The cache is re-read on every call, so the timestamp sent matches the last saved sheet.
        mCachedProducts = getCachedProducts(context);

        // With a cached sheet and no update requested, no network call is made.
        if (mCachedProducts != null && !mShouldUpdate) {
            return mCachedProducts; // use the same product sheet
        }

        if (mCachedProducts != null) {
            // set the query to have the timestamp
            try {
                JSONObject cachedProductsObj = new JSONObject(mCachedProducts);
                // A timestamp is sent only if the cached sheet was a success, which lets the
                // server reply "no_update". setQueryParameter replaces any earlier timestamp
                // instead of adding another.
                if(cachedProductsObj.get("status").equals("success")){
                    Log.d("CMSClient", "download success");
                    long timestamp = cachedProductsObj.getLong("timestamp");
                    mUrlBuilder.setQueryParameter("timestamp", Long.toString(timestamp));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(mUrlBuilder.build().toString())
                .build();
        // On a network failure the cached sheet is returned, which is null when nothing was
        // cached.
        try {
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            Log.e("CMSClient", "could not fetch data from url");
            e.printStackTrace();
            return mCachedProducts;
        }
    }

    /**
     * Transform JSON translations to a HashMap Java object
     *
     * @param translations to transform
     * @return translated HashMap
     */
    private HashMap<String, String> getHashMap(JSONObject translations) {

        HashMap<String, String> map = new HashMap<>();
        for(int i = 0; i < translations.names().length(); ++i) {
            try {
                String key = translations.names().getString(i);
                String val = translations.getString(key);
                map.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("SwatchRemoteDataSource", "mapping language code to translations failed");
            }
        }
        return map;
    }

    /**
     * Every time the remote data source queries for data it will cache the downloaded results.
     *
     * @param data - JSON data to cache
     * @param context - the Activity Context
     */
    @Override
    public void saveToCache(final String data, final Context context) {
        // The write runs on a background thread, so this returns before the file is written, and
        // an immediate read may still see the previous sheet.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream outputStream;
                    // The same name is read by getCachedProducts; change both together.
                    // MODE_PRIVATE replaces the whole file, and the content is the JSON sheet
                    // despite the extension.
                    outputStream = context.openFileOutput("download_products.csv", Context.MODE_PRIVATE);
                    outputStream.write(data.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cache directory
     * @param context used to locate files directory
     * @return cache directory File
     * @throws IOException if no valid directory
     */
    public static File mainDir(Context context) throws IOException {
        return getDefaultSaveDirectory(context);
    }

    /**
     * Default cache directory
     * @param context used to locate files directory
     * @return cache directory File
     * @throws IOException if no valid directory
     */
    private static File getDefaultSaveDirectory(Context context) throws IOException {
        File filesDir;
        // default
        filesDir = context.getFilesDir();

        // The app cannot cache without a files directory, so this is reported as an IOException.
        if (filesDir == null) {
            throw new IOException("Cannot find a valid directory assigned to this app.");
        }
        return filesDir;
    }

    /**
     * Retrieve the product sheet from storage (if it exists).
     *
     * @param context used to locate files directory
     * @return product sheet JSON
     * @throws IOException if no valid files directory
     */
    static String getCachedProducts(Context context) throws IOException {
        // Returns null when no file exists or it cannot be read. Lines are joined without
        // separators, as for the asset sheet.
        File file = new File(mainDir(context), "download_products.csv");
        String ret = null;
        if (file.exists()) {
            try (FileInputStream inputStream = context.openFileInput("download_products.csv")) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    ret = stringBuilder.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            return ret;
        }
    }

    @Override
    public void loadSwatches(@NonNull LoadSwatchesCallback callback, Context context) {
        String JSONData = null;
        try {
            // An IOException here comes only from a missing files directory; network errors are
            // handled inside updateProductSheet.
            JSONData = updateProductSheet(context);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("SwatchRemoteDataSource", "error fetching data: " + e.getMessage());
        }
        String statusMsg;
        if (JSONData != null) {
            // The cached sheet is the fail-safe used when the server answers "no_update" before
            // this instance has parsed anything.
            statusMsg = parseDataIntoSwatches(JSONData, mCachedProducts, context);
        } else {
            statusMsg = "Download failed. Please check network connectivity.";
        }

        // As in the local source, the callback follows the status, not the map, which any earlier
        // parse leaves non-null.
        if ("success".equals(statusMsg)) {
            callback.onSwatchesDownloaded(mUPCSwatchMap);
        } else {
            callback.onSwatchNotAvailable(statusMsg);
        }
    }

    @Override
    public void loadSwatch(String upcSwatchId, @NonNull LoadSwatchCallback callback) {
        if (this.mUPCSwatchMap != null) {
            // An unknown id gives onSwatchLoaded(null).
            callback.onSwatchLoaded(this.mUPCSwatchMap.get(upcSwatchId));
        } else {
            callback.onSwatchNotAvailable("swatches not loaded");
        }
    }
}
