/*
 * Holds the data for one hair-color product swatch, keyed by its UPC: two maps of localized names,
 * three image URLs and the coloring look that holds the shade parameters. The look object is
 * created with each instance, so a parser can write its fields through getLook() straight after
 * construction. Apart from getImageUrl, which returns the swatch image URL, every accessor only
 * reads or writes its field.
 */
package com.selverel.hairtracker.model;

import com.selverel.hairtracker.api.HairColoringLook;

import java.util.HashMap;

public class UPCSwatch {
    private String upc;
    private HashMap<String, String> upcName;
    private HashMap<String, String> productName;
    private String swatchImageUrl;
    private String thumbnailImageUrl;
    private String heroImageUrl;

    /**
     * Starts non-null so callers can set intensity, blend and shade values through getLook()
     * without calling setLook first.
     */
    private HairColoringLook hairColoringLook = new HairColoringLook();

    public HashMap<String, String> getProductName() {
        return productName;
    }

    public void setProductName(HashMap<String, String> productName) {
        this.productName = productName;
    }

    public HashMap<String, String> getUpcName(){ return upcName; }

    public void setUpcName(HashMap<String, String> upcName) {
        this.upcName = upcName;
    }

    public String getUpc(){ return upc; }

    public void setUpc(String upc) {
        this.upc = upc;

    }

    /**
     * Returns the same value as getSwatchImageUrl, so both getters always agree.
     */
    @Deprecated
    public String getImageUrl() {
        return getSwatchImageUrl();
    }

    public String getSwatchImageUrl() {
        return swatchImageUrl;
    }

    public void setSwatchImageUrl(String url) {
        this.swatchImageUrl = url;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public void setThumbnailImageUrl(String url) {
        this.thumbnailImageUrl = url;
    }

    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public void setHeroImageUrl(String url) {
        this.heroImageUrl = url;
    }

    /**
     * Coloring parameters associated with this UPCSwatch.
     * @return the current coloring parameters
     */
    public HairColoringLook getLook() {
        return hairColoringLook;
    }

    /**
     * Set the coloring parameters associated with this UPCSwatch.
     * @param look the desired coloring parameters
     */
    public void setLook(HairColoringLook look) {
        // Stores the passed reference itself, so later changes made through that object show up in
        // getLook().
        hairColoringLook = look;
    }
}
