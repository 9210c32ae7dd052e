/*
 * Wires the photobank fragment's three bound fields to views found by id in the inflated layout,
 * and clears them again on unbind. The required-view lookups in the constructor throw if an id is
 * missing or has the wrong type, and unbind may run only once, a second call throwing
 * IllegalStateException.
 */
package com.pelsarix.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsarix.android.R;

public class PhotobankFragment_ViewBinding implements Unbinder {
    private PhotobankFragment target;

    @UiThread
    public PhotobankFragment_ViewBinding(PhotobankFragment target, View source) {
        this.target = target;

        target.btnTurnOn = Utils.findRequiredViewAsType(source, R.id.btnTurnOn, "field 'btnTurnOn'", Button.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.viewNoAlbum = Utils.findRequiredView(source, R.id.viewNoAlbum, "field 'viewNoAlbum'");
    }

    @Override
    @CallSuper
    public void unbind() {
        PhotobankFragment target = this.target;
        // Clearing target before the fields marks this binding as spent.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnTurnOn = null;
        target.recyclerView = null;
        target.viewNoAlbum = null;
    }
}
