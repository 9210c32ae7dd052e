/*
 * Keeps one progress wheel per message id in a single shared map, so code that only has the id can
 * update that wheel; removeInfo drops a wheel that should no longer receive updates.
 */
package com.pelsarix.android;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

public class ProgressList {

    private static volatile ProgressList instance;
    private Map<String, ProgressWheel> list = new HashMap<>();

    public static ProgressList getInstance() {
        ProgressList localInstance = instance;
        if (localInstance == null) {
            synchronized (ProgressList.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ProgressList();
                }
            }
        }
        return localInstance;
    }

    public void addInfo(String messageId, ProgressWheel progressWheel) {
        // A second wheel for the same id replaces the first.
        list.put(messageId, progressWheel);
    }

    public ProgressWheel getInfo(String messageId) {
        return list.get(messageId);
    }

    public void removeInfo(String messageId) {
        list.remove(messageId);
    }

    /**
     * Ids with no registered wheel are ignored; the update is posted to the UI thread because
     * views may only be changed there.
     */
    public void setProgress(final String messageId, final float progress) {
        if (getInfo(messageId) == null) return;

        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The wheel may have been removed after the check above, before this runs.
                ProgressWheel progressWheel = getInfo(messageId);
                if (progressWheel != null) progressWheel.setProgress(progress);
            }
        });
    }
}
