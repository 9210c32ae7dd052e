/*
 * Stand-in for MediaPicker's vn.tungdx.mediapicker.MediaOptions: what the picker allows. Only the
 * multi-select switch is kept; without it one item is picked.
 */
package vn.tungdx.mediapicker;

import java.io.Serializable;

public class MediaOptions implements Serializable {
    private final boolean canSelectMultiPhoto;

    private MediaOptions(Builder builder) {
        canSelectMultiPhoto = builder.canSelectMultiPhoto;
    }

    public boolean canSelectMultiPhoto() {
        return canSelectMultiPhoto;
    }

    public static class Builder {
        private boolean canSelectMultiPhoto;

        public Builder canSelectMultiPhoto(boolean canSelectMultiPhoto) {
            this.canSelectMultiPhoto = canSelectMultiPhoto;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }
    }
}
