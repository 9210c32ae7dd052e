/*
 * Reads phone rows from the Android contacts provider and normalizes each number with
 * Utils.getCorrectedNumber. The result either builds the upload list or finds the display name for
 * one number. getContacts keeps one entry per normalized number and skips the current user's own
 * login. getLocalName checks the READ_CONTACTS permission first and returns null without it, while
 * getContacts does not check it.
 */
package com.pelsarix.android.contacts;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelsarix.android.App;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.Contact;
import com.pelsarix.android.utils.Utils;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactsUtils {

    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cur = App.applicationContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                // HAS_PHONE_NUMBER is read as text and parsed, and only rows where it equals 1 are
                // kept.
                int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (hasPhoneNumber == 1) {
                    String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    long contactId = cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String key = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                    // A lookup URI is built from the contact id and lookup key and stored, so the
                    // contact can be opened again later.
                    String contactUri = ContactsContract.Contacts.getLookupUri(contactId, key).toString();

                    number = Utils.getCorrectedNumber(number);
                    // A null from normalization drops the row. Duplicates are checked on the
                    // normalized number, so when two entries share a number the first row's name
                    // wins.
                    if (number != null && !number.equals(UserConfig.currentUser.getLogin()) && !contains(contacts, number)) {
                        contacts.add(new Contact(name, number, contactUri));
                    }
                }
            }
            cur.close();
        }
        return contacts;
    }


    /**
     * Scans the whole table on each call and returns the first matching display name. phone must
     * already be normalized, because it is compared with corrected numbers.
     */
    public String getLocalName(String phone) {
        if (EasyPermissions.hasPermissions(App.applicationContext, Manifest.permission.READ_CONTACTS)) {
            Cursor cur = App.applicationContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasPhoneNumber == 1) {
                        String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        number = Utils.getCorrectedNumber(number);
                        if (number != null && number.equals(phone)) {
                            // The cursor is closed before this early return as well as after the
                            // loop.
                            cur.close();
                            return name;
                        }
                    }
                }
                cur.close();
            }
        }
        return null;
    }

    /**
     * Linear scan over the entries collected so far, comparing normalized numbers.
     */
    private boolean contains(ArrayList<Contact> contacts, String number) {
        for (Contact contact : contacts) {
            if (contact.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }
}
