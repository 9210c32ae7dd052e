/*
 * Fills the eight view fields of a ChatAdapter.ReceivedImageHolder from its row view and sets them
 * back to null on unbind. ButterKnife.bind, called in the holder's constructor, finds this class
 * by the holder's binary name followed by _ViewBinding, so the class name must keep that form.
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
public class ChatAdapter$ReceivedImageHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. It becomes null once unbind has run, and that null is how a second
   * unbind is detected.
   */
  private ChatAdapter.ReceivedImageHolder target;

  /**
   * Each lookup throws IllegalStateException naming the quoted field when source lacks the id or
   * the view has another class. A row layout missing any of these ids therefore fails as soon as
   * the holder is built. Both image and video received rows use this layout.
   */
  @UiThread
  public ChatAdapter$ReceivedImageHolder_ViewBinding(ChatAdapter.ReceivedImageHolder target,
      View source) {
    this.target = target;

    target.textUnread = Utils.findRequiredView(source, R.id.textUnread, "field 'textUnread'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.imageDownload = Utils.findRequiredViewAsType(source, R.id.imageDownload, "field 'imageDownload'", ImageView.class);
    target.textMessageTime = Utils.findRequiredViewAsType(source, R.id.textMessageTime, "field 'textMessageTime'", TextView.class);
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progressWheel, "field 'progressWheel'", ProgressWheel.class);
    target.imageButtonBack = Utils.findRequiredViewAsType(source, R.id.imageButtonBack, "field 'imageButtonBack'", ImageView.class);
    target.textMessageAuthor = Utils.findRequiredViewAsType(source, R.id.textMessageAuthor, "field 'textMessageAuthor'", TextView.class);
    target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.imageAvatar, "field 'imageAvatar'", ImageView.class);
  }

  /**
   * Can run once per binding. The holder keeps no references to its row views afterwards.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChatAdapter.ReceivedImageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated call stops at the null check above.
    this.target = null;

    target.textUnread = null;
    target.imageView = null;
    target.imageDownload = null;
    target.textMessageTime = null;
    target.progressWheel = null;
    target.imageButtonBack = null;
    target.textMessageAuthor = null;
    target.imageAvatar = null;
  }
}
