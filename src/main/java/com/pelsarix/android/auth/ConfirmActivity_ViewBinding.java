/*
 * Fills ConfirmActivity's view fields by looking up each id in a source view and checking its
 * type, and clears them again on unbind. The one-argument constructor uses the activity window's
 * decor view as the source, so it needs the layout set first, as onCreate does before
 * ButterKnife.bind. Each lookup is required, so a missing or wrongly typed view fails at bind
 * time. unbind works once: it drops the target and nulls every field.
 */
package com.pelsarix.android.auth;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class ConfirmActivity_ViewBinding implements Unbinder {
  private ConfirmActivity target;

  @UiThread
  public ConfirmActivity_ViewBinding(ConfirmActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConfirmActivity_ViewBinding(ConfirmActivity target, View source) {
    this.target = target;

    target.viewNumber = Utils.findRequiredView(source, R.id.viewNumber, "field 'viewNumber'");
    target.btnCountry = Utils.findRequiredViewAsType(source, R.id.btnCountry, "field 'btnCountry'", TextView.class);
    target.editCountryCode = Utils.findRequiredViewAsType(source, R.id.editCountryCode, "field 'editCountryCode'", EditText.class);
    target.editPhone = Utils.findRequiredViewAsType(source, R.id.editPhone, "field 'editPhone'", EditText.class);
    target.viewCode = Utils.findRequiredView(source, R.id.viewCode, "field 'viewCode'");
    target.editCode = Utils.findRequiredViewAsType(source, R.id.editCode, "field 'editCode'", EditText.class);
    target.textRetry = Utils.findRequiredView(source, R.id.textRetry, "field 'textRetry'");
    target.textPhone = Utils.findRequiredViewAsType(source, R.id.textPhone, "field 'textPhone'", TextView.class);
    target.btnConfirmCode = Utils.findRequiredViewAsType(source, R.id.btnConfirmCode, "field 'btnConfirmCode'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConfirmActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second unbind call hits the exception above.
    this.target = null;

    target.viewNumber = null;
    target.btnCountry = null;
    target.editCountryCode = null;
    target.editPhone = null;
    target.viewCode = null;
    target.editCode = null;
    target.textRetry = null;
    target.textPhone = null;
    target.btnConfirmCode = null;
  }
}
