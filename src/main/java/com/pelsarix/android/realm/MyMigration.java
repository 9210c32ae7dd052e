/*
 * Upgrades the local Realm database schema one version at a time, from version 1 up to version 8.
 * Each block matches a single oldVersion, applies its changes and increments oldVersion, so the
 * following blocks run in order; starting at 3, for example, the blocks for 3 through 7 all run.
 * newVersion is never read, and an oldVersion outside 1 to 7 leaves the schema as it is. Before
 * adding a primary key to an existing class, the migration deletes all rows of that class first.
 */
package com.pelsarix.android.realm;

import android.support.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {

    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // When a class is missing from the schema, its block skips that change but still
        // increments the version.
        if (oldVersion == 1) {
            // version 2
            RealmObjectSchema mediaSchema = schema.get("Media");
            if (mediaSchema != null) {
                mediaSchema.addField("link", String.class);
            }
            oldVersion++;
        }

        if (oldVersion == 2) {
            // version 3
            RealmObjectSchema recipientSchema = schema.get("Recipient");
            if (recipientSchema != null) {
                recipientSchema.addField("sheetId", String.class);
            }
            oldVersion++;
        }
        
        if (oldVersion == 3) {
            // version 4
            RealmObjectSchema incomingMessageStatusSchema = schema.get("IncomingMessageStatus");
            if (incomingMessageStatusSchema != null) {
                incomingMessageStatusSchema.addField("type", int.class);
                incomingMessageStatusSchema.addField("groupId", String.class);
            }

            RealmObjectSchema messageSchema = schema.get("Message");
            if (messageSchema != null) {
                messageSchema.addRealmListField("usersDelivered", String.class);
                messageSchema.addRealmListField("usersRead", String.class);
                messageSchema.addField("fromBotId", String.class);
            }

            RealmObjectSchema dialogSchema = schema.get("Dialog");
            if (dialogSchema != null) {
                dialogSchema.addRealmListField("admins", String.class);
                dialogSchema.addField("reviewBot", String.class);
                dialogSchema.addField("companyId", String.class);
                dialogSchema.addField("creator", String.class);
            }

            RealmObjectSchema userSchema = schema.get("User");
            if (userSchema != null) {
                // removeField drops the column together with its stored values.
                userSchema.removeField("lastRequest");
                userSchema.removeField("firebaseIdToken");
            }

            // Unlike the other steps, creating Review has no existence check.
            RealmObjectSchema reviewSchema = schema.create("Review");
            reviewSchema.addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("authorId", String.class)
                    .addField("authorName", String.class)
                    .addField("authorAvatar", String.class)
                    .addField("title", String.class)
                    .addField("body", String.class)
                    .addField("createdAt", String.class)
                    .addField("like", boolean.class)
                    .addField("likeCount", int.class)
                    .addRealmListField("media", schema.get("Media"));

            oldVersion++;
        }

        if (oldVersion == 4) {
            // version 5
            RealmObjectSchema messageSchema = schema.get("Message");
            if (messageSchema != null) {
                messageSchema.addField("unread", boolean.class);
            }
            oldVersion++;
        }

        if (oldVersion == 5) {
            // version 6
            RealmObjectSchema groupMessageStatusSchema = schema.create("GroupMessageStatus");
            groupMessageStatusSchema.addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("deliveredCount", int.class)
                    .addField("readCount", int.class)
                    .addField("likeCount", int.class)
                    .addRealmListField("usersLiked", String.class);

            // Both classes are emptied first, so adding the primary key below cannot meet
            // duplicate or missing ids left in old rows.
            realm.where("AlbumItem").findAll().deleteAllFromRealm();
            realm.where("Album").findAll().deleteAllFromRealm();

            RealmObjectSchema albumItemSchema = schema.get("AlbumItem");
            if (albumItemSchema != null) {
                // Makes the existing "id" field the primary key, adds albumId and drops preview.
                albumItemSchema.addPrimaryKey("id")
                    .addField("albumId", String.class)
                    .removeField("preview");
            }
            oldVersion++;
        }

        if (oldVersion == 6) {
            // version 7
            realm.where("Media").findAll().deleteAllFromRealm();
            RealmObjectSchema mediaSchema = schema.get("Media");
            if (mediaSchema != null) {
                mediaSchema.addPrimaryKey("fileId");
            }
            oldVersion++;
        }

        if (oldVersion == 7) {
            // version 8
            RealmObjectSchema messageSchema = schema.get("Message");
            if (messageSchema != null) {
                // The last block has no increment because no later block reads oldVersion.
                messageSchema.removeField("collectionId");
                messageSchema.addField("replyOn", String.class);
            }
        }
    }
}
