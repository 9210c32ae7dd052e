/*
 * Connects the seven views an AlbumActivity uses to its fields by view id and clears them all on
 * unbind. The one-argument constructor searches the activity's decor view, so setContentView must
 * have run first. A missing id makes the lookup throw instead of leaving the field null.
 */
package com.pelsarix.android.photobank;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class AlbumActivity_ViewBinding implements Unbinder {
  private AlbumActivity target;

  @UiThread
  public AlbumActivity_ViewBinding(AlbumActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AlbumActivity_ViewBinding(AlbumActivity target, View source) {
    this.target = target;

    // Typed lookups also cast the found view to the given class; viewNoPhoto and viewProgress are
    // kept as plain Views.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.viewNoPhoto = Utils.findRequiredView(source, R.id.viewNoPhoto, "field 'viewNoPhoto'");
    target.viewProgress = Utils.findRequiredView(source, R.id.viewProgress, "field 'viewProgress'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.textProgressSize = Utils.findRequiredViewAsType(source, R.id.textProgressSize, "field 'textProgressSize'", TextView.class);
    target.textProgressCount = Utils.findRequiredViewAsType(source, R.id.textProgressCount, "field 'textProgressCount'", TextView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlbumActivity target = this.target;
    // Works only once: target is nulled before the fields are cleared, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.viewNoPhoto = null;
    target.viewProgress = null;
    target.progressBar = null;
    target.textProgressSize = null;
    target.textProgressCount = null;
    target.fab = null;
  }
}
