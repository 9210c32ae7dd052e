/*
 * Process-wide singleton that reacts to company events by calling the server, storing the result
 * in UserConfig or Realm, and then announcing the change with sendNews. Each public method except
 * receivedInvitation starts its own asynchronous request, does nothing further when the reply is
 * not 200, and only logs failures. Listeners get a count extra: after receivedRequests it is the
 * number of requests in the reply, and after every other event it is zero.
 */
package com.pelsarix.android.company;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsarix.android.App;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.enums.MentorStatus;
import com.pelsarix.android.enums.UserStatus;
import com.pelsarix.android.model.Membership;
import com.pelsarix.android.model.RequestList;
import com.pelsarix.android.model.table.Request;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.MyLog;

import org.json.JSONObject;

import io.realm.Realm;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Company news from the server: invitations, join requests to the user as a mentor, and changes of
 * the user's own mentor. Each tells the company tab through the "news_company" local broadcast.
 */
public class CompanyManager {

    private static final String TAG = "CompanyManager";
    /**
     * Declared volatile so the double-checked locking in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile CompanyManager instance;

    public static CompanyManager getInstance() {
        // Reads the field once into a local, so the common already-created path costs a single
        // volatile read. The second check inside the lock stops two threads from both creating an
        // instance.
        CompanyManager localInstance = instance;
        if (localInstance == null) {
            synchronized (CompanyManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CompanyManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Cancels the pending request to a mentor.
     */
    public void deleteMentor() {
        App.getApi().deleteMentor(UserConfig.getCompanyId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only a 200 reply clears the stored mentor status and notifies the tab. Any other
                // code leaves the state as it was.
                if (response.code() == 200) {
                    UserConfig.setMentorStatus(MentorStatus.NULL);
                    sendNews(0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                MyLog.e(TAG, "deleteMentor: " + t.getMessage());
            }
        });
    }

    /**
     * The message is only logged, and the tab is told with a count of zero.
     */
    public void receivedInvitation(JSONObject systemMessage) {
        MyLog.e(TAG, "receivedInvitation: " + systemMessage);
        sendNews(0);
    }

    /**
     * Loads the unresolved join requests into Realm, where RequestsActivity and the tab read them.
     */
    public void receivedRequests() {
        App.getApi().getRequests().enqueue(new Callback<RequestList>() {
            @Override
            public void onResponse(@NonNull Call<RequestList> call, @NonNull Response<RequestList> response) {
                // A reply that is not 200, or has no list, leaves the stored requests untouched
                // and sends no news.
                if (response.code() != 200 || response.body() == null || response.body().getRequests() == null) {
                    return;
                }
                Realm realm = Realm.getDefaultInstance();
                // Copying a request also overwrites its stored user, so the local name, login and
                // status are kept as ContactsTask does; an unknown user gets status 1.
                for (Request request : response.body().getRequests()) {
                    User user = request.getUser();
                    if (user == null) continue;
                    User local = realm.where(User.class).equalTo("id", user.getId()).findFirst();
                    if (local != null) {
                        user.setNameLocal(local.getNameLocal());
                        user.setLogin(local.getLogin());
                        user.setUserStatus(local.getUserStatus());
                    } else {
                        user.setNameLocal(user.getName());
                        user.setUserStatus(UserStatus.UNKNOWN);
                    }
                }
                realm.beginTransaction();
                // All stored requests are cleared before the copy, so Realm ends up holding
                // exactly the server's list and requests resolved elsewhere disappear. An empty
                // list leaves the table empty and sends a count of 0.
                realm.where(Request.class).findAll().deleteAllFromRealm();
                realm.copyToRealmOrUpdate(response.body().getRequests());
                realm.commitTransaction();
                realm.close();
                // The count covers every request in the reply, including any whose user was null,
                // because those requests are still copied.
                sendNews(response.body().getRequests().size());
            }

            @Override
            public void onFailure(@NonNull Call<RequestList> call, @NonNull Throwable t) {
                MyLog.e(TAG, "receivedRequests: " + t.getMessage());
            }
        });
    }

    /**
     * The mentor accepted or rejected the user: the membership is loaded again.
     */
    public void mentorUpdated(JSONObject systemMessage) {
        // The system message is not read here. The membership is fetched for the stored company
        // id.
        App.getApi().getMentorStatus(UserConfig.getCompanyId()).enqueue(new Callback<Membership>() {
            @Override
            public void onResponse(@NonNull Call<Membership> call, @NonNull Response<Membership> response) {
                if (response.code() == 200 && response.body() != null) {
                    // Only a 200 reply with a body is saved, and then the tab is notified with
                    // zero.
                    UserConfig.saveMemberShip(response.body());
                    sendNews(0);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Membership> call, @NonNull Throwable t) {
                MyLog.e(TAG, "mentorUpdated: " + t.getMessage());
            }
        });
    }

    private void sendNews(int count) {
        // Sent through LocalBroadcastManager, so only receivers in this process that are
        // registered for "news_company" get it.
        Intent intent = new Intent("news_company");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);
    }
}
