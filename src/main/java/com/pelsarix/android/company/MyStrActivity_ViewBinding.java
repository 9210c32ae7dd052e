package com.pelsarix.android.company;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

// Generated code from Butter Knife. Do not modify!
/**
 * Binds the @BindView fields of MyStrActivity; a missing id or a view of another type throws.
 */
public class MyStrActivity_ViewBinding implements Unbinder {
  private MyStrActivity target;

  @UiThread
  public MyStrActivity_ViewBinding(MyStrActivity target) {
    // An activity's views are looked up under its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyStrActivity_ViewBinding(MyStrActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.recyclerViewMentors = Utils.findRequiredViewAsType(source, R.id.recyclerViewMentors, "field 'recyclerViewMentors'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyStrActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.recyclerViewMentors = null;
  }
}
