package com.pelsarix.android.bot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

// Generated code from Butter Knife. Do not modify!
/**
 * Binds the @BindView fields of ReviewImageFragment; a missing id or a view of another type throws.
 */
public class ReviewImageFragment_ViewBinding implements Unbinder {
  private ReviewImageFragment target;

  @UiThread
  public ReviewImageFragment_ViewBinding(ReviewImageFragment target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", SubsamplingScaleImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewImageFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.progressBar = null;
  }
}
