/*
 * String keys for message kinds and integer codes for chat row view types, plus a lookup that
 * turns a message kind into a short localized label read from the app's string resources.
 */
package com.pelsarix.android.enums;

import com.pelsarix.android.App;
import com.pelsarix.android.R;

public class MessageType {
  public static final String TEXT = "text";
  public static final String IMAGE = "image";
  public static final String VIDEO = "video";
  public static final String REVIEW = "review";
  public static final String VOICE = "voice";
  public static final String AUDIO = "audio";

  public static final String NOTIFICATION = "notification";
  public static final int VIEW_TYPE_TEXT_SENT = 1;
  public static final int VIEW_TYPE_TEXT_RECEIVED = 2;
  public static final int VIEW_TYPE_IMAGE_SENT = 3;
  public static final int VIEW_TYPE_IMAGE_RECEIVED = 4;
  public static final int VIEW_TYPE_VIDEO_SENT = 5;
  public static final int VIEW_TYPE_VIDEO_RECEIVED = 6;
  public static final int VIEW_TYPE_VOICE_SENT = 7;
  public static final int VIEW_TYPE_VOICE_RECEIVED = 8;

  public static final int VIEW_TYPE_INVISIBLE = 10;
  public static final int VIEW_TYPE_NOTIFICATION = 11;
  public static final int VIEW_TYPE_REVIEW_SENT = 12;
  public static final int VIEW_TYPE_REVIEW_RECEIVED = 13;

  /**
   * Returns a localized label only for image, review and voice; text, video, audio, notification
   * and any unknown kind give an empty string. A null type throws NullPointerException from the
   * string switch.
   */
  public static String parseType(final String type) {
    switch (type) {
      case IMAGE:
        return App.applicationContext.getString(R.string.image);
      case REVIEW:
        return App.applicationContext.getString(R.string.review);
      case VOICE:
        return App.applicationContext.getString(R.string.voice);
    }
    return "";
  }

}
