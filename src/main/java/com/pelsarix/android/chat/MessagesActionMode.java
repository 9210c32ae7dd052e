/*
 * Callback for the contextual action bar shown while messages are selected. It inflates the
 * message action menu, keeps the copy and forward items for the host to reach through getters, and
 * routes delete, forward and copy taps to listeners set after construction. Only the destroy
 * listener comes through the constructor, and ending the mode calls it.
 */
package com.pelsarix.android.chat;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.pelsarix.android.R;

public class MessagesActionMode implements ActionMode.Callback {

    private OnForwardListener onForwardListener;
    private OnDestroyListener onDestroyListener;
    private OnDeleteListener onDeleteListener;
    private OnCopyListener onCopyListener;
    /**
     * Both menu item fields are filled in by onCreateActionMode and are null until the mode has
     * started.
     */
    private MenuItem itemCopy;
    private MenuItem itemForward;

    public MessagesActionMode(OnDestroyListener onDestroyListener) {
        this.onDestroyListener = onDestroyListener;
    }

    public void setOnForwardListener(OnForwardListener onForwardListener) {
        this.onForwardListener = onForwardListener;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public void setOnCopyListener(OnCopyListener onCopyListener) {
        this.onCopyListener = onCopyListener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_messages_action, menu);
        itemCopy = menu.findItem(R.id.action_copy);
        itemForward = menu.findItem(R.id.action_forward);
        return true;
    }

    public MenuItem getItemCopy() {
        return itemCopy;
    }

    public MenuItem getItemForward() {
        return itemForward;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Each action needs its listener set before it is tapped. The mode is not finished
            // here, so it stays open unless a listener ends it.
            case R.id.action_delete: onDeleteListener.onDelete(); break;
            case R.id.action_forward: onForwardListener.onForward(); break;
            case R.id.action_copy: onCopyListener.onCopy(); break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, whether by back, the close button or finish().
        onDestroyListener.onDestroy();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public interface OnForwardListener {
        void onForward();
    }

    public interface OnDestroyListener {
        void onDestroy();
    }

    public interface OnDeleteListener {
        void onDelete();
    }

    public interface OnCopyListener {
        void onCopy();
    }

}
