/*
 * Attaches the ten views of a photobank row to a PhotobankAdapter.ViewHolder and later releases
 * them. The constructor looks up each id in the row view and casts the text and image ones to
 * TextView or ImageView. A missing id or a wrong type makes the lookup throw, naming the field in
 * its message. unbind nulls every field and the stored target, so a second call throws
 * IllegalStateException.
 */
package com.pelsarix.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class PhotobankAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PhotobankAdapter.ViewHolder target;

  @UiThread
  public PhotobankAdapter$ViewHolder_ViewBinding(PhotobankAdapter.ViewHolder target, View source) {
    this.target = target;

    // The three containers stay plain View: the adapter only sets a click listener on viewBase and
    // visibility on the other two.
    target.viewBase = Utils.findRequiredView(source, R.id.viewBase, "field 'viewBase'");
    target.viewSecondPart = Utils.findRequiredView(source, R.id.viewSecondPart, "field 'viewSecondPart'");
    target.viewThirdPart = Utils.findRequiredView(source, R.id.viewThirdPart, "field 'viewThirdPart'");
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    target.textMembers = Utils.findRequiredViewAsType(source, R.id.textMembers, "field 'textMembers'", TextView.class);
    target.textComments = Utils.findRequiredViewAsType(source, R.id.textComments, "field 'textComments'", TextView.class);
    target.textPhotoCount = Utils.findRequiredViewAsType(source, R.id.textPhotoCount, "field 'textPhotoCount'", TextView.class);
    target.image1 = Utils.findRequiredViewAsType(source, R.id.image1, "field 'image1'", ImageView.class);
    target.image2 = Utils.findRequiredViewAsType(source, R.id.image2, "field 'image2'", ImageView.class);
    target.image3 = Utils.findRequiredViewAsType(source, R.id.image3, "field 'image3'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotobankAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above.
    this.target = null;

    target.viewBase = null;
    target.viewSecondPart = null;
    target.viewThirdPart = null;
    target.textTitle = null;
    target.textMembers = null;
    target.textComments = null;
    target.textPhotoCount = null;
    target.image1 = null;
    target.image2 = null;
    target.image3 = null;
  }
}
