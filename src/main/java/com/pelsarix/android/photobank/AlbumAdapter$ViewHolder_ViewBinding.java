/*
 * Connects a grid cell's photo view and selection-mark view to an AlbumAdapter.ViewHolder by view
 * id, searching the given item view, and clears both on unbind.
 */
package com.pelsarix.android.photobank;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class AlbumAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AlbumAdapter.ViewHolder target;

  /**
   * Only the two-argument form exists here, because the view holder supplies its own item view as
   * the source.
   */
  @UiThread
  public AlbumAdapter$ViewHolder_ViewBinding(AlbumAdapter.ViewHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.imageSelected = Utils.findRequiredViewAsType(source, R.id.imageSelected, "field 'imageSelected'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlbumAdapter.ViewHolder target = this.target;
    // A second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.imageSelected = null;
  }
}
