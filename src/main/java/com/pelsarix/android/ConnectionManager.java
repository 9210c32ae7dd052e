/*
 * Lazily created singleton that keeps the app's server connection alive. Creating it registers a
 * connectivity receiver that calls init whenever the network is up and clears the init flag when
 * it drops. init runs only for registered users and only once per connected period: it posts
 * createSession, connects SocketManager, then uploads the FCM token. The server's reply to a
 * socket connection arrives in onSocketConnectionResponse, which records version flags or triggers
 * updateToken. updateToken stores the new auth token and rebuilds the socket.
 */
package com.pelsarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelsarix.android.model.AuthResult;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionManager {

    private static volatile ConnectionManager instance;
    private final String TAG = ConnectionManager.class.getSimpleName();
    /**
     * Becomes true once init has started a connection while online. The receiver resets it to
     * false when connectivity is lost, so the next reconnect runs init again.
     */
    private boolean init;

    /**
     * The constructor registers the receiver, so the first getInstance call needs
     * App.applicationContext to be set.
     */
    public ConnectionManager() {
        registerReceiver();
    }

    public static ConnectionManager getInstance() {
        ConnectionManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ConnectionManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ConnectionManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Checks run in this order: registration first, then the flag, then connectivity. When
     * offline, init stays false, so a later connectivity broadcast retries the whole sequence.
     */
    public void init() {
        if (!UserConfig.isRegistered()) {
            return;
        }
        if (init) {
            return;
        }
        if (NetworkUtils.isConnected(App.applicationContext)) {
            init = true;
            createSession();
            MyLog.e(TAG, "SocketManager connect init");
            SocketManager.getInstance().connect();
            sendFCM();
        }
    }

    private void registerReceiver() {
        MyLog.e(TAG, "registerReceiver");

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkUtils.isConnected(App.applicationContext)) {
                    MyLog.e(TAG, "networkStateReceiver to connect");
                    ConnectionManager.this.init();
                } else {
                    init = false;
                }
            }
        };
        // Registered on the application context, so delivery does not depend on any activity being
        // alive.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        App.applicationContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void createSession() {
        MyLog.e(TAG, "CREATE SESSION");

        com.pelsarix.android.utils.Utilities.connQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Sends the stored refresh token. Only an HTTP 200 with a non-null body saves the new token
     * and rebuilds the socket. Any other outcome is only logged, and the current socket is left as
     * it is.
     */
    public void updateToken() {
        MyLog.e(TAG, "updateToken");
        Map<String, String> body = new HashMap<>();
        body.put("refreshToken", UserConfig.refreshToken);
        App.getApi().refreshToken(body).enqueue(new Callback<AuthResult>() {
            @Override
            public void onResponse(@NonNull Call<AuthResult> call, @NonNull Response<AuthResult> response) {
                // isSuccessful accepts every 2xx code, and the extra check narrows that to exactly
                // 200. For example, a 204 with no body saves nothing.
                if (response.isSuccessful() && response.code() == 200) {
                    AuthResult authResult = response.body();
                    if (authResult != null) {
                        MyLog.e(TAG, "TOKEN IS REFRESHED");
                        UserConfig.saveToken(authResult.getAuthToken());
                        MyLog.e(TAG, "SocketManager connect updateToken");
                        SocketManager.getInstance().disconnect();
                        // Clearing the static instance after disconnect makes the next getInstance
                        // call build a new SocketManager before connect is called.
                        SocketManager.instance = null;
                        SocketManager.getInstance().connect();
                    }
                }
                MyLog.e(TAG, "onResponse: " + response.code() + " " + response.message());
            }

            @Override
            public void onFailure(@NonNull Call<AuthResult> call, @NonNull Throwable t) {
                MyLog.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Both version flags are cleared before parsing, so only the current reply's state survives.
     * For example, "versionWarning" leaves VERSION_WARNING true and VERSION_INVALID false. A
     * missing "authorized" or "message" key throws before the switch, which leaves both flags
     * false. An unknown message changes nothing beyond that reset.
     */
    public void onSocketConnectionResponse(JSONObject data) {
        try {
            Prefs.getInstance().save(Prefs.VERSION_WARNING, false);
            Prefs.getInstance().save(Prefs.VERSION_INVALID, false);
            boolean authorized = data.getBoolean("authorized");
            String message = data.getString("message");
            switch (message) {
                case "invalidToken":
                    updateToken();
                    break;
                case "versionWarning":
                    Prefs.getInstance().save(Prefs.VERSION_WARNING, true);
                    break;
                case "invalidVersion":
                    Prefs.getInstance().save(Prefs.VERSION_INVALID, true);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the Firebase instance token asynchronously, and only a successful fetch posts it to
     * the server. Prefs.FCM is then true only for an exact 200 response; other codes and network
     * failures set it to false. If the token fetch itself fails, no listener runs and Prefs.FCM
     * keeps its old value.
     */
    public void sendFCM() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                MyLog.e(TAG, "newToken received");
                Map<String, String> body = new HashMap<>();
                body.put("fcmToken", newToken);
                App.getApi().sendFCM(body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "sendFCM code: " + response.code());
                        if (response.code() != 200) {
                            Prefs.getInstance().save(Prefs.FCM, false);
                        } else {
                            Prefs.getInstance().save(Prefs.FCM, true);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "sendFCM onFailure: " + t.getMessage());
                        Prefs.getInstance().save(Prefs.FCM, false);
                    }
                });
            }
        });
    }
}
