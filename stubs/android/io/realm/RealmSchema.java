/*
 * Stands in for Realm's io.realm.RealmSchema. The in-memory store takes its shape from the model classes, so schema
 * edits change nothing.
 */
package io.realm;

public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }
}
