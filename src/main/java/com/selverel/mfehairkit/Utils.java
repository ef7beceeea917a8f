/*
 * Builds a shade list in steps: it pulls swatches from the view's swatch map, can keep one product
 * only, sorts them in place by hue band, then keeps those matching every query token.
 * getFilteredSortedProducts chains these steps in that order. Two view helpers tint near-white
 * colors and bold a TextView's first line.
 */
package com.selverel.mfehairkit;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Orders by hue band, then by saturation class, then by channel brightness; the direction
     * flips between even and odd bands.
     */
    private static Comparator<UPCSwatch> hueComparator = new Comparator<UPCSwatch>(){
        @Override
        public int compare(UPCSwatch s1, UPCSwatch s2)
        {
            float [] hsl1 = new float[3];
            float [] hsl2 = new float[3];
            ColorUtils.colorToHSL(s1.getLook().getColor(), hsl1);
            ColorUtils.colorToHSL(s2.getLook().getColor(), hsl2);

            // Hue is rotated 180 degrees and cut into 12-degree bands: hue 10 gives 190/12, band
            // 15; hue 200 gives 20/12, band 1.
            int hue1  = (int)(((hsl1[0]+180) % 360) / 12f);
            int hue2  = (int)(((hsl2[0]+180) % 360) / 12f);
            if(hue1 < hue2)
                return -1;
            else if(hue1 > hue2)
                return 1;
            else
            {
                // Class 2 is saturation above 0.8, class 0 is saturation below 0.6 with lightness
                // below 0.4, and class 1 is everything else.
                int v1 = hsl1[1]>0.8 ? 2 : ( hsl1[1]  <0.6 &&  hsl1[2]  <0.4 ? 0 : 1);
                int v2 = hsl2[1]>0.8 ? 2 : ( hsl2[1]  <0.6 &&  hsl2[2]  <0.4 ? 0 : 1);

                // Even bands put lower classes first and odd bands put them last, so the order
                // snakes across bands.
                if    ((v1 < v2))
                    return (hue1 % 2) == 0 ? -1 : 1;
                else if   (v1 > v2)
                    return (hue1 % 2) == 0 ? 1 : -1;

                int r = 0;
                // Square root of the channels weighted 0.299, 0.587 and 0.114; equal values leave
                // r at 0.
                float c1 = (float)Math.sqrt(0.299f*Color.red(s1.getLook().getColor()) +
                        0.587f*Color.green(s1.getLook().getColor()) +
                        0.114f*Color.blue(s1.getLook().getColor()));

                float c2 = (float)Math.sqrt(0.299f*Color.red(s2.getLook().getColor()) +
                        0.587f*Color.green(s2.getLook().getColor()) +
                        0.114f*Color.blue(s2.getLook().getColor()));

                if(c1 < c2)
                    r = ((hue1 % 2) == 0 ? -1 : 1);
                else if(c1 > c2)
                    r = ((hue1 % 2) == 0 ? 1 : -1);

                // Classes 0 and 2 reverse the brightness order used for class 1.
                return v1 == 0 || v1 == 2 ? r * -1: r;
            }

        }
    };



    private static Pattern accentsAndSpecialChars = Pattern.compile("[^\\p{ASCII}]");

    static public int colorOpaqueNoWhite(int color)
    {
        // With d the distance from white, s = 0.88 + 0.003·d, capped at 1 from d = 40; pure white
        // gives s = 0.88, so each channel becomes 224.
        double s = Math.min(1, 0.88 + 0.12 * Math.sqrt((Color.red (color)-255)*(Color.red (color)-255) +
                (Color.green (color)-255)*(Color.green (color)-255) +
                (Color.blue (color)-255)*(Color.blue (color)-255)) / 40.0);

        return Color.argb(255,(int)(Color.red (color)*s), (int)(Color.green (color)*s), (int)(Color.blue (color)*s));
    }

    static public void boldBeforeNewLine(TextView tv)
    {
        String text = tv.getText().toString();
        Spannable raw = new SpannableString(text);
        // The text needs a newline, because the bold span ends just before the first one.
        raw.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(raw, TextView.BufferType.SPANNABLE);
    }



    public static void sort(ArrayList<UPCSwatch> products)
    {
        // Sorts the caller's list in place.
        Collections.sort(products, hueComparator);
    }

    public static ArrayList<UPCSwatch> getAvailableHairShades(SelverelView selverelView, HashMap<String, String> productName) {

        // A missing map gives an empty list, but a product filter that matches nothing gives null
        // below.
        if(selverelView.getSwatchMap() == null)
            return new ArrayList<>();

        final ArrayList<UPCSwatch> upcSwatches = new ArrayList<>(selverelView.getSwatchMap().values());
        if(productName == null)
            return upcSwatches;

        final ArrayList<UPCSwatch> filtered = new ArrayList<>();
        for(UPCSwatch swatch : upcSwatches)
            if(swatch.getProductName().equals(productName))
                filtered.add(swatch);
        
        if(filtered.isEmpty())
            return null;
        
        return filtered;
    }

    private static String simplifyString(String in) {
        // NFD splits é into e plus a combining mark, and that mark, like any non-ASCII char, is
        // then removed.
        String nfdNormalizedString = Normalizer.normalize(in, Normalizer.Form.NFD);
        return accentsAndSpecialChars.matcher(nfdNormalizedString).replaceAll("");
    }

    public static ArrayList<UPCSwatch> getFilteredSortedProducts(SelverelView selverelView, HashMap<String, String> selectedBrand, String query) {
        ArrayList<UPCSwatch> swatchList = Utils.getAvailableHairShades(selverelView, selectedBrand);
        // A brand with no shades gives null: it has an empty list of products.
        if (swatchList == null)
            swatchList = new ArrayList<>();
        Utils.sort(swatchList);

        if ( query == null || query.isEmpty() )
            return swatchList;
        else
        {
            // The query is stripped and lowercased the same way as the names, so matching ignores
            // accents and case.
            query = simplifyString(query).toLowerCase();
            String[] queryTokens = query.split("\\s+");

            ArrayList<UPCSwatch> tempUPCSwatchesProducts = new ArrayList<>();
            for ( int t = 0; t < swatchList.size(); t++ )
            {
                boolean fit = true;
                // Each token must occur in the current-language product name or UPC name, and one
                // miss drops the swatch. Leading whitespace yields an empty token, which every
                // name contains.
                for ( int tkn = 0; tkn < queryTokens.length; tkn++ )
                    if ( !(simplifyString(swatchList.get(t).getProductName().get(Settings.CURRENT_LANGUAGE)).toLowerCase().contains(queryTokens[tkn])) && !(simplifyString(swatchList.get(t).getUpcName().get(Settings.CURRENT_LANGUAGE)).toLowerCase().contains(queryTokens[tkn])) )
                        fit = false;

                if ( fit )
                    tempUPCSwatchesProducts.add(swatchList.get(t));
            }

            return tempUPCSwatchesProducts;
        }
    }
}
