/*
 * Stands in for Realm's io.realm.RealmResults (Realm's Android library can't run here): a live List over a query.
 * It re-runs the query whenever the store has changed since it last looked; iteration runs over the rows as they
 * were when it started, so a loop may change the queried fields.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private long seen = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        rows();
    }

    private synchronized List<E> rows() {
        long now = Realm.VERSION.get();
        if (now != seen) {
            rows = query.find();
            seen = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        // a refresh replaces the list rather than changing it, so this list is a snapshot
        return Collections.unmodifiableList(rows()).iterator();
    }

    public E first() {
        return rows().get(0);
    }

    /** Deletes every row of the results; false when there was none. */
    public boolean deleteAllFromRealm() {
        List<E> all = rows();
        if (all.isEmpty()) return false;
        for (E row : all) Realm.delete((RealmObject) row);
        return true;
    }

    /** Called on this thread's Looper after a commit that changed the rows or their field values. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.addListener(this, listener);
    }

    public void removeAllChangeListeners() {
        Realm.removeListener(this, null);
    }
}
