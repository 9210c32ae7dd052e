/*
 * Holds a progress wheel given at construction and exposes it, with a progress count, through
 * getters.
 */
package com.pelsarix.android;

import com.pnikosis.materialishprogress.ProgressWheel;

public class ProgressInfo {

    private volatile ProgressWheel progressWheel;
    private int progress;

    public ProgressInfo(ProgressWheel progressWheel) {
        this.progressWheel = progressWheel;
    }

    public ProgressWheel getProgressWheel() {
        return progressWheel;
    }

    public int getProgress() {
        return progress;
    }
}
