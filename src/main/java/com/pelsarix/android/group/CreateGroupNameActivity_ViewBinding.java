package com.pelsarix.android.group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

// Generated code from Butter Knife. Do not modify!
/**
 * Binds the @BindView fields of CreateGroupNameActivity; a missing id or a view of another type throws.
 */
public class CreateGroupNameActivity_ViewBinding implements Unbinder {
  private CreateGroupNameActivity target;

  @UiThread
  public CreateGroupNameActivity_ViewBinding(CreateGroupNameActivity target) {
    // An activity's views are looked up under its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateGroupNameActivity_ViewBinding(CreateGroupNameActivity target, View source) {
    this.target = target;

    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateGroupNameActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editText = null;
    target.fab = null;
  }
}
