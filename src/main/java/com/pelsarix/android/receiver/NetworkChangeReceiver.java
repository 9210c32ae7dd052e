/*
 * Receives broadcasts but does nothing with them, because onReceive is empty.
 */
package com.pelsarix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
