/*
 * Holds two shared string constants named as actions.
 */
package com.pelsarix.android;

public class Consts {
    public static final String ACTION_INFO = "action_info";
    public static final String ACTION_UPLOADING_ALBUM = "action_uploading_album";
}
