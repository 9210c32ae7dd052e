/*
 * Connects JoinToCompanyActivity's four @BindView fields to views in the layout and clears them
 * again. The constructor looks up each id under the source view and assigns it to the field;
 * unbind sets the fields to null and allows only one call.
 */
package com.pelsarix.android.company;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class JoinToCompanyActivity_ViewBinding implements Unbinder {
  private JoinToCompanyActivity target;

  @UiThread
  public JoinToCompanyActivity_ViewBinding(JoinToCompanyActivity target) {
    // With no source given, the lookup starts from the activity window's decor view, which holds
    // the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public JoinToCompanyActivity_ViewBinding(JoinToCompanyActivity target, View source) {
    this.target = target;

    // Throws if the id is missing or the view has another type; the quoted field name goes into
    // that error message.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JoinToCompanyActivity target = this.target;
    // Dropping target first makes a second unbind fail instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.textView = null;
    target.imageView = null;
    target.button = null;
  }
}
