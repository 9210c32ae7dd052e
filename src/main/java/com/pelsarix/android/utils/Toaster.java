/*
 * Shows the given text as a short Android toast on the given context.
 */
package com.pelsarix.android.utils;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void show(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
