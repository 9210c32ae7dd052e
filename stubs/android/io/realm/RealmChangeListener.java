/*
 * Stands in for Realm's io.realm.RealmChangeListener: told of a change to results or to an object.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
