/*
 * Declares no fields or methods, so it carries no behavior.
 */
package com.pelsarix.android.fcm;

public class MyGcmListenerService {
}
