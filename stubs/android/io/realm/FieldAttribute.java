/*
 * Stands in for Realm's io.realm.FieldAttribute, used by the schema of a migration.
 */
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
