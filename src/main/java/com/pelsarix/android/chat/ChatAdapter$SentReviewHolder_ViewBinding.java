/*
 * Binds the nine views of a ChatAdapter.SentReviewHolder from its row into the holder's fields and
 * sets them back to null on unbind. ButterKnife.bind in the holder's constructor finds this class
 * by the holder's binary name plus _ViewBinding.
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

// Generated code from Butter Knife. Do not modify!
public class ChatAdapter$SentReviewHolder_ViewBinding implements Unbinder {
  /**
   * Null once unbound; unbind checks it to reject a repeated call.
   */
  private ChatAdapter.SentReviewHolder target;

  /**
   * Any id absent from the sent review layout, or bound to a view of another class, throws
   * IllegalStateException with the quoted field name. The holder is then never built.
   */
  @UiThread
  public ChatAdapter$SentReviewHolder_ViewBinding(ChatAdapter.SentReviewHolder target,
      View source) {
    this.target = target;

    target.textMessageTitle = Utils.findRequiredViewAsType(source, R.id.textMessageTitle, "field 'textMessageTitle'", TextView.class);
    target.imageAttached = Utils.findRequiredViewAsType(source, R.id.imageAttached, "field 'imageAttached'", ImageView.class);
    target.textMessageBody = Utils.findRequiredViewAsType(source, R.id.textMessageBody, "field 'textMessageBody'", TextView.class);
    target.textMessageTime = Utils.findRequiredViewAsType(source, R.id.textMessageTime, "field 'textMessageTime'", TextView.class);
    // The id imageMessageStatus goes to the field messageStatus.
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.imageMessageStatus, "field 'messageStatus'", ImageView.class);
    target.textUsersCount = Utils.findRequiredViewAsType(source, R.id.textUsersCount, "field 'textUsersCount'", TextView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.textLikeCount = Utils.findRequiredViewAsType(source, R.id.textLikeCount, "field 'textLikeCount'", TextView.class);
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
  }

  /**
   * Clears target before the fields, so a second call fails at the null check.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChatAdapter.SentReviewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textMessageTitle = null;
    target.imageAttached = null;
    target.textMessageBody = null;
    target.textMessageTime = null;
    target.messageStatus = null;
    target.textUsersCount = null;
    target.viewLike = null;
    target.textLikeCount = null;
    target.imageLike = null;
  }
}
