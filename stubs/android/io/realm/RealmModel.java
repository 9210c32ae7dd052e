/*
 * Stand-in for Realm's io.realm.RealmModel (Realm's Android library can't run here): the marker of a stored model.
 */
package io.realm;

public interface RealmModel {
}
