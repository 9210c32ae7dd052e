/*
 * Stores the ten views of a ChatAdapter.SentImageHolder, among them the upload button and progress
 * wheel, in the holder's fields and sets them back to null on unbind. ButterKnife.bind in the
 * holder's constructor finds this class by the holder's binary name plus _ViewBinding.
 */
package com.pelsarix.android.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;
import com.pnikosis.materialishprogress.ProgressWheel;

// Generated code from Butter Knife. Do not modify!
public class ChatAdapter$SentImageHolder_ViewBinding implements Unbinder {
  /**
   * The bound holder; null after unbind.
   */
  private ChatAdapter.SentImageHolder target;

  /**
   * Lookups throw IllegalStateException on a missing id or a view of the wrong class. Sent image
   * and sent video rows both inflate the image-sent layout, so that layout must carry all these
   * ids.
   */
  @UiThread
  public ChatAdapter$SentImageHolder_ViewBinding(ChatAdapter.SentImageHolder target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.imageUpload = Utils.findRequiredViewAsType(source, R.id.imageUpload, "field 'imageUpload'", ImageView.class);
    target.textMessageTime = Utils.findRequiredViewAsType(source, R.id.textMessageTime, "field 'textMessageTime'", TextView.class);
    // The cast checks for ProgressWheel, so the layout must declare that widget class at this id.
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progressWheel, "field 'progressWheel'", ProgressWheel.class);
    target.imageButtonBack = Utils.findRequiredViewAsType(source, R.id.imageButtonBack, "field 'imageButtonBack'", ImageView.class);
    // Field messageStatus comes from the id imageMessageStatus.
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.imageMessageStatus, "field 'messageStatus'", ImageView.class);
    target.textUsersCount = Utils.findRequiredViewAsType(source, R.id.textUsersCount, "field 'textUsersCount'", TextView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.textLikeCount = Utils.findRequiredViewAsType(source, R.id.textLikeCount, "field 'textLikeCount'", TextView.class);
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
  }

  /**
   * Refuses a second call through the null check, then clears every field the constructor set.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChatAdapter.SentImageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.imageUpload = null;
    target.textMessageTime = null;
    target.progressWheel = null;
    target.imageButtonBack = null;
    target.messageStatus = null;
    target.textUsersCount = null;
    target.viewLike = null;
    target.textLikeCount = null;
    target.imageLike = null;
  }
}
