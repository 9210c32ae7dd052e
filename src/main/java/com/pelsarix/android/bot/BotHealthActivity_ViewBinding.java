/*
 * Binds each annotated view field of BotHealthActivity to its view by id and clears the fields
 * again. The one-argument constructor searches the window's decor view, the two-argument one any
 * given root, and each lookup fails if a required id is missing or the view has the wrong type.
 * unbind releases the activity and all seventeen fields, and can run only once.
 */
package com.pelsarix.android.bot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class BotHealthActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null afterwards marks the binding as cleared.
   */
  private BotHealthActivity target;

  @UiThread
  public BotHealthActivity_ViewBinding(BotHealthActivity target) {
    // Searches the whole window, so it must run after setContentView or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BotHealthActivity_ViewBinding(BotHealthActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is of another type; the description
    // string names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
    target.textStatus = Utils.findRequiredViewAsType(source, R.id.tbStatus, "field 'textStatus'", TextView.class);
    // Typed as plain View, like viewLike and viewAuthor, so no cast check is made for it.
    target.viewReview = Utils.findRequiredView(source, R.id.viewReview, "field 'viewReview'");
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.textName, "field 'textName'", TextView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textBody = Utils.findRequiredViewAsType(source, R.id.textBody, "field 'textBody'", TextView.class);
    target.textCreatedTime = Utils.findRequiredViewAsType(source, R.id.textCreatedTime, "field 'textCreatedTime'", TextView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendButton, "field 'sendButton'", ImageView.class);
    target.textMore = Utils.findRequiredViewAsType(source, R.id.textMore, "field 'textMore'", TextView.class);
    target.recyclerViewMedia = Utils.findRequiredViewAsType(source, R.id.recyclerViewMedia, "field 'recyclerViewMedia'", RecyclerView.class);
    target.viewAuthor = Utils.findRequiredView(source, R.id.viewAuthor, "field 'viewAuthor'");
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BotHealthActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to its views.
    target.toolbar = null;
    target.recyclerView = null;
    target.editText = null;
    target.textStatus = null;
    target.viewReview = null;
    target.imageAvatar = null;
    target.textName = null;
    target.textTitle = null;
    target.textBody = null;
    target.textCreatedTime = null;
    target.viewLike = null;
    target.imageLike = null;
    target.sendButton = null;
    target.textMore = null;
    target.recyclerViewMedia = null;
    target.viewAuthor = null;
    target.btnShare = null;
  }
}
