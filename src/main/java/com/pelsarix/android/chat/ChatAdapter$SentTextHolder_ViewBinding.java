/*
 * Looks up the ten views a ChatAdapter.SentTextHolder uses, including the reply preview, stores
 * them in the holder and sets them back to null on unbind. ButterKnife.bind in the holder's
 * constructor finds this class by the holder's binary name plus _ViewBinding.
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
import com.vanniktech.emoji.EmojiTextView;

// Generated code from Butter Knife. Do not modify!
public class ChatAdapter$SentTextHolder_ViewBinding implements Unbinder {
  /**
   * The bound holder; null after unbind.
   */
  private ChatAdapter.SentTextHolder target;

  /**
   * Each lookup throws IllegalStateException if the id is missing or the view is of another class,
   * so holder creation fails on a layout that lacks one.
   */
  @UiThread
  public ChatAdapter$SentTextHolder_ViewBinding(ChatAdapter.SentTextHolder target, View source) {
    this.target = target;

    // The body must be an EmojiTextView in the layout, since the cast checks for that class.
    target.textMessageBody = Utils.findRequiredViewAsType(source, R.id.textMessageBody, "field 'textMessageBody'", EmojiTextView.class);
    target.textMessageTime = Utils.findRequiredViewAsType(source, R.id.textMessageTime, "field 'textMessageTime'", TextView.class);
    // Field messageStatus is filled from the id imageMessageStatus.
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.imageMessageStatus, "field 'messageStatus'", ImageView.class);
    target.textUsersCount = Utils.findRequiredViewAsType(source, R.id.textUsersCount, "field 'textUsersCount'", TextView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.textLikeCount = Utils.findRequiredViewAsType(source, R.id.textLikeCount, "field 'textLikeCount'", TextView.class);
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
    target.textReply = Utils.findRequiredViewAsType(source, R.id.textReply, "field 'textReply'", TextView.class);
    target.viewReply = Utils.findRequiredView(source, R.id.viewReply, "field 'viewReply'");
    target.imageReply = Utils.findRequiredViewAsType(source, R.id.imageReply, "field 'imageReply'", ImageView.class);
  }

  /**
   * Usable once: the null check rejects a repeat, then each field is cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChatAdapter.SentTextHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textMessageBody = null;
    target.textMessageTime = null;
    target.messageStatus = null;
    target.textUsersCount = null;
    target.viewLike = null;
    target.textLikeCount = null;
    target.imageLike = null;
    target.textReply = null;
    target.viewReply = null;
    target.imageReply = null;
  }
}
