/*
 * Connects the review and like panels of an OnBoardChatActivity to its viewReview and viewLike
 * fields by view id; unbind clears them again.
 */
package com.pelsarix.android.onboards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class OnBoardChatActivity_ViewBinding implements Unbinder {
  private OnBoardChatActivity target;

  @UiThread
  public OnBoardChatActivity_ViewBinding(OnBoardChatActivity target) {
    // Searches the window's decor view, so the content view must already be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OnBoardChatActivity_ViewBinding(OnBoardChatActivity target, View source) {
    this.target = target;

    target.viewReview = Utils.findRequiredView(source, R.id.viewReview, "field 'viewReview'");
    target.viewLike = Utils.findRequiredView(source, R.id.viewLike, "field 'viewLike'");
  }

  @Override
  @CallSuper
  public void unbind() {
    OnBoardChatActivity target = this.target;
    // A second unbind throws instead of silently clearing a target already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewReview = null;
    target.viewLike = null;
  }
}
