package com.selverel.hairtracker.source;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selverel.hairtracker.api.HairColoringBlendEffect;
import com.selverel.hairtracker.model.UPCSwatch;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract class SwatchDataSource {
    private final String TAG = "MFEHair"; // log tag
    /**
     * Keyed by UPC. Created on first parse and never cleared, so entries from earlier parses stay
     * and a re-parsed UPC replaces its entry.
     */
    public HashMap<String, UPCSwatch> mUPCSwatchMap; // store the list of product swatches retrieved
    public String mCachedString; // cached version of downloaded product sheet

    private JSONObject mProductsJSONObject; // extracted data from downloaded product sheet

    /**
     * Interface to inform user that load swatch was successful
     * or if it failed with an error.
     */
    @Keep
    public interface LoadSwatchesCallback {
        /**
         * UPCSwatch map downloaded with no errors
         * @param swatchMap the downloaded UPCSwatch
         */
        void onSwatchesDownloaded(HashMap<String, UPCSwatch> swatchMap);

        /**
         * Swatches downloaded but not successfully
         *
         * @param statusMessage describes the error
         */
        void onSwatchNotAvailable(String statusMessage);
    }

    // interface to provide user with info on the requested swatch
    @Keep
    public interface LoadSwatchCallback {
        void onSwatchLoaded(UPCSwatch swatch);
        void onSwatchNotAvailable(String statusMessage);
    }

    /**
     * Retrieve the list of product swatches via a server or json file.
     * The products are HashMap<String, UPCSwatch> objects.
     *
     * @param callback to inform user
     */
    public abstract void loadSwatches(@NonNull LoadSwatchesCallback callback, Context context);

    /**

     * Load a product into an UPCSwatch object. This assumes that the map of items has already been loaded.
     *
     * @param upcSwatchId the ID of the "swatch"
     * @param callback  to inform user
     */
    public abstract void loadSwatch(String upcSwatchId, @NonNull LoadSwatchCallback callback);

    /**
     * Parse the JSON data into products/swatches into a local HashMap<String, UPCSwatch> object (mUPCSwatchMap).
     *
     * @param JSONData the product data as JSON, shaped like this:
     * {"status":"success",
     *     "data":
     *     {"haircolor":
     *         {"<upc>":
     *              {"upcName":{"en":"", ...},
     *              "productName":{"en":"", ...},
     *              "swatchImageUrl":"...",
     *              "thumbnailImageUrl":"...",
     *              "heroImageUrl":"...",
     *              "shadeArray":[{"histogram":{"10":{"h":...,"s":...,"l":...}, ...},
     *                            "intensity":0,"shine":0,"blendGradientTopOffset":0,"blendGradientBottomOffset":100,"effect":0}]},
     *          ...}}}
     *
     */
    String parseDataIntoSwatches(String JSONData, Context context) {
        // Passes no fail-safe source, so a "no_update" reply can only reuse data from an earlier
        // parse on this instance.
        return parseDataIntoSwatches(JSONData, null, context);
    }

    /**
     * Returns "success" or an error text. The map is created before any check, so it is non-null
     * after every call, even one that returns an error.
     */
    String parseDataIntoSwatches(String JSONData, String failSafeSource, Context context) {

        JSONObject jObject;
        String status;

        if (mUPCSwatchMap == null) {
            mUPCSwatchMap = new HashMap<>();
        }

        try {
            jObject = new JSONObject(JSONData);
            status = jObject.getString("status");
            StringBuilder stringBuilder = new StringBuilder();

            // The server's error is passed on as "type: message". The map and the product object
            // from earlier parses are left as they were.
            if (TextUtils.equals(status, "error")) {
                stringBuilder.append(jObject.getString("type")).append(": ").append(jObject.getString("message"));
                return stringBuilder.toString();
            } else if (TextUtils.equals(status, "success")) {
                // The sheet is cached only after "data.haircolor" is found, so a sheet without it
                // throws below and is never cached.
                mProductsJSONObject = jObject.getJSONObject("data").getJSONObject("haircolor");
                saveToCache(JSONData, context);
            } else if (TextUtils.equals(status, "no_update")) {
                // no need for an update, current data is sufficient
                if(mProductsJSONObject != null && mUPCSwatchMap != null) {
                    return "success";
                } else if (failSafeSource == null) {
                    return "error: no product data to keep for status no_update";
                } else {
                    // With no earlier data, the products come from failSafeSource, which must be a
                    // full sheet in the same shape.
                    JSONObject failSafeObject = new JSONObject(failSafeSource);
                    mProductsJSONObject = failSafeObject.getJSONObject("data").getJSONObject("haircolor");
                }
            } else {
                // Any other status, e.g. "pending", gives "error: status is pending".
                stringBuilder.append("error").append(": ").append("status is ").append(status == null ? "null" : status);
                return stringBuilder.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("SwatchRemoteDataSource", e.getMessage());
            return "error: " + e.getMessage();
        }

        // The TypeToken keeps the generic type, so Gson builds a HashMap<String, String> from each
        // translations object.
        final Type hashmapType = new TypeToken<HashMap<String, String>>(){}.getType();
        final Gson gson = new Gson();

        Iterator<String> iter = mProductsJSONObject.keys();
        // A JSONException inside one UPC entry is logged and that UPC is skipped. An empty
        // shadeArray returns at once, so UPCs not yet visited stay out of the map while those
        // already added remain.
        while (iter.hasNext()) {
            try {
                String upcKey = iter.next();
                JSONObject upcJSONObject = mProductsJSONObject.getJSONObject(upcKey);
                if (upcJSONObject == null) {
                    return "error: no data found for upc: " + upcKey;
                } else {
                    UPCSwatch upcSwatch = new UPCSwatch();
                    String upcNameStr = upcJSONObject.getJSONObject("upcName").toString();
                    HashMap<String, String> upcNames = gson.fromJson(upcNameStr, hashmapType);
                    upcSwatch.setUpcName(upcNames);
                    String productNameStr = upcJSONObject.getJSONObject("productName").toString();
                    HashMap<String, String> productNames = gson.fromJson(productNameStr, hashmapType);
                    upcSwatch.setProductName(productNames);
                    upcSwatch.setSwatchImageUrl(upcJSONObject.getString("swatchImageUrl"));
                    upcSwatch.setThumbnailImageUrl(upcJSONObject.getString("thumbnailImageUrl"));
                    upcSwatch.setHeroImageUrl(upcJSONObject.getString("heroImageUrl"));
                    JSONArray jsonArray = upcJSONObject.getJSONArray("shadeArray");
                    if (jsonArray.length() > 0) {
                        // Only the first shade is read; any further shades are ignored.
                        JSONObject histogram = jsonArray.getJSONObject(0).getJSONObject("histogram");
                        if (histogram == null) {
                            return "error: no histogram information found for shade: " + upcKey;
                        } else {
                            double hairColorIntensity = jsonArray.getJSONObject(0).getDouble("intensity");
                            double shineIntensity = jsonArray.getJSONObject(0).getDouble("shine");
                            int colorBlendEffect = jsonArray.getJSONObject(0).getInt("effect");
                            double blendGradientTopOffset = jsonArray.getJSONObject(0).getDouble("blendGradientTopOffset");
                            double blendGradientBottomOffset = jsonArray.getJSONObject(0).getDouble("blendGradientBottomOffset");

                            // JSON doubles are narrowed to float, and the integer "effect" is
                            // mapped to a blend effect.
                            upcSwatch.getLook().hairColorIntensity = (float) hairColorIntensity;
                            upcSwatch.getLook().shineIntensity = (float) shineIntensity;
                            upcSwatch.getLook().blendEffect = HairColoringBlendEffect.getEffect(colorBlendEffect);
                            upcSwatch.getLook().blendEffectParams.blendGradientBottomOffset = (float) blendGradientBottomOffset;
                            upcSwatch.getLook().blendEffectParams.blendGradientTopOffset = (float) blendGradientTopOffset;
                            // The UPC comes from the map key, so the swatch's UPC always matches
                            // its key.
                            upcSwatch.setUpc(upcKey);
                            upcSwatch.getLook().swatch.fromJson(histogram.toString());

                            // Stored only after every field above was read, so an exception in any
                            // of them leaves no entry for this UPC.
                            this.mUPCSwatchMap.put(upcKey, upcSwatch);
                        }
                    } else {
                        return "error: no shade information found for shade: " + upcKey;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return "success";
    }

    /**
     * Cache downloaded data for future use.
     *
     * @param data     the download data
     * @param context  the application's context (for things like file I/O)
     */
    abstract public void saveToCache(String data, final Context context);
}
