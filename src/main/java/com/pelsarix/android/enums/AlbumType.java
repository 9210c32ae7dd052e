/*
 * Integer codes for album visibility: 1 marks public, 0 private.
 */
package com.pelsarix.android.enums;

public class AlbumType {
    public static final int PUBLIC = 1;
    public static final int PRIVATE = 0;
}
