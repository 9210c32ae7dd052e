/*
 * Bound service that creates one Authenticator in onCreate and returns that Authenticator's binder
 * to every client that binds.
 */
package com.pelsarix.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelsarix.android.contacts.Authenticator;

public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        // onCreate runs before any onBind, so mAuthenticator is already set when onBind reads it.
        mAuthenticator = new Authenticator(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
