/*
 * Small helpers for phone-number cleanup, screen-width and dp-to-pixel sizes, and the soft
 * keyboard. The width and pixel methods read display metrics from App.applicationContext, so that
 * must be set before they are called. getCorrectedNumber takes the country code from Prefs.
 */
package com.pelsarix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelsarix.android.App;

public class Utils {
    private static String TAG = Utils.class.getSimpleName();

    // Keeps digits and dots, then replaces a leading "00" or local prefix with the country code
    public static String getCorrectedNumber(String number) {
        // A number with "*" (a USSD code) becomes empty here, so it is rejected below.
        number = number.contains("*") ? "" : number.replaceAll("[^0-9.]","");
        // Anything under seven characters becomes null; this also makes substring(0,2) below in
        // range. For example, "0123456789" keeps its length and becomes the country code plus
        // "123456789".
        if(number.length()<7){
            return null;
        }

        if (number.substring(0,2).equals("00")) {
            number = number.substring(2);
        } else if (number.charAt(0) == '0' || number.charAt(0) == '8'){
            number = Prefs.getInstance().getCountryCode() + number.substring(1);
        }
        return number;
    }

    public static int getWidth(){
        return App.applicationContext.getResources().getDisplayMetrics().widthPixels ;
    }

    /**
     * ratio is a percentage and the integer division truncates, for example width 1080 with ratio
     * 33 gives 356.
     */
    public static int getWidth(int ratio) {
        return App.applicationContext.getResources().getDisplayMetrics().widthPixels*ratio/100;
    }

    /**
     * paddingDp is converted to pixels through getPixel and then subtracted from the percentage
     * width.
     */
    public static int getWidth(int ratio, int paddingDp) {
        int padding = getPixel(paddingDp);
        return App.applicationContext.getResources().getDisplayMetrics().widthPixels*ratio/100 - padding;
    }

    public static int getPixel(int dp) {
        // Scales by densityDpi over 160, so at 480 dpi 16 dp becomes 48 px.
        return Math.round(dp * ((float)App.applicationContext.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    public static void hideKeyboard(Activity activity){
        // Both keyboard helpers need the focused view, for its window token or as the input
        // target, and do nothing when no view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity){
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.showSoftInput(view, 0);
        }
    }
}
