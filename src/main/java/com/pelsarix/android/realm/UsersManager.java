/*
 * Keeps a local Realm cache of User rows and fills it from the server API. Readers query the cache
 * directly. Users that are missing are fetched in one of three ways: asynchronously through
 * updateUser, synchronously through getUserInfo, or on a worker thread through getGroupUsers.
 * Before a fetched user is stored, its display name (nameLocal) is looked up in the device
 * contacts by login; users with no match get userStatus 1 and their server name. The "known users"
 * queries return only rows with userStatus 0. A single shared instance is created lazily with
 * double-checked locking.
 */
package com.pelsarix.android.realm;

import android.support.annotation.NonNull;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.contacts.ContactsUtils;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsersManager {
    private final String TAG = "UsersManager";
    /**
     * Must stay volatile for double-checked locking, so that no thread sees a partly constructed
     * instance through the unlocked first read.
     */
    private static volatile UsersManager instance;

    public static UsersManager getInstance() {
        // Reads the volatile field once on the fast path; the second read inside the lock catches
        // a race in which another thread created the instance first.
        UsersManager localInstance = instance;
        if (localInstance == null) {
            synchronized (UsersManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new UsersManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns rows with userStatus 0, sorted by nameLocal ascending, using a Realm instance it
     * opens itself.
     */
    public RealmResults<User> getKnownUsers() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<User> userList = realm.where(User.class)
                .equalTo("userStatus", 0)
                .sort("nameLocal", Sort.ASCENDING)
                .findAll();
        realm.close();
        return userList;
    }

    /**
     * Runs the same query as the no-argument overload, but on the caller's Realm, so the caller
     * controls that instance's lifetime and thread.
     */
    public RealmResults<User> getKnownUsers(Realm realm) {
        return realm.where(User.class)
                .equalTo("userStatus", 0)
                .sort("nameLocal", Sort.ASCENDING)
                .findAll();
    }

    public int getKnownUsersCount() {
        Realm realm = Realm.getDefaultInstance();
        int count = realm.where(User.class)
                .equalTo("userStatus", 0)
                .findAll().size();
        realm.close();
        return count;
    }

    /**
     * Combines the userStatus 0 filter with membership in the given ids; ids with no stored row
     * simply produce no result.
     */
    public RealmResults<User> getKnownUsersByIds(String[] usersId) {
        return Realm.getDefaultInstance().where(User.class)
                .equalTo("userStatus", 0)
                .in("id", usersId)
                .sort("nameLocal", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Has no status filter, so it also returns userStatus 1 rows such as review authors and users
     * with no contact match.
     */
    public List<User> getUsersByIds(String[] usersId) {
        Realm realm = Realm.getDefaultInstance();
        List<User> userList = realm.where(User.class)
                .in("id", usersId)
                .sort("nameLocal", Sort.ASCENDING)
                .findAll();
        realm.close();
        return userList;
    }

    /**
     * Drops every user whose mentorId is the current user's id, and also the current user's own
     * mentor. UserConfig.currentUser must be non-null.
     */
    public RealmResults<User> getUsersToInviteStr() {
        return Realm.getDefaultInstance().where(User.class)
                .notEqualTo("mentorId", UserConfig.currentUser.getId())
                .notEqualTo("id", UserConfig.currentUser.getMentorId())
                .equalTo("userStatus", 0)
                .sort("nameLocal")
                .findAll();
    }

    /**
     * Uses the same filter as getUsersToInviteStr but keeps the current user's own mentor in the
     * list.
     */
    public RealmResults<User> getUsersToSetMentor() {
        return Realm.getDefaultInstance().where(User.class)
                .notEqualTo("mentorId", UserConfig.currentUser.getId())
                .equalTo("userStatus", 0)
                .sort("nameLocal")
                .findAll();
    }

    public void saveReviewAuthor(Review item) {
        Realm realm = Realm.getDefaultInstance();
        User user;
        user = realm.where(User.class)
                .equalTo("id", item.getAuthorId())
                .findFirst();
        // Inserts only when no row has the author's id, so an existing user is never overwritten
        // here. Status 1 keeps the author out of the userStatus 0 lists.
        if (user == null) {
            user = new User();
            user.setId(item.getAuthorId());
            user.setName(item.getAuthorName());
            user.setNameLocal(item.getAuthorName());
            user.setAvatar(item.getAuthorAvatar());
            user.setUserStatus(1);
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(user);
            realm.commitTransaction();
        }
        realm.close();
    }

    public User getUserById(String userId) {
        Realm realm = Realm.getDefaultInstance();
        User user;
        user = realm.where(User.class)
                .equalTo("id", userId)
                .findFirst();
        // On a cache miss, returns null now and starts an async fetch; a later call finds the row
        // once saveUser has committed it.
        if (user == null) {
            updateUser(userId);
        }
        realm.close();
        return user;
    }

    public void updateMentorInfo(User user) {
        Realm realm = Realm.getDefaultInstance();
        User storedUser = realm.where(User.class)
                .equalTo("id", user.getId())
                .findFirst();
        // For a stored user, only rank and company are replaced, and the company always comes from
        // the current user rather than from the argument.
        if (storedUser != null) {
            realm.beginTransaction();
            // The rank is copied into the Realm first, because a managed object may only link to
            // managed objects.
            storedUser.setRank(realm.copyToRealmOrUpdate(user.getRank()));
            storedUser.setCompany(realm.copyToRealmOrUpdate(UserConfig.currentUser.getCompany()));
            realm.commitTransaction();
        } else {
            // A user not yet stored is saved whole, with its company replaced by the current
            // user's.
            user.setCompany(UserConfig.currentUser.getCompany());
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(user);
            realm.commitTransaction();
        }
        realm.close();
    }

    public void getGroupUsers(RealmList<String> members) {
        getGroupUsers(members, null);
    }

    public void getGroupUsers(RealmList<String> members, MyCallback myCallback) {
        // For an invalid list (for example, deleted or from a closed Realm), returns at once and
        // never calls myCallback.
        if (!members.isValid()) {
            return;
        }
        MyLog.e(TAG, "members: " + members.size());
        // Copies the ids into a plain list because a managed RealmList is confined to its thread
        // and cannot be read inside the new thread.
        final List<String> userIds = new ArrayList<>(members);
        MyLog.e(TAG, "users: " + userIds.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                List<User> newUsers = new ArrayList<>();
                for (String userId : userIds) {
                    // Skips the current user, who is never fetched or stored here.
                    if (userId.equals(UserConfig.getUserId())) continue;
                    User storedUser = realm.where(User.class)
                            .equalTo("id", userId)
                            .findFirst();
                    if (storedUser == null) {
                        MyLog.e(TAG, "new user = " + userId);
                        Call<User> request;
                        request = App.getApi().getUserById(userId);
                        try {
                            // Runs synchronously, which is allowed here because this code is on
                            // the worker thread; ids are fetched one after another.
                            Response<User> response = request.execute();
                            if (response.isSuccessful()) {
                                // Only status 200 adds a user; other success codes, and failures
                                // caught below, leave that id out while the loop goes on.
                                if (response.code() == 200) {
                                    User newUser = response.body();
                                    newUsers.add(newUser);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            MyLog.e(TAG, "getUserById onFailure = " + e.getMessage());
                        }
                    } else {
                        MyLog.e(TAG, "user = " + storedUser.getNameLocal());
                    }
                }
                // Saves every fetched user in one transaction; if nothing was fetched, the
                // transaction is empty.
                saveUsers(newUsers);
                if (myCallback != null) {
                    // myCallback runs on the UI thread, and only after saveUsers has committed.
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            myCallback.onFinish();
                        }
                    });
                }
                realm.close();
            }
        }).start();
    }

    public void updateUser(String userId) {
        Call<User> request;
        request = App.getApi().getUserById(userId);
        request.enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                MyLog.e(TAG, "getUserById code = " + response.code());
                // A null body is passed on as-is, and saveUser ignores it.
                if (response.code() == 200) {
                    User user = response.body();
                    saveUser(user);
                }
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                MyLog.e(TAG, "getUserById onFailure = " + t.getMessage());
            }
        });
    }

    /**
     * Null entries are skipped. A login that matches a contact sets nameLocal, otherwise the row
     * gets userStatus 1 and nameLocal set to name. Rows with the same id are overwritten.
     */
    private void saveUsers(List<User> users) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (User item : users) {
            if (item != null) {
                // Uses a separate contacts lookup for each user; a null result means the login
                // matched no contact.
                String nameLocal = new ContactsUtils().getLocalName(item.getLogin());
                if (nameLocal == null) {
                    item.setUserStatus(1);
                    item.setNameLocal(item.getName());
                } else {
                    item.setNameLocal(nameLocal);
                }
                realm.copyToRealmOrUpdate(item);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    private void saveUser(User user) {
        // A null user (for example, an empty response body) is ignored without opening a Realm.
        if (user != null) {
            MyLog.e(TAG, "getUserById code = " + user.toString());
            Realm realm = Realm.getDefaultInstance();
            User storedUser = realm.where(User.class)
                    .equalTo("id", user.getId())
                    .findFirst();
            // This must run before the update below, while the managed storedUser still holds the
            // old avatar value to compare.
            deleteAvatarIfNeeded(user, storedUser);
            realm.beginTransaction();
            // An existing row keeps its nameLocal and userStatus; only avatar and name are
            // overwritten.
            if (storedUser != null) {
                storedUser.setAvatar(user.getAvatar());
                storedUser.setName(user.getName());
                realm.copyToRealmOrUpdate(storedUser);
            } else {
                // A new row gets the same contact-based naming as in saveUsers.
                String nameLocal = new ContactsUtils().getLocalName(user.getLogin());
                if (nameLocal == null) {
                    user.setUserStatus(1);
                    user.setNameLocal(user.getName());
                } else {
                    user.setNameLocal(nameLocal);
                }
                realm.copyToRealmOrUpdate(user);
            }
            realm.commitTransaction();
            realm.close();
        }
    }

    /**
     * Deletes the cached avatar file when the avatar changed. Traces: stored "a" and new null
     * deletes; stored null and new "b" deletes; stored "a" and new "b" deletes; stored "a" and new
     * "a" keeps it. With no stored row, nothing is deleted.
     */
    private void deleteAvatarIfNeeded(User user, User storedUser) {
        if (storedUser == null) {
            return;
        }
        if (user.getAvatar() == null) {
            if (storedUser.getAvatar() != null) {
                ImageUtils.getInstance().deleteOldAvatar(user.getId());
            }
        } else if (!user.getAvatar().equals(storedUser.getAvatar())) {
            MyLog.e(TAG, "new avatar user: " + user.getAvatar());
            ImageUtils.getInstance().deleteOldAvatar(user.getId());
        }
    }

    /**
     * Fetches synchronously on a cache miss, so it must not be called on the main thread. As in
     * saveUsers, an unmatched user gets nameLocal set to name. Returns null on any failure or
     * empty body.
     */
    public User getUserInfo(String userId) {
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class)
                .equalTo("id", userId)
                .findFirst();
        // A cached row is returned as the managed Realm object, with no network call.
        if (user != null) return user;
        try {
            Call<User> request = App.getApi().getUserById(userId);
            Response<User> response = request.execute();
            MyLog.e(TAG, "getUserInfo code = " + response.code());
            // The body is read before the status check; Retrofit leaves it null for non-2xx
            // responses, and the check below then rejects it.
            user = response.body();
            if (response.isSuccessful() && (response.code() == 200) && (user != null)) {
                MyLog.e(TAG, "getUserInfo user = " + user.toString());
                String nameLocal = new ContactsUtils().getLocalName(user.getLogin());
                if (nameLocal != null) {
                    user.setNameLocal(nameLocal);
                } else {
                    user.setUserStatus(1);
                    user.setNameLocal(user.getName());
                }
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(user);
                realm.commitTransaction();
                realm.close();
                return user;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        realm.close();
        return null;
    }

    /**
     * getGroupUsers calls onFinish on the UI thread after the fetched users are saved.
     */
    public interface MyCallback {
        void onFinish();
    }
}
