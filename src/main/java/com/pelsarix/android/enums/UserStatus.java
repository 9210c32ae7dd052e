/*
 * Two integer user status codes: UNKNOWN is 1, STR is 2.
 */
package com.pelsarix.android.enums;

public class UserStatus {
    public static final int UNKNOWN = 1;
    public static final int STR = 2;
}
