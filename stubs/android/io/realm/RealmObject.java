/*
 * Stand-in for Realm's io.realm.RealmObject (Realm's Android library can't run here): the base of every stored model.
 * The instance kept in the in-memory store is the "managed" one.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {

    // Transient, so that Gson and the store's field copy leave them alone.
    transient boolean managed;
    transient Object rowKey;

    public final void deleteFromRealm() {
        if (!managed) throw new IllegalStateException("Object is not managed by Realm or was already deleted");
        Realm.delete(this);
    }

    /** Called on this thread's Looper after a commit that changed or deleted this object. */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.addListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        Realm.removeListener(this, listener);
    }
}
