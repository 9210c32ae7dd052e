/*
 * String values of a mentor request's state; NULL is the literal text "null", not a Java null.
 */
package com.pelsarix.android.enums;

public class MentorStatus {
  public static final String NULL = "null";
  public static final String PENDING = "pending";
  public static final String REJECTED = "rejected";
  public static final String ACCEPTED = "accepted";
}
