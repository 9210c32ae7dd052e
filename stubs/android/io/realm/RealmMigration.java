/*
 * Stands in for Realm's io.realm.RealmMigration. Never run: the in-memory store is always new.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
