/*
 * Uploads the phone's contacts to the server in the background and stores the users the server
 * matches. It then fetches the current user's membership and, when one exists, that company's
 * children, reporting to an optional TaskCallback. doInBackground splits the contact list into up
 * to three batches of 1000 and stops at the first batch whose upload does not return the success
 * marker. uploadContacts sets the contacts field to its batch so saveUsers can copy local names
 * and URIs onto matched users. onPostExecute starts the asynchronous getMembership then
 * getChildren chain only on success, and each path ends with one onTaskSuccess or onTaskFail call
 * when a callback is set.
 */
package com.pelsarix.android.contacts;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.bot.BotsManager;
import com.pelsarix.android.enums.UserStatus;
import com.pelsarix.android.model.Contact;
import com.pelsarix.android.model.Membership;
import com.pelsarix.android.model.MembershipList;
import com.pelsarix.android.model.UserList;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsTask extends AsyncTask<Void, Void, String> {

    /**
     * Holds the full device list once doInBackground starts, then each batch in turn; saveUsers
     * reads it to match returned users against the batch just uploaded.
     */
    private List<Contact> contacts;

    private final String TAG = "ContactsTask";
    /**
     * Marker returned by uploadContacts and doInBackground on success; any other returned string
     * is a user-facing error message that goes to onTaskFail.
     */
    private final String SUCCESS = "success";

    private ContactsUtils contactsUtils;

    /**
     * Null when the no-argument constructor is used; every use is guarded, so the task then runs
     * without reporting anything.
     */
    private TaskCallback callback;

    public ContactsTask() {
        contactsUtils = new ContactsUtils();
    }

    public ContactsTask(TaskCallback callback) {
        this.callback = callback;
        contactsUtils = new ContactsUtils();
    }

    @Override
    protected String doInBackground(Void... params) {

        contacts = contactsUtils.getContacts();

        MyLog.e(TAG, "all contacts.size() = " + contacts.size());

        // Contacts are uploaded in batches of at most 1000 numbers
        String result = "fail";
        // For example, 1500 contacts give batches 0–999 and 1000–1499, and 3500 contacts give
        // 0–999, 1000–1999 and 2000–2999.
        if (contacts.size() < 1000) {
            result = uploadContacts(contacts);
        } else if (contacts.size() < 2000) {
            ArrayList<Contact> contacts1 = new ArrayList<>(contacts.subList(0, 1000));
            ArrayList<Contact> contacts2 = new ArrayList<>(contacts.subList(1000, contacts.size()));
            result = uploadContacts(contacts1);
            // A failed batch stops the chain, so its error message becomes the result and later
            // batches are not sent, while users from earlier batches stay saved.
            if (result.equals(SUCCESS)) {
                result = uploadContacts(contacts2);
            }
        } else {
            ArrayList<Contact> contacts1 = new ArrayList<>(contacts.subList(0, 1000));
            ArrayList<Contact> contacts2 = new ArrayList<>(contacts.subList(1000, 2000));
            // At most three batches are sent; numbers past 3000 are left out.
            ArrayList<Contact> contacts3 = new ArrayList<>(contacts.subList(2000, Math.min(contacts.size(), 3000)));
            result = uploadContacts(contacts1);
            if (result.equals(SUCCESS)) {
                result = uploadContacts(contacts2);
                if (result.equals(SUCCESS)) {
                    result = uploadContacts(contacts3);
                }
            }
        }

        return result;
    }

    private String uploadContacts(List<Contact> contacts) {
        // Must be set before saveUsers runs, because saveUsers matches users only against this
        // batch.
        this.contacts = contacts;

        MyLog.e(TAG, "contacts.size() = " + contacts.size());
        try {
            // execute() blocks, which is acceptable here because this runs from doInBackground;
            // the request body carries only the phone numbers.
            final Response<UserList> response = App.getApi().uploadContacts(getOnlyNumbers(contacts)).execute();
            MyLog.e(TAG, "syncing contacts code = " + response.code());
            // isSuccessful covers every 2xx code, but only 204 and 200 count as success, and 204
            // carries no user list to save.
            if (response.isSuccessful()) {
                switch (response.code()) {
                    case 204:
                        return SUCCESS;
                    case 200:
                        UserList list = response.body();
                        if (list != null) {
                            MyLog.e(TAG, "syncing contacts 1. " + list.getUsers().size());
                            saveUsers(list.getUsers());
                        }
                        return SUCCESS;
                    // Any other 2xx code is reported as a failure with the code and a reason read
                    // from the error body.
                    default:
                        String reason = ApiUtils.getReason(response.errorBody());
                        return "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438. \u041a\u043e\u0434: "
                                + response.code() + " " + reason;
                }
            } else {
                // Non-2xx answers are reported with the HTTP status message only.
                MyLog.e(TAG, "onFailure" + response.message());
                return "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438: "
                        + response.message();
            }
        } catch (IOException e) {
            // I/O failures of the blocking call become an error message instead of propagating, so
            // doInBackground always receives a string.
            e.printStackTrace();
            MyLog.e(TAG, "onFailure" + e.getMessage());
            return "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438: "
                    + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread; success here only starts the membership request, and the
        // callback learns the final outcome from that chain.
        if (result.equals(SUCCESS)) {
            getMembership();
        } else {
            if (callback != null) {
                callback.onTaskFail(result);
            }
        }
    }

    private void saveUsers(List<User> users) {
        Realm realm = Realm.getDefaultInstance();
        for (User user : users) {
            MyLog.e(TAG, user.toString());
            // Stored users keep their local rank, mentor id, company and count, because
            // copyToRealmOrUpdate below replaces the whole row with the received object.
            User alreadyExist = realm.where(User.class).equalTo("id", user.getId()).findFirst();
            if (alreadyExist != null) {
                user.setRank(alreadyExist.getRank());
                user.setMentorId(alreadyExist.getMentorId());
                user.setCompany(alreadyExist.getCompany());
                user.setStrCount(alreadyExist.getStrCount());
                deleteOldAvatar(user, alreadyExist);
            }
            // Local name and URI come from the first contact in the current batch whose normalized
            // number equals the user's login; a user with no match keeps the values the server
            // sent.
            for (Contact contact : contacts) {
                if (contact.getNumber().equals(user.getLogin())) {
                    user.setNameLocal(contact.getName());
                    user.setUri(contact.getUri());
                    break;
                }
            }
        }
        // All users are written in a single transaction after the loop and upserted by primary
        // key, so existing rows are updated rather than duplicated; the instance opened above is
        // closed here.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(users);
        realm.commitTransaction();
        realm.close();
    }

    private void deleteOldAvatar(User receivedUser, User savedUser) {
        // The cached avatar is removed when it was cleared (received null, saved non-null) or
        // changed to another value, including when none was saved before; an unchanged value keeps
        // the file.
        if (receivedUser.getAvatar() == null) {
            if (savedUser.getAvatar() != null) {
                ImageUtils.getInstance().deleteOldAvatar(receivedUser.getId());
            }
        } else if (!receivedUser.getAvatar().equals(savedUser.getAvatar())) {
            MyLog.e(TAG, "new avatar user: " + receivedUser.getAvatar());
            ImageUtils.getInstance().deleteOldAvatar(receivedUser.getId());
        }
    }

    /**
     * Only numbers leave the device, while names and URIs stay local. For two contacts the map
     * holds one key, "contacts", mapped to a two-element array.
     */
    private HashMap<String, Object[]> getOnlyNumbers(List<Contact> contacts) {
        ArrayList<String> numbers = new ArrayList<>();
        for (Contact contact : contacts) {
            numbers.add(contact.getNumber());
        }

        HashMap<String, Object[]> map = new HashMap<>();
        map.put("contacts", numbers.toArray());

        MyLog.e(TAG, "contacts: " + Arrays.toString(numbers.toArray()));

        return map;
    }


    private void getMembership() {
        if (callback != null) {
            // The progress text is shown once, before the membership request starts.
            callback.onProgress(App.applicationContext.getString(R.string.auth_getting_info));
        }
        App.getApi().getMembership().enqueue(new Callback<MembershipList>() {
            @Override
            public void onResponse(@NonNull Call<MembershipList> call, @NonNull Response<MembershipList> response) {
                MyLog.e(TAG, "getMembership code = " + response.code());
                // 204 means there is no membership, so the task ends successfully without
                // requesting children.
                switch (response.code()) {
                    case 204:
                        if (callback != null) {
                            callback.onTaskSuccess();
                        }
                        break;
                    case 200:
                        MembershipList list = response.body();
                        if (list != null) {
                            List<Membership> memberships = list.getMembershipList();
                            if (memberships != null && memberships.size() > 0) {
                                // Only the first membership is used; its company drives the saved
                                // config, the bot request and, through getChildren, the children
                                // request.
                                Membership membership = memberships.get(0);
                                MyLog.e(TAG, "membership: " + membership.toString());
                                UserConfig.saveMemberShip(membership);
                                UserConfig.activateCompany();
                                BotsManager.getInstance().getBots(membership.getCompany().getId());
                                // getChildren reports the final result, so this break skips the
                                // success call below.
                                getChildren();
                                break;
                            }
                        }
                        // No membership in the answer: as with 204.
                        if (callback != null) {
                            callback.onTaskSuccess();
                        }
                        break;
                    default:
                        // Every other code, whether inside the 2xx range or not, ends the task
                        // with a message built from the code and the reason in the error body.
                        String reason = ApiUtils.getReason(response.errorBody());
                        MyLog.e(TAG, "Error: " + reason);
                        if (callback != null) {
                            callback.onTaskFail("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438. \u041a\u043e\u0434: "
                                    + response.code() + " " + reason);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(@NonNull Call<MembershipList> call, @NonNull Throwable t) {
                MyLog.e(TAG, "getMembership onFailure = " + t.getMessage());
                if (callback != null) {
                    callback.onTaskFail("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438: "
                            + t.getMessage());
                }
            }
        });
    }

    private void getChildren() {
        App.getApi().getChildren(UserConfig.getUserId()).enqueue(new Callback<UserList>() {
            @Override
            public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                MyLog.e(TAG, "getChildren code: " + response.code());
                MyLog.e(TAG, "getChildren msg: " + response.message());
                // Storage is updated only for a 200 with a non-empty user list; any other code
                // still ends in onTaskSuccess.
                if (response.code() == 200) {
                    UserList list = response.body();
                    if (list != null && list.getUsers() != null) {
                        MyLog.e(TAG, "getChildren count = " + list.getUsers());
                        if (list.getUsers().size() > 0) {
                            updateChildren(list.getUsers());
                        }
                    }
                }
                if (callback != null) {
                    callback.onTaskSuccess();
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                // Only transport failures of the children request make the task fail at this
                // stage.
                if (callback != null) {
                    callback.onTaskFail("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0434\u0438\u0441\u0442\u0440: "
                            + t.getMessage());
                }
            }
        });
    }

    /**
     * Keeps the locally known name, login and status of existing users; a new child is not a
     * phone contact and shows its own name. Every child gets the current user's company.
     */
    private void updateChildren(List<User> users) {
        // Opens its own Realm instance and closes it after the single write below.
        Realm realm = Realm.getDefaultInstance();
        for (User user : users) {
            User alreadyExist = realm.where(User.class).equalTo("id", user.getId()).findFirst();
            if (alreadyExist != null) {
                // These values are copied onto the received object because copyToRealmOrUpdate
                // replaces the whole stored row.
                user.setNameLocal(alreadyExist.getNameLocal());
                user.setLogin(alreadyExist.getLogin());
                user.setUserStatus(alreadyExist.getUserStatus());
            } else {
                user.setNameLocal(user.getName());
                user.setUserStatus(UserStatus.UNKNOWN);
            }
            user.setCompany(UserConfig.currentUser.getCompany());
        }
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(users);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * In each run it receives at most one onProgress call and then exactly one call to either
     * onTaskSuccess or onTaskFail.
     */
    public interface TaskCallback {
        void onTaskSuccess();

        void onTaskFail(String errorMsg);

        void onProgress(String msg);
    }
}
