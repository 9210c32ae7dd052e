/*
 * Stand-in for Realm's io.realm.RealmList: a list field of a stored model.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public boolean isValid() {
        return true;
    }
}
