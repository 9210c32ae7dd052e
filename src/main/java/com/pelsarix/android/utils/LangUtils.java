/*
 * Picks between three plural forms of localized strings by count: exactly 1, 2 to 4, and every
 * other value, including 0, negatives and 5 or more.
 */
package com.pelsarix.android.utils;

import com.pelsarix.android.App;
import com.pelsarix.android.R;

public class LangUtils {

    /**
     * The count is also the format argument, so the string can show it; 21 takes the
     * text_members_5 form.
     */
    public static String getMembersText(int count) {
        if (count == 1) {
            return App.applicationContext.getString(R.string.text_members_1, count);
        } else if (count > 1 && count < 5) {
            return App.applicationContext.getString(R.string.text_members_2, count);
        } else {
            return App.applicationContext.getString(R.string.text_members_5, count);
        }
    }

    /**
     * The count picks the form but is not passed to the string.
     */
    public static String getDistrCountText(int count) {
        if (count == 1) {
            return App.applicationContext.getString(R.string.textDistr1);
        } else if (count > 1 && count < 5) {
            return App.applicationContext.getString(R.string.textDistr2);
        } else {
            return App.applicationContext.getString(R.string.textDistr5);
        }
    }

    /**
     * For 1 the text is returned as is; for 3 it becomes text + " (3 " + the textMessages2 word +
     * ")".
     */
    public static String getMessagesText(String text, int count) {
        if (count == 1) {
            return text;
        } else if (count > 1 && count < 5) {
            return text + " (" + count + " " + App.applicationContext.getString(R.string.textMessages2) + ")";
        } else {
            return text + " (" + count + " " + App.applicationContext.getString(R.string.textMessages5) + ")";
        }
    }

}
