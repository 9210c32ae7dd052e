/*
 * Looks up the fifteen views a ChatAdapter.ReceivedTextHolder uses, including the reply preview
 * and the bubble and time containers, and stores them in the holder; unbind sets them back to
 * null. ButterKnife.bind in the holder's constructor reaches this class through the holder's
 * binary name plus _ViewBinding. The holder's constructor reads viewBubble and viewTime right
 * after binding, so both must be filled here before it returns.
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
public class ChatAdapter$ReceivedTextHolder_ViewBinding implements Unbinder {
  /**
   * The holder receiving the views; unbind sets it to null.
   */
  private ChatAdapter.ReceivedTextHolder target;

  /**
   * A missing id, or a view of the wrong class, makes the lookup throw IllegalStateException with
   * the quoted field name, and holder creation fails.
   */
  @UiThread
  public ChatAdapter$ReceivedTextHolder_ViewBinding(ChatAdapter.ReceivedTextHolder target,
      View source) {
    this.target = target;

    target.textUnread = Utils.findRequiredView(source, R.id.textUnread, "field 'textUnread'");
    // The body is cast to EmojiTextView, so the layout must use that class at this id, not a plain
    // TextView.
    target.textMessageBody = Utils.findRequiredViewAsType(source, R.id.textMessageBody, "field 'textMessageBody'", EmojiTextView.class);
    target.textMessageTime = Utils.findRequiredViewAsType(source, R.id.textMessageTime, "field 'textMessageTime'", TextView.class);
    target.textMessageAuthor = Utils.findRequiredViewAsType(source, R.id.textMessageAuthor, "field 'textMessageAuthor'", TextView.class);
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
    target.textUsersCount = Utils.findRequiredViewAsType(source, R.id.textUsersCount, "field 'textUsersCount'", TextView.class);
    // The id imageMessageStatus feeds the field named messageStatus.
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.imageMessageStatus, "field 'messageStatus'", ImageView.class);
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
    target.textLikeCount = Utils.findRequiredViewAsType(source, R.id.textLikeCount, "field 'textLikeCount'", TextView.class);
    target.imageLike = Utils.findRequiredViewAsType(source, R.id.imageLike, "field 'imageLike'", ImageView.class);
    target.textReply = Utils.findRequiredViewAsType(source, R.id.textReply, "field 'textReply'", TextView.class);
    target.viewReply = Utils.findRequiredView(source, R.id.viewReply, "field 'viewReply'");
    target.imageReply = Utils.findRequiredViewAsType(source, R.id.imageReply, "field 'imageReply'", ImageView.class);
    target.viewBubble = Utils.findRequiredView(source, R.id.viewBubble, "field 'viewBubble'");
    target.viewTime = Utils.findRequiredView(source, R.id.viewTime, "field 'viewTime'");
  }

  /**
   * Usable once: the null check refuses a repeat. Each field is then cleared so the holder stops
   * referencing the row's views.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChatAdapter.ReceivedTextHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textUnread = null;
    target.textMessageBody = null;
    target.textMessageTime = null;
    target.textMessageAuthor = null;
    target.imageAvatar = null;
    target.textUsersCount = null;
    target.messageStatus = null;
    target.viewLike = null;
    target.textLikeCount = null;
    target.imageLike = null;
    target.textReply = null;
    target.viewReply = null;
    target.imageReply = null;
    target.viewBubble = null;
    target.viewTime = null;
  }
}
