/*
 * Integer codes telling private dialogs (0) from group dialogs (1).
 */
package com.pelsarix.android.enums;

public class DialogType {
    public static final int PRIVATE = 0;
    public static final int GROUP = 1;
}
