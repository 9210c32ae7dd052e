package com.pelsarix.android.company;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

// Generated code from Butter Knife. Do not modify!
/**
 * Binds the @BindView fields of SetMentorActivity; a missing id or a view of another type throws.
 */
public class SetMentorActivity_ViewBinding implements Unbinder {
  private SetMentorActivity target;

  @UiThread
  public SetMentorActivity_ViewBinding(SetMentorActivity target) {
    // An activity's views are looked up under its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetMentorActivity_ViewBinding(SetMentorActivity target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetMentorActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
  }
}
