/*
 * Integer codes 0 to 2 naming photobank, review and chat folders.
 */
package com.pelsarix.android.enums;

public class FolderType {
  public static final int PHOTOBANK = 0;
  public static final int REVIEW = 1;
  public static final int CHAT = 2;
}
