/*
 * Connects CreateGroupUsersActivity's four view fields to views in its layout and clears them
 * again on unbind. The one-argument constructor uses the window's decor view as the search root.
 * The two-argument one finds each id and throws if a required view is missing or of the wrong
 * type.
 */
package com.pelsarix.android.group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class CreateGroupUsersActivity_ViewBinding implements Unbinder {
  private CreateGroupUsersActivity target;

  @UiThread
  public CreateGroupUsersActivity_ViewBinding(CreateGroupUsersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateGroupUsersActivity_ViewBinding(CreateGroupUsersActivity target, View source) {
    this.target = target;

    target.recyclerViewSelected = Utils.findRequiredViewAsType(source, R.id.recyclerViewSelected, "field 'recyclerViewSelected'", RecyclerView.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateGroupUsersActivity target = this.target;
    // Unbinding is allowed only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped first, so a later unbind call hits the check above and throws.
    this.target = null;

    target.recyclerViewSelected = null;
    target.divider = null;
    target.recyclerView = null;
    target.fab = null;
  }
}
