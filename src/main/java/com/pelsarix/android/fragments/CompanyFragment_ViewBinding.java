/*
 * Binds the fragment's annotated view fields by looking each ID up in the inflated layout, and
 * nulls them all again on unbind. The constructor must run before the fragment touches these
 * fields, and unbind may run only once per binding.
 */
package com.pelsarix.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class CompanyFragment_ViewBinding implements Unbinder {
  private CompanyFragment target;

  @UiThread
  public CompanyFragment_ViewBinding(CompanyFragment target, View source) {
    this.target = target;

    // findRequiredView throws when the ID is missing from the layout, using the quoted field name
    // in its message; findRequiredViewAsType also checks the view's class.
    target.viewNoCompany = Utils.findRequiredView(source, R.id.viewNoCompany, "field 'viewNoCompany'");
    target.viewCompany = Utils.findRequiredView(source, R.id.viewCompany, "field 'viewCompany'");
    target.viewSheet = Utils.findRequiredView(source, R.id.viewSheet, "field 'viewSheet'");
    target.viewSheetNew = Utils.findRequiredView(source, R.id.viewSheetNew, "field 'viewSheetNew'");
    target.btnAddCompany = Utils.findRequiredViewAsType(source, R.id.btnAdd, "field 'btnAddCompany'", Button.class);
    target.viewMyStr = Utils.findRequiredView(source, R.id.viewMyStr, "field 'viewMyStr'");
    target.viewSetMentor = Utils.findRequiredView(source, R.id.viewSetMentor, "field 'viewSetMentor'");
    target.btnSetMentor = Utils.findRequiredViewAsType(source, R.id.btnSetMentor, "field 'btnSetMentor'", Button.class);
    target.viewRequests = Utils.findRequiredView(source, R.id.viewRequests, "field 'viewRequests'");
    target.textRequestsCount = Utils.findRequiredViewAsType(source, R.id.textRequestsCount, "field 'textRequestsCount'", TextView.class);
    target.textStrCount = Utils.findRequiredViewAsType(source, R.id.textStrCount, "field 'textStrCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CompanyFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding is cleared at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewNoCompany = null;
    target.viewCompany = null;
    target.viewSheet = null;
    target.viewSheetNew = null;
    target.btnAddCompany = null;
    target.viewMyStr = null;
    target.viewSetMentor = null;
    target.btnSetMentor = null;
    target.viewRequests = null;
    target.textRequestsCount = null;
    target.textStrCount = null;
  }
}
