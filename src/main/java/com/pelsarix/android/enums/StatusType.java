/*
 * Integer codes 0 to 2: private, group and group-notification status kinds.
 */
package com.pelsarix.android.enums;

public class StatusType {
    public static final int PRIVATE = 0;
    public static final int GROUP = 1;
    public static final int GROUP_NOTIFICATION = 2;
}
