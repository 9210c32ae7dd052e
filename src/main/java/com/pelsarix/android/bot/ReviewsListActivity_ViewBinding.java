/*
 * Connects ReviewsListActivity's view fields to the views in its layout and later disconnects
 * them. The one-argument constructor uses the window's decor view as the root for every lookup.
 * Each field is set from the view with the matching id, and a lookup fails with an exception
 * naming the field when the view is missing or, for typed lookups, of the wrong class. unbind
 * drops the activity reference and sets every bound field to null. A second call to unbind throws.
 */
package com.pelsarix.android.bot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class ReviewsListActivity_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  private ReviewsListActivity target;

  @UiThread
  public ReviewsListActivity_ViewBinding(ReviewsListActivity target) {
    // The decor view is the window's top-level view, so every view in the content layout can be
    // found under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReviewsListActivity_ViewBinding(ReviewsListActivity target, View source) {
    this.target = target;

    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.textNoReviews = Utils.findRequiredViewAsType(source, R.id.textNoReviews, "field 'textNoReviews'", TextView.class);
    // viewReview, viewLike and viewAuthor are declared as plain View, so their lookups do no cast.
    target.viewReview = Utils.findRequiredView(source, R.id.viewReview, "field 'viewReview'");
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.textName, "field 'textName'", TextView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textBody = Utils.findRequiredViewAsType(source, R.id.textBody, "field 'textBody'", TextView.class);
    target.textCreatedTime = Utils.findRequiredViewAsType(source, R.id.textCreatedTime, "field 'textCreatedTime'", TextView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
    target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.recyclerViewMedia, "field 'recyclerViewMedia'", RecyclerView.class);
    target.viewAuthor = Utils.findRequiredView(source, R.id.viewAuthor, "field 'viewAuthor'");
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", Button.class);
    target.imageDelete = Utils.findRequiredViewAsType(source, R.id.imageDelete, "field 'imageDelete'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReviewsListActivity target = this.target;
    // Clearing the bindings twice is treated as an error rather than being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views, which then fail with
    // NullPointerException if used afterwards.
    target.editText = null;
    target.recyclerView = null;
    target.textNoReviews = null;
    target.viewReview = null;
    target.imageAvatar = null;
    target.progressBar = null;
    target.textName = null;
    target.textTitle = null;
    target.textBody = null;
    target.textCreatedTime = null;
    target.viewLike = null;
    target.imageLike = null;
    target.recyclerViewMedia = null;
    target.viewAuthor = null;
    target.btnShare = null;
    target.imageDelete = null;
  }
}
