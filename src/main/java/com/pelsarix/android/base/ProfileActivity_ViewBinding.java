/*
 * Fills the view fields of ProfileActivity from its layout and clears them again. The one-argument
 * constructor searches the window's decor view, so it must run after the content view is set; the
 * other looks up each id under the given root. unbind nulls the same eight fields and works only
 * once.
 */
package com.pelsarix.android.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

// Generated code from Butter Knife. Do not modify!
/**
 * Binds the @BindView fields of ProfileActivity; a missing id or a view of another type throws.
 */
public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // An activity's views are looked up under its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // The first three are bound as plain View with no type check; the rest are cast to the named
    // widget class.
    target.viewMessage = Utils.findRequiredView(source, R.id.viewMessage, "field 'viewMessage'");
    target.viewCompany = Utils.findRequiredView(source, R.id.viewCompany, "field 'viewCompany'");
    target.viewMentor = Utils.findRequiredView(source, R.id.viewMentor, "field 'viewMentor'");
    target.imageSetAvatar = Utils.findRequiredViewAsType(source, R.id.imageSetAvatar, "field 'imageSetAvatar'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.textPhone = Utils.findRequiredViewAsType(source, R.id.textPhone, "field 'textPhone'", TextView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.textName, "field 'textName'", TextView.class);
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // A second unbind call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding stops referencing the activity.
    this.target = null;

    target.viewMessage = null;
    target.viewCompany = null;
    target.viewMentor = null;
    target.imageSetAvatar = null;
    target.progressBar = null;
    target.textPhone = null;
    target.textName = null;
    target.imageAvatar = null;
  }
}
