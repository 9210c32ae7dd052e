/*
 * Stands in for Realm's io.realm.DynamicRealm, handed to a migration (which never runs here). Its queries find nothing.
 */
package io.realm;

public class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }

    public RealmQuery<RealmObject> where(String className) {
        return new RealmQuery<>(RealmObject.class);
    }
}
