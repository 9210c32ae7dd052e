/*
 * Lazily created singleton that wraps FirebaseAnalytics and logs named app events. Each event
 * method builds a fresh Bundle and passes it to logEvent. Five of the seven event methods put the
 * current user's login under "phone", so they need UserConfig.currentUser to be non-null when
 * called. eventSocketConnection and eventReviewSearch work without a user.
 */
package com.pelsarix.android;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelsarix.android.utils.MyLog;

public class Analytics {
    /**
     * Volatile, so a thread that sees a non-null reference also sees the fully built
     * FirebaseAnalytics inside it.
     */
    private static volatile Analytics instance;
    private final String TAG = Analytics.class.getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics;


    public Analytics() {
        // Needs App.applicationContext to be set already, so the first getInstance call must come
        // after the app has initialized it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.applicationContext);
    }

    public static Analytics getInstance() {
        // Double-checked locking: the volatile field is read once into a local on the fast path.
        // The second read inside the lock stops two threads from each creating an instance.
        Analytics localInstance = instance;
        if (localInstance == null) {
            synchronized (Analytics.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Analytics();
                }
            }
        }
        return localInstance;
    }

    public void eventSocketConnection() {
        Bundle bundle = new Bundle();
        // Reuses Firebase's predefined LOGIN event and tells socket connections apart only by the
        // ITEM_NAME parameter.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SocketConnection");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        MyLog.e(TAG, "Event Socket Connection");
    }

    public void eventSendingMessage() {

        Bundle bundle = new Bundle();
        bundle.putString("phone", UserConfig.currentUser.getLogin());

        mFirebaseAnalytics.logEvent("message_sending", bundle);

        MyLog.e(TAG, "Event Sending Message");
    }

    /**
     * Logs "message_open" with both the user's login and the review string the caller passes in.
     */
    public void eventReviewOpen(String review) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", UserConfig.currentUser.getLogin());
        bundle.putString("review", review);

        mFirebaseAnalytics.logEvent("message_open", bundle);

        MyLog.e(TAG, "Event Review Open");
    }

    public void eventReviewSearch(String text) {

        Bundle bundle = new Bundle();
        bundle.putString("text", text);

        mFirebaseAnalytics.logEvent("review_search", bundle);

        MyLog.e(TAG, "Event Sending Message");
    }

    public void eventInviteToPager() {

        Bundle bundle = new Bundle();
        bundle.putString("phone", UserConfig.currentUser.getLogin());

        mFirebaseAnalytics.logEvent("invite_to_pager", bundle);

    }

    public void eventHelpReviewGroupOk() {

        Bundle bundle = new Bundle();
        bundle.putString("phone", UserConfig.currentUser.getLogin());

        mFirebaseAnalytics.logEvent("help_review_group_ok", bundle);
    }

    public void eventHelpReviewGroupIKnow() {

        Bundle bundle = new Bundle();
        bundle.putString("phone", UserConfig.currentUser.getLogin());

        mFirebaseAnalytics.logEvent("help_review_group_i_know", bundle);
    }

}
