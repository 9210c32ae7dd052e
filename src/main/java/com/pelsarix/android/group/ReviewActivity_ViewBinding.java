/*
 * Connects ReviewActivity's view fields to views in a layout and clears them again. The
 * one-argument constructor searches the activity window's decor view. The two-argument constructor
 * searches any given root and assigns each field by resource id. unbind sets the target and every
 * field to null, and a second call throws IllegalStateException.
 */
package com.pelsarix.android.group;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class ReviewActivity_ViewBinding implements Unbinder {
  private ReviewActivity target;

  @UiThread
  public ReviewActivity_ViewBinding(ReviewActivity target) {
    // The decor view is the window's top view, so the search covers everything placed there by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReviewActivity_ViewBinding(ReviewActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is not found, naming the quoted field in the message. The
    // AsType calls also cast to the given class, while viewAuthor and viewLike stay plain View.
    target.viewAuthor = Utils.findRequiredView(source, R.id.viewAuthor, "field 'viewAuthor'");
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.textName, "field 'textName'", TextView.class);
    target.textCreatedTime = Utils.findRequiredViewAsType(source, R.id.textCreatedTime, "field 'textCreatedTime'", TextView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textBody = Utils.findRequiredViewAsType(source, R.id.textBody, "field 'textBody'", TextView.class);
    target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.recyclerViewMedia, "field 'recyclerViewMedia'", RecyclerView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewActivity target = this.target;
    // The target reference is cleared before the fields, so a repeated unbind finds null here and
    // fails early.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewAuthor = null;
    target.imageAvatar = null;
    target.textName = null;
    target.textCreatedTime = null;
    target.textTitle = null;
    target.textBody = null;
    target.recyclerViewMedia = null;
    target.viewLike = null;
    target.imageLike = null;
    target.btnShare = null;
  }
}
