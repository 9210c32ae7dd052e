/*
 * Provides one shared UpdateManager, created on first use by double-checked locking over a
 * volatile field.
 */
package com.pelsarix.android;

import com.pelsarix.android.utils.Prefs;

public class UpdateManager {

    private static volatile UpdateManager instance;

    /**
     * The volatile field is read once into a local, and the lock is only taken while no instance
     * exists.
     */
    public static UpdateManager getInstance() {
        UpdateManager localInstance = instance;
        if (localInstance == null) {
            synchronized (UpdateManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UpdateManager();
                }
            }
        }
        return localInstance;
    }

    public void updateUnknownContacts() {
        Prefs.getInstance().getPref("updateUnknownContacts", true);
    }
}
