/*
 * Keeps one Socket.IO connection to the chat server for the current auth token and routes traffic
 * both ways. getInstance builds the socket with the token, user id and version in its query, and
 * connect() uses the connect and isConnecting flags to skip duplicate or pointless attempts. Once
 * the server's connectionResponse authorizes the session, queued messages and statuses are flushed
 * and the remembered chat's status subscription is restored. Incoming messages, group notices,
 * system messages, typing and status changes go to the managers or out as local broadcasts. While
 * the app is hidden, a one-minute main-thread timer disconnects, and isTimeOut tells that intended
 * disconnect apart from a drop, which triggers a reconnect.
 */
package com.pelsarix.android.socket;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelsarix.android.Analytics;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.Consts;
import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.SystemMessageManager;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.Realm;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class SocketManager {

    /**
     * Event names shared by the listeners in setListeners and by the emits; the rejected-auth
     * branch removes listeners by these same strings, so a renamed event must change in both
     * places.
     */
    private final String MESSAGE = "message";
    private final String GROUP_MESSAGE = "groupMessage";
    private final String USER_STATUS_CHANGED = "userStatusChanged";
    private final String CONNECTION_RESPONSE = "connectionResponse";
    private final String SYSTEM_MESSAGE = "systemMessage";
    private final String GROUP_NOTIFICATION = "groupNotification";
    private final String TYPING = "typing";

    /**
     * Read through TimeUnit.MINUTES in startTimeOut, so 1 becomes 60000 ms of idle time before
     * disconnect().
     */
    private final int DISCONNECT_TIME = 1; //min
    private final String TAG = "SocketManager";

    /**
     * Stays null when there is no token or the server URI fails to parse; every method that emits
     * checks for null or goes through isConnected().
     */
    private Socket socket;
    /**
     * Set by setOnline; the auth response and each incoming message read it to decide whether to
     * start the idle countdown.
     */
    public boolean appIsVisible = false;
    /**
     * Cancelled and cleared on successful authorization and in disconnect().
     */
    private CountDownTimer timerConnect;
    /**
     * Created lazily inside startTimeOut's UI-thread runnable, so it posts to the main looper;
     * null until the first countdown starts.
     */
    private Handler handlerTimeOut;

    /**
     * Remembered so the connectionResponse listener can replay chatOpened after each authorization
     * and re-subscribe to the same user's status.
     */
    private String chatOpenedUserId;
    private StatusListener statusListener;
    /**
     * Guards connect() against re-entry for its synchronous body only; every exit path clears it
     * again.
     */
    private boolean connect;
    /**
     * True from socket.connect() until an authorized connectionResponse or a connect_error,
     * connect_timeout or disconnect event clears it.
     */
    private boolean isConnecting;
    /**
     * Set by disconnect() so the disconnect listener treats the drop as intended and does not
     * reconnect; connect() clears it before each new attempt.
     */
    private boolean isTimeOut;

    /**
     * Cleared when the server rejects the token, so the next getInstance call builds a fresh
     * manager.
     */
    public static volatile SocketManager instance = null;

    public static SocketManager getInstance() {
        // Reads the volatile field into a local, so the common path does one volatile read.
        // An instance built without a token has no socket; it is replaced once a token exists.
        SocketManager localInstance = instance;
        // Builds a new manager when none exists, or when the existing one has no socket but a
        // token is now present; e.g. one created before login has socket == null and is replaced
        // on the first call after the token is saved.
        if (localInstance == null || localInstance.socket == null && !TextUtils.isEmpty(UserConfig.token)) {
            synchronized (SocketManager.class) {
                localInstance = instance;
                // Checked again under the lock so that two threads passing the outer test do not
                // both construct a manager.
                if (localInstance == null || localInstance.socket == null && !TextUtils.isEmpty(UserConfig.token)) {
                    instance = localInstance = new SocketManager();
                }
            }
        }
        return localInstance;
    }

    private SocketManager() {

        MyLog.e(TAG, "SOCKET MANAGER");

        isConnecting = false;
        isTimeOut = false;

        if (handlerTimeOut != null) {
            handlerTimeOut.removeCallbacks(runnableTimeOut);
        }

        timerConnect = null;
        socket = null;
        MyLog.e(TAG, "userId: " + UserConfig.getUserId());
        if (!TextUtils.isEmpty(UserConfig.token)) {
            try {

                IO.Options options = new IO.Options();
                // forceNew gives this socket its own connection rather than one shared with an
                // earlier instance; built-in reconnection is off because the connect_error and
                // disconnect listeners retry by hand.
                options.forceNew = true;
                options.reconnection = false;

                // The server reads the credentials from the handshake query, e.g.
                // token=<token>&id=<userId>&version=<VERSION>.
                String query = "token=" + UserConfig.token + "&id=" + UserConfig.getUserId() + "&version=" + UserConfig.VERSION;
                options.query = query;
                options.transports = new String[]{"websocket"};

                // Only creates the socket; nothing connects until connect() calls
                // socket.connect(). A malformed UserConfig.SOCKET throws here and leaves socket
                // null.
                socket = IO.socket(UserConfig.SOCKET, options);

                setListeners();
            } catch (URISyntaxException e) {
                e.printStackTrace();

                socket = null;
            }
        } else {
            instance = null;
            // Without a token, this object keeps a null socket and its methods return early;
            // ConnectionManager is asked to obtain a token so a later getInstance can build a
            // working one.
            ConnectionManager.getInstance().updateToken();
        }
    }

    /**
     * Runs checks in order, and every early exit resets connect so a later call can try again.
     * Only the no-network exit goes through disconnect(), which also sets isTimeOut so no
     * automatic reconnect follows.
     */
    public void connect() {
        if (connect) {
            MyLog.e(TAG, "CONNECT. connect");
            return;
        }
        connect = true;
        if (socket == null) {
            MyLog.e(TAG, "CONNECT. socket == null");
            connect = false;
            return;
        }

        if (UserConfig.currentUser == null) {
            MyLog.e(TAG, "CONNECT. currentUser == null");
            connect = false;
            return;
        }

        if (!UserConfig.isRegistered()) {
            MyLog.e(TAG, "CONNECT. user is not registered");
            connect = false;
            return;
        }

        if (socket.connected()) {
            MyLog.e(TAG, "CONNECT. already connected");
            connect = false;
            return;
        }

        if (!NetworkUtils.isConnected(App.applicationContext)) {
            MyLog.e(TAG, "CONNECT. no internet");
            disconnect();
            return;
        }

        // A handshake is already under way; a second socket.connect() would overlap with it.
        if (isConnecting) {
            MyLog.e(TAG, "CONNECT. is connecting now");
            connect = false;
            return;
        }

        isConnecting = true;

        // Cleared so that an unexpected drop of the connection about to open reaches the reconnect
        // path in the disconnect listener.
        isTimeOut = false;
        // Asynchronous: the outcome arrives later through the connect, connectionResponse,
        // connect_error or connect_timeout listeners.
        socket.connect();

        MyLog.e(TAG, "CONNECTING... " + socket.id());
        connect = false;
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * isTimeOut is set before socket.disconnect() so the disconnect event that call raises returns
     * early instead of broadcasting and reconnecting. Any pending idle countdown is cancelled too.
     */
    public void disconnect() {
        MyLog.e(TAG, "disconnect");
        isTimeOut = true;
        connect = false;
        if (socket != null && socket.connected()) {
            socket.disconnect();
        }

        if (handlerTimeOut != null) {
            handlerTimeOut.removeCallbacks(runnableTimeOut);
        }

        if (timerConnect != null) {
            timerConnect.cancel();
            timerConnect = null;
        }
    }

    /**
     * Called once per socket from the constructor. The callbacks run on the Socket.IO client's
     * event thread, not the main thread.
     */
    private void setListeners() {

        MyLog.e(TAG, "setting listeners");

        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " connect" + Arrays.toString(args));
            }
        });

        // The first argument is the server's JSON reply with an "authorized" boolean.
        socket.on(CONNECTION_RESPONSE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "connectionResponse" + Arrays.toString(args));
                try {
                    if (((JSONObject) args[0]).getBoolean("authorized")) {
                        if (timerConnect != null) {
                            timerConnect.cancel();
                            timerConnect = null;
                        }

                        // From here the session is usable: visibility decides online versus idle
                        // countdown, the remembered chat subscription is replayed (a no-op if
                        // none), pending sends are restored and flushed, then message statuses,
                        // then the one-time info message.
                        isConnecting = false;

                        MyLog.e(TAG, "appIsVisible: " + appIsVisible);
                        if (appIsVisible) {
                            setOnline(true);
                        } else {
                            startTimeOut();
                        }

                        chatOpened(chatOpenedUserId, statusListener);

                        // RealmManager restores sending messages before the not-sent list is read
                        // and emitted by sendNotSentMessages.
                        RealmManager.getInstance().restoreSendingMessages();
                        sendNotSentMessages();
                        MessageStatusManager.getInstance().sendNotSentMessageStatuses();

                        sendInfoAboutTables();
                    } else {
                        // Rejected token: the listeners are detached, the saved token is emptied
                        // and the singleton dropped. The next getInstance then builds a manager
                        // with no token, which asks ConnectionManager for a new one.
                        socket.off("connect");
                        socket.off(CONNECTION_RESPONSE);
                        socket.off("connect_error");
                        socket.off("connect_timeout");
                        socket.off("disconnect");
                        socket.off(SYSTEM_MESSAGE);
                        socket.off(TYPING);
                        socket.off("messageStatusChanged");
                        socket.off(MESSAGE);
                        socket.off(GROUP_MESSAGE);
                        socket.off(GROUP_NOTIFICATION);

                        UserConfig.saveToken("");

                        instance = null;

                        disconnect();
                        if (timerConnect != null) {
                            timerConnect.cancel();
                            timerConnect = null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // ConnectionManager sees the raw reply in both branches, and also when reading
                // "authorized" threw.
                ConnectionManager.getInstance().onSocketConnectionResponse((JSONObject) args[0]);
            }
        });

        // With built-in reconnection off, this listener provides the retry for a failed connect:
        // it clears both flags, waits 5 seconds on the event thread, then calls connect() again.
        socket.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " connect_error" + Arrays.toString(args));
                connect = false;
                isConnecting = false;
                try {
                    Thread.sleep(5000);
                    connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        // Only clears the flags; unlike connect_error, no retry is scheduled here.
        socket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " connect_timeout" + Arrays.toString(args));
                connect = false;
                isConnecting = false;
            }
        });
        // isTimeOut separates the two cases. An intended disconnect stops here. A drop broadcasts
        // no_internet, then disconnect() cancels timers, then connect() clears isTimeOut and
        // reconnects. If the network is down, connect() calls disconnect() and stops.
        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " disconnect" + Arrays.toString(args) + "socket = " + socket);
                connect = false;
                isConnecting = false;

                if (isTimeOut) {
                    return;
                }

                Intent intent = new Intent(Consts.ACTION_INFO);
                intent.putExtra("no_internet", true);
                LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);


                disconnect();
                connect();
            }
        });

        // Only logs; reconnection is disabled in the options, so reconnects go through the
        // listeners above.
        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " reconnect" + Arrays.toString(args));
            }
        });

        // The first argument is passed to SystemMessageManager unparsed.
        socket.on(SYSTEM_MESSAGE, new Emitter.Listener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, SYSTEM_MESSAGE + Arrays.toString(args));
                SystemMessageManager.getInstance().received((JSONObject) args[0]);
            }
        });

        socket.on(GROUP_NOTIFICATION, new Emitter.Listener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "socket = " + socket + " " + GROUP_NOTIFICATION + Arrays.toString(args));
                GroupManager.getInstance().receivedNotification((JSONObject) args[0]);
            }
        });

        // Broadcasts ACTION_INFO, the same action as the no_internet notice, so receivers tell
        // them apart by the userId and status extras.
        socket.on(TYPING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject obj = ((JSONObject) args[0]);
                    Intent intent = new Intent(Consts.ACTION_INFO);
                    intent.putExtra("userId", obj.getString("_id"));
                    intent.putExtra("status", obj.getBoolean("status"));
                    LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores the new status with its ISO time converted to millis, then reports the
        // notification "_id" as delivered. A missing field throws before either step, so neither
        // runs.
        socket.on("messageStatusChanged", new Emitter.Listener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, "messageStatusChanged: " + Arrays.toString(args));
                JSONObject obj = (JSONObject) args[0];
                try {
                    RealmManager.getInstance().setMessageStatus(obj.getString("messageId"),
                            MessageStatus.parseStatus(obj.getString("messageStatus")),
                            TimeUtils.getLongFromISO(obj.getString("time")));
                    MessageStatusManager.getInstance().sendChangedMesStatusesNotification(obj.getString("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores the message, and while the app is hidden restarts the idle countdown. Disconnect
        // then comes one minute after the last message, not after the first.
        socket.on(MESSAGE, new Emitter.Listener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, MESSAGE + Arrays.toString(args));

                JSONObject obj = (JSONObject) args[0];

                RealmManager.getInstance().receivedMessage(obj);

                if (!appIsVisible) {
                    startTimeOut();
                }

            }
        });
        socket.on(GROUP_MESSAGE, new Emitter.Listener() {
            @SuppressWarnings("RedundantCast")
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, GROUP_MESSAGE + Arrays.toString(args));

                JSONObject obj = (JSONObject) args[0];

                RealmManager.getInstance().receivedGroupMessage(obj);

                if (!appIsVisible) {
                    startTimeOut();
                }
            }
        });
    }

    /**
     * Sends a one-time "updated" text to a fixed recipient id, using sendMessage so the ack sets
     * its status. It is skipped when the current user has that same id, and skipped once the
     * "infoSent2" flag (default true) has been set to false after the send. The older "infoSent"
     * key is deleted.
     */
    private void sendInfoAboutTables() {
        if (UserConfig.getUserId().equals("5ab5464802486e1176f10eab")) {
            return;
        }
        if (!Prefs.getInstance().getPref("infoSent2", true)) {
            return;
        }

        Message m = new Message(UUID.randomUUID().toString());
        m.setType(MessageType.TEXT);
        m.setText("updated");
        m.setDialogId("5ab5464802486e1176f10eab");
        m.setToId("5ab5464802486e1176f10eab");

        sendMessage(m);

        Prefs.getInstance().save("infoSent2", false);
        Prefs.getInstance().delete("infoSent");
    }

    /**
     * Records visibility first; the auth listener reads it for connections that finish later.
     * Visible and disconnected starts connect(), but isConnected() is still false just after, so
     * no emit happens now and setOnline(true) is re-sent on authorization. Hidden and disconnected
     * only starts the countdown.
     */
    public void setOnline(boolean flag) {
        appIsVisible = flag;

        MyLog.e(TAG, "setting status..." + flag);

        MyLog.e(TAG, "isConnected: " + isConnected() + " socket: " + socket);

        if (appIsVisible && !isConnected()) {
            connect();
        } else if (!isConnected()) {
            MyLog.e(TAG, "setting status... is not connected");
            if (!appIsVisible) {
                startTimeOut();
            }
            return;
        }

        // Connected: going visible cancels the countdown and emits setOnline, going hidden starts
        // it and emits setOffline.
        if (flag) {
            MyLog.e(TAG, "Online");
            if (handlerTimeOut != null) {
                MyLog.e(TAG, "TIMEOUT CANCEL");
                handlerTimeOut.removeCallbacks(runnableTimeOut);
            }
            if (isConnected()) {
                socket.emit("setOnline");
            }
        } else {
            MyLog.e(TAG, "Offline");

            startTimeOut();

            if (isConnected()) {
                socket.emit("setOffline");
            }
        }
    }

    /**
     * Runs on the main looper when the idle countdown expires. disconnect() sets isTimeOut, so the
     * resulting disconnect event does not reconnect.
     */
    private Runnable runnableTimeOut = new Runnable() {
        @Override
        public void run() {
            MyLog.e(TAG, "TIMEOUT FINISH");
            disconnect();
        }
    };

    /**
     * Posts to the UI thread, so it can be called from socket listeners. Removing any pending run
     * before posting restarts the countdown instead of stacking it: calls at 0 s and 30 s give one
     * disconnect at 90 s.
     */
    private void startTimeOut() {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handlerTimeOut == null) {
                    handlerTimeOut = new Handler();
                } else {
                    MyLog.e(TAG, "PRE TIMEOUT REMOVE");
                    handlerTimeOut.removeCallbacks(runnableTimeOut);
                }
                handlerTimeOut.postDelayed(runnableTimeOut, TimeUnit.MINUTES.toMillis(DISCONNECT_TIME));

                MyLog.e(TAG, "TIMEOUT START");
            }
        });
    }

    /**
     * Null arguments return without touching the remembered chat. Valid ones are stored even when
     * socket is null, so the subscription replays after the next authorization.
     */
    public void chatOpened(String userId, final StatusListener statusListener) {
        if (userId == null || statusListener == null) {
            return;
        }

        this.chatOpenedUserId = userId;
        this.statusListener = statusListener;

        if (socket == null) {
            return;
        }
        MyLog.e(TAG, "chatOpened");

        // Removed first so at most one userStatusChanged listener exists, bound to the latest
        // statusListener.
        socket.off(USER_STATUS_CHANGED);

        socket.on(USER_STATUS_CHANGED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                MyLog.e(TAG, USER_STATUS_CHANGED + Arrays.toString(args));

                try {
                    JSONObject obj = (JSONObject) args[0];
                    String userId = obj.getString("_id");
                    boolean status = obj.getBoolean("status");
                    String lastSeen = obj.getString("lastSeen");

                    statusListener.onChangeStatus(userId, status, lastSeen);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Asks the server to push status changes for this user; they arrive through the listener
        // registered just above.
        try {
            JSONObject obj = new JSONObject();
            obj.put("userId", userId);
            socket.emit("userStatusSubscribe", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the chat before the socket check, so it is not replayed on reconnect even when there
     * is no socket.
     */
    public void chatClosed(String userId) {
        this.chatOpenedUserId = null;
        this.statusListener = null;
        if (socket == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("userId", userId);
            socket.emit("userStatusUnsubscribe", obj);

            socket.off(USER_STATUS_CHANGED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the ack into a stored status: SENT on success, NOT_SENT on failure, each stamped with
     * the current time.
     */
    public void sendMessage(final Message message) {
        final String messageId = message.getId();

        sendMessage(message, new Callback() {

            @Override
            public void onSuccess() {
                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.SENT, System.currentTimeMillis());
            }

            @Override
            public void onFail() {
                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.NOT_SENT, System.currentTimeMillis());
            }

        });
    }

    /**
     * When connected, earlier unsent messages are emitted first, then this one. When not
     * connected, the callback fails at once and a connect is attempted if the network is up.
     */
    private void sendMessage(final Message message, final Callback callback) {
        MyLog.e(TAG, "sendMessage... " + isConnected());
        if (isConnected()) {
            sendNotSentMessages();

            try {
                JSONObject obj = new JSONObject();
                obj.put("messageId", message.getId());
                obj.put("recipientId", message.getDialogId());
                // The text goes through Encoder before sending; the server receives the encoded
                // body.
                obj.put("body", Encoder.encode(message.getText()));
                obj.put("type", message.getType());

                // A missing attachment is sent as explicit JSON null rather than left out of the
                // payload.
                if (message.getAttachment() == null) {
                    obj.put("attachment", JSONObject.NULL);
                } else {
                    obj.put("attachment", message.getAttachment().getJSONObject());
                }

                socket.emit(MESSAGE, obj, new Ack() {
                    @Override
                    public void call(Object... args) {
                        MyLog.e(TAG, "sendMessage: " + Arrays.toString(args));
                        if (callback != null) {
                            // Analytics counts a sent message only after the server acknowledges
                            // success.
                            if (isSuccess(args)) {
                                callback.onSuccess();


                                Analytics.getInstance().eventSendingMessage();


                            } else {
                                callback.onFail();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();

                callback.onFail();
            }
        } else {
            if (callback != null) {
                callback.onFail();
            }
            if (NetworkUtils.isConnected(App.applicationContext)) {
                connect();
            }
        }
    }

    /**
     * Opens its own Realm for reading the not-sent list and closes it after the loop. All messages
     * are emitted without waiting for acks, and each ack updates status by a String id captured in
     * the loop, since acks arrive after realm.close().
     */
    private void sendNotSentMessages() {
        Realm realm = Realm.getDefaultInstance();
        List<Message> list = RealmManager.getInstance().getNotSentMessages(realm);
        if (list.size() > 0) {
            MyLog.e(TAG, "sendNotSentMessages = " + list.size());
        }
        for (Message m : list) {
            final String messageId = m.getId();

            try {
                JSONObject obj = new JSONObject();
                obj.put("messageId", m.getId());
                obj.put("recipientId", m.getDialogId());
                obj.put("type", m.getType());
                obj.put("body", Encoder.encode(m.getText()));

                if (m.getAttachment() == null) {
                    obj.put("attachment", JSONObject.NULL);
                } else {
                    obj.put("attachment", m.getAttachment().getJSONObject());
                }

                socket.emit(MESSAGE, obj, new Ack() {
                    @Override
                    public void call(Object... args) {

                        if (isSuccess(args)) {
                            RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.SENT, System.currentTimeMillis());
                        } else {
                            RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.NOT_SENT, System.currentTimeMillis());
                        }

                    }
                });
            } catch (JSONException e) {
                // A payload that cannot be built is marked NOT_SENT and the loop continues with
                // the next message.
                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.NOT_SENT, System.currentTimeMillis());
            }
        }
        realm.close();
    }

    /**
     * Reads the "success" boolean from the first ack argument; a missing or non-boolean value
     * gives false.
     */
    private boolean isSuccess(Object... args) {
        JSONObject obj = (JSONObject) args[0];
        try {
            return obj.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends one status for all the message ids in array. With no socket it returns without calling
     * the callback, so a caller waiting on success or failure gets neither.
     */
    public void changeMessageStatus(final String status, JSONArray array, final Callback callback) {
        if (socket == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();

            data.put("status", status);
            data.put("messageIds", array);

            socket.emit("messageStatusChange", data, new Ack() {
                @Override
                public void call(Object... args) {

                    MyLog.e(TAG, "messageStatusChange " + status + " " + Arrays.toString(args));

                    if (isSuccess(args)) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    /**
     * Reports the given notification ids as delivered. As in changeMessageStatus, a null socket
     * means no callback at all.
     */
    public void sendChangedMessageStatusesNotification(JSONArray array, final Callback callback) {
        if (socket == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();

            data.put("notificationIds", array);

            socket.emit("messageStatusNotifsDelivered", data, new Ack() {
                @Override
                public void call(Object... args) {

                    MyLog.e(TAG, "sendChangedMesStatusesNotification " + Arrays.toString(args));

                    if (isSuccess(args)) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail();
        }
    }

    /**
     * Wraps the single id in a one-element array. The ack is only logged and parsed, and its
     * result is not used.
     */
    public void sysMessageDelivered(String messageId) {
        if (socket == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            array.put(messageId);
            JSONObject obj = new JSONObject();
            obj.put("sysMessageIds", array);

            socket.emit("sysMessageDelivered", obj, new Ack() {
                @Override
                public void call(Object... args) {
                    MyLog.e(TAG, "sysMessageDelivered " + Arrays.toString(args));
                    isSuccess(args);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a typing flag for userId as a plain emit without an ack.
     */
    public void isTyping(final boolean typing, final String userId) {
        if (socket == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("userId", userId);
            if (typing) {
                obj.put("status", true);
            } else {
                obj.put("status", false);
            }

            socket.emit(TYPING, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each ack or JSON failure in this class calls one of these; nothing is called when the socket
     * is null or no ack arrives.
     */
    public interface Callback {
        void onSuccess();

        void onFail();
    }

    /**
     * dialogId receives the "_id" field of the userStatusChanged event, together with its status
     * flag and lastSeen string.
     */
    public interface StatusListener {
        void onChangeStatus(String dialogId, boolean status, String lastSeen);
    }
}
