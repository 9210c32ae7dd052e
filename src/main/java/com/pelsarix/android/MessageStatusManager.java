/*
 * Keeps a local queue of outgoing message receipts in Realm and pushes it to the server, with at
 * most one IncomingMessageStatus row per message id: first delivered, later read. Private receipts
 * go over the socket, while group and group-notification receipts go through blocking API calls on
 * a background queue. Accepted rows are deleted or marked with a "_success" suffix, and each batch
 * the server accepts triggers another pass. Entry points send in short bursts, guarded by
 * UI-thread handlers and timestamps that sendStatuses resets when nothing is left. It also batches
 * ids for changed-status notifications and fetches a group message's status on demand.
 */
package com.pelsarix.android;

import android.os.Handler;

import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.enums.StatusType;
import com.pelsarix.android.model.table.GroupMessageStatus;
import com.pelsarix.android.model.table.IncomingMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Response;

public class MessageStatusManager {

    private final String TAG = "MessageStatusManager";

    /**
     * Stored as the row status and passed to the socket; accepted delivered rows become
     * "delivered_success", which no pass selects again.
     */
    private final String DELIVERED = "delivered";

    private final String READ = "read";

    /**
     * Non-null while a delivered burst counts as active; sendStatuses sets it to null when it
     * finds nothing to send or the socket is down, so the next call sends at once.
     */
    private Handler handlerDelivered;

    private Handler handlerRead;
    /**
     * When the last delivered burst started; while handlerDelivered is set, calls within 10 s of
     * it are skipped.
     */
    private long handlerDeliveredTime;

    private long handlerReadTime;

    /**
     * Same role for notification batches; sendChangedStatuses sets it to null on an empty buffer
     * or a failed send.
     */
    private Handler handlerNotification;

    private long handlerNotificationTime;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile MessageStatusManager instance = null;

    public static MessageStatusManager getInstance() {
        // Reads the volatile field once on the fast path; the second check under the lock stops
        // two threads from each creating an instance.
        MessageStatusManager localInstance = instance;
        if (localInstance == null) {
            synchronized (MessageStatusManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MessageStatusManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Runs on the caller's thread. A uuid that already has a row returns early, so a repeated
     * message neither resets a read or "delivered_success" row to delivered nor triggers a send.
     */
    public void saveIncomingMessageStatusDelivered(String uuid, int type, String dialogId) {
        Realm realm = Realm.getDefaultInstance();

        IncomingMessageStatus exists = realm.where(IncomingMessageStatus.class).equalTo("id", uuid).findFirst();

        if (exists != null) {
            MyLog.e(TAG, "MESSAGE_STATUS_EXISTS: " + exists.getId() + " " + exists.getStatus());
            realm.close();
            return;
        }

        IncomingMessageStatus status = new IncomingMessageStatus();
        status.setId(uuid);
        status.setType(type);
        status.setGroupId(dialogId);
        status.setStatus(DELIVERED);

        realm.beginTransaction();
        realm.copyToRealm(status);
        realm.commitTransaction();

        realm.close();

        // Starts a throttled delivered send only after the row is committed and the realm closed.
        sendDeliveredStatuses();
    }

    /**
     * synchronized only covers starting the thread; the lookup and update run on the new thread.
     * Only an id saved earlier as delivered can become read: an unknown uuid changes nothing, yet
     * a read send is still scheduled.
     */
    public synchronized void saveIncomingMessageStatusRead(String uuid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();

                IncomingMessageStatus status = realm.where(IncomingMessageStatus.class).equalTo("id", uuid).findFirst();
                // Skips rows already read, so a repeated call writes nothing.
                if (status != null && !status.getStatus().equals(READ)) {
                    MyLog.e(TAG, "saveIncomingMessageStatusRead = " + uuid);
                    realm.beginTransaction();
                    status.setStatus(READ);
                    realm.copyToRealmOrUpdate(status);
                    realm.commitTransaction();
                }
                realm.close();

                sendReadStatuses();
            }
        });
        thread.start();

    }

    /**
     * Runs both passes straight away on the caller's thread, bypassing the 10-second burst
     * throttle.
     */
    public void sendNotSentMessageStatuses() {
        sendStatuses(DELIVERED);
        sendStatuses(READ);
    }

    /**
     * Only refreshes handlerDeliveredTime under the same condition sendDeliveredStatuses checks;
     * it sends and posts nothing.
     */
    public void sendNotificationDelivered() {
        MyLog.e(TAG, "sendNotificationDelivered");
        if (handlerDelivered == null || System.currentTimeMillis() - handlerDeliveredTime > TimeUnit.SECONDS.toMillis(10)) {
            handlerDeliveredTime = System.currentTimeMillis();
        }

    }

    /**
     * Posts to the UI thread, so the new Handler binds to the main looper and the throttle fields
     * are checked there. A burst sends at once and again 1000 ms later to catch rows saved in
     * between. Example: calls at 0 s and 0.4 s start one burst; the second call is skipped and its
     * row goes out with the 1 s pass.
     */
    public void sendDeliveredStatuses() {
        MyLog.e(TAG, "sendDeliveredStatuses");
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handlerDelivered == null || System.currentTimeMillis() - handlerDeliveredTime > TimeUnit.SECONDS.toMillis(10)) {
                    handlerDeliveredTime = System.currentTimeMillis();

                    sendStatuses(DELIVERED);
                    // Assigned after sendStatuses, so even if that call cleared the field, the
                    // burst counts as active until a later empty pass clears it.
                    handlerDelivered = new Handler();
                    handlerDelivered.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        sendStatuses(DELIVERED);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Selects every row with the given status, whatever its type. Private rows go out over the
     * socket right here; group rows and notifications go on Utilities.messQueue because their API
     * calls block.
     */
    private void sendStatuses(String status) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<IncomingMessageStatus> result = realm.where(IncomingMessageStatus.class).equalTo("status", status).findAll();
        MyLog.e(TAG, "SocketManager isConnected sendStatuses");

        // Group sends also wait for a socket connection, though they use the HTTP API.
        if (result.size() > 0 && SocketManager.getInstance().isConnected()) {
            MyLog.e(TAG, "send " + status + ": " + result.size());

            sendPrivateMessageStatuses(status, result);

            Utilities.messQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    sendGroupMessageStatuses(status);
                    // Runs on read passes too, since it picks notification rows whatever their
                    // status.
                    sendGroupNotificationStatuses();
                }
            });

        } else {
            // Clears both handlers even when only this status had nothing to send, so the next
            // call of either kind starts a burst at once.
            handlerDelivered = null;
            handlerRead = null;
        }
        realm.close();
    }

    /**
     * Picks type 2 rows whatever their status and sends one request per groupId. An IOException
     * skips that group. After the loop, if a group accepted its rows, another delivered pass starts
     * for rows saved meanwhile.
     */
    private void sendGroupNotificationStatuses() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<IncomingMessageStatus> result = realm.where(IncomingMessageStatus.class).equalTo("type", StatusType.GROUP_NOTIFICATION).findAll();

        if (result.size() > 0) {
            // Distinct group ids in first-seen order; each group then gets one request holding all
            // its rows.
            List<String> groupIds = new ArrayList<>();

            for (IncomingMessageStatus messageStatus : result) {
                if (!groupIds.contains(messageStatus.getGroupId())) {
                    groupIds.add(messageStatus.getGroupId());
                }
            }

            MyLog.e(TAG, "notification groupsIds count = " + groupIds.size());
            boolean accepted = false;
            for (String groupId : groupIds) {

                RealmResults<IncomingMessageStatus> resultGroups = realm.where(IncomingMessageStatus.class).equalTo("type", StatusType.GROUP_NOTIFICATION).equalTo("groupId", groupId).findAll();
                MyLog.e(TAG, "notification groupId: "  + groupId + " message count: " + resultGroups.size());

                if (resultGroups.size() > 0) {
                    List<String> ids = new ArrayList<>();

                    for (IncomingMessageStatus messageStatus : resultGroups) {
                        ids.add(messageStatus.getId());
                    }

                    Map<String, Object> params = new HashMap<>();
                    // Notification ids go under "ids", while group message ids go under "uuids".
                    params.put("ids", ids.toArray());

                    try {
                        Response<ResponseBody> response = App.getApi().sendGroupNotificationDelivered(groupId, params).execute();
                        MyLog.e(TAG, "sendGroupNotificationDelivered code = " + response.code());
                        MyLog.e(TAG, "sendGroupNotificationDelivered msg = " + response.message());
                        // Accepted notification rows are deleted rather than marked; they are
                        // re-queried by id inside the transaction.
                        if (response.isSuccessful() && response.code() == 200) {
                            realm.beginTransaction();
                            RealmResults<IncomingMessageStatus> resultDel = realm.where(IncomingMessageStatus.class).in("id", ids.toArray(new String[0])).findAll();
                            resultDel.deleteAllFromRealm();
                            accepted = true;

                            MyLog.e(TAG, "sendGroupNotificationDelivered success");
                            realm.commitTransaction();
                        }
                        // A 502 stops the loop for all remaining groups and skips the follow-up
                        // pass, so those rows wait for the next pass. Other failures only skip
                        // this group.
                        if (response.code() == 502) {
                            realm.close();
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            realm.close();
            if (accepted) sendStatuses(DELIVERED);
        } else {
            realm.close();
        }
    }

    /**
     * Handles GROUP rows of one status. Read batches are deleted once accepted; delivered batches
     * are kept as "delivered_success", since saveIncomingMessageStatusRead can only turn an
     * existing row into read.
     */
    private void sendGroupMessageStatuses(String status) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<IncomingMessageStatus> result = realm.where(IncomingMessageStatus.class).equalTo("status", status).equalTo("type", StatusType.GROUP).findAll();

        if (result.size() > 0) {
            List<String> groupIds = new ArrayList<>();

            for (IncomingMessageStatus messageStatus : result) {
                if (!groupIds.contains(messageStatus.getGroupId())) {
                    groupIds.add(messageStatus.getGroupId());
                }
            }

            boolean accepted = false;
            for (String groupId : groupIds) {

                RealmResults<IncomingMessageStatus> resultGroups = realm.where(IncomingMessageStatus.class).equalTo("status", status).equalTo("type", StatusType.GROUP).equalTo("groupId", groupId).findAll();
                if (resultGroups.size() > 0) {

                    List<String> ids = new ArrayList<>();

                    for (IncomingMessageStatus messageStatus : resultGroups) {
                        ids.add(messageStatus.getId());
                        MyLog.e(TAG, "ttt_receivedGroupMessageStatus sending: " + messageStatus.getId());
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("uuids", ids.toArray());

                    try {
                        if (status.equals(READ)) {
                            Response<ResponseBody> response = App.getApi().sendGroupMessageRead(groupId, params).execute();
                            MyLog.e(TAG, "ttt_sendGroupMessageRead msg = " + response.message());

                            if (response.isSuccessful() && response.code() == 200) {
                                accepted = true;
                                realm.beginTransaction();
                                RealmResults<IncomingMessageStatus> resultDel = realm.where(IncomingMessageStatus.class).in("id", ids.toArray(new String[0])).findAll();
                                resultDel.deleteAllFromRealm();
                                realm.commitTransaction();
                            }
                            // A 502 ends the pass for every remaining group, without a follow-up
                            // pass.
                            if (response.code() == 502) {
                                realm.close();
                                return;
                            }
                        } else {
                            Response<ResponseBody> response = App.getApi().sendGroupMessageDelivered(groupId, params).execute();
                            MyLog.e(TAG, "ttt_sendGroupMessageDelivered msg = " + response.message());

                            if (response.isSuccessful() && response.code() == 200) {
                                accepted = true;
                                realm.beginTransaction();
                                RealmResults<IncomingMessageStatus> resultDel = realm.where(IncomingMessageStatus.class).in("id", ids.toArray(new String[0])).findAll();

                                for (IncomingMessageStatus statusDel : resultDel) {
                                    // status is DELIVERED here, so this writes
                                    // "delivered_success", the same value the private path uses.
                                    statusDel.setStatus(status + "_success");
                                }
                                MyLog.e(TAG, "ttt_:" + status  + " success count: " + resultDel.size());
                                realm.commitTransaction();
                            }
                            if (response.code() == 502) {
                                realm.close();
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            realm.close();
            // The follow-up pass selects rows still at this status, so a group that failed with a
            // code other than 502 is sent again. Example: group A returns 200 and group B 500, so
            // the next pass resends B; the chain stops at a pass where no group is accepted.
            if (accepted) sendStatuses(status);
        } else {
            realm.close();
        }
    }

    /**
     * Sends the PRIVATE rows of the batch in one socket call. Ids are copied into plain lists
     * first because the caller closes its realm right after this returns, before the callback
     * runs.
     */
    private void sendPrivateMessageStatuses(String status, RealmResults<IncomingMessageStatus> result) {
        List<String> messageIds = new ArrayList<>();
        JSONArray messageJSONIds = new JSONArray();

        for (IncomingMessageStatus messageStatus : result) {
            if (messageStatus.getType() == StatusType.PRIVATE) {
                messageIds.add(messageStatus.getId());
                messageJSONIds.put(messageStatus.getId());
            }
        }

        if (messageIds.size() > 0) {
            MyLog.e(TAG, "SocketManager changeMessageStatus");

            SocketManager.getInstance().changeMessageStatus(status, messageJSONIds, new SocketManager.Callback() {
                @Override
                public void onSuccess() {
                    // Opens its own realm, as the caller's has been closed by now.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // Read rows are deleted; delivered rows are marked "delivered_success" and
                    // kept so they can later turn read.
                    if (status.equals(READ)) {
                        RealmResults<IncomingMessageStatus> resultDel = realm.where(IncomingMessageStatus.class).in("id", messageIds.toArray(new String[0])).findAll();

                        MyLog.e(TAG, "success read count: " + resultDel.size());
                        resultDel.deleteAllFromRealm();
                    } else {
                        RealmResults<IncomingMessageStatus> resultDel = realm.where(IncomingMessageStatus.class).in("id", messageIds.toArray(new String[0])).findAll();

                        for (IncomingMessageStatus statusDel : resultDel) {
                            statusDel.setStatus("delivered_success");
                        }
                        MyLog.e(TAG, "success delivered count: " + resultDel.size());
                    }
                    realm.commitTransaction();
                    realm.close();
                    // Another pass for rows saved meanwhile; the chain ends when none of this
                    // status remain or the socket is down.
                    sendStatuses(status);
                }

                @Override
                public void onFail() {
                }
            });
        }
    }

    /**
     * Same burst throttle as sendDeliveredStatuses, using handlerRead and handlerReadTime.
     */
    private void sendReadStatuses() {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handlerRead == null || System.currentTimeMillis() - handlerReadTime > TimeUnit.SECONDS.toMillis(10)) {
                    handlerReadTime = System.currentTimeMillis();
                    sendStatuses(READ);
                    handlerRead = new Handler();
                    handlerRead.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        sendStatuses(READ);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Ids collected between sends; the ids of a batch leave it after the server accepts that
     * batch.
     */
    private JSONArray notificationIds;

    /**
     * Appends on the caller's thread, then schedules one send 1000 ms later unless one was
     * scheduled in the last 10 s and is still pending. Unlike the receipt bursts, nothing goes out
     * at once, so ids arriving together share one request. Example: ids at 0, 0.2 and 0.5 s go out
     * as one batch of three at 1 s.
     */
    public void sendChangedMesStatusesNotification(String id) {
        if (notificationIds == null) {
            // Created lazily; sendChangedStatuses is only scheduled after an id is added, so it
            // never sees null.
            notificationIds = new JSONArray();
        }
        notificationIds.put(id);
        MyLog.e(TAG, "sendChangedMesStatusesNotification = " + id);

        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handlerNotification == null || System.currentTimeMillis() - handlerNotificationTime > TimeUnit.SECONDS.toMillis(10)) {
                    handlerNotification = new Handler();
                    handlerNotificationTime = System.currentTimeMillis();
                    handlerNotification.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        sendChangedStatuses();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Runs on the UI thread when the handler fires, and again from the socket callback after a
     * success.
     */
    private void sendChangedStatuses()    {
        MyLog.e(TAG, "send notif: " + notificationIds.length());
        if (notificationIds.length() > 0) {
            MyLog.e(TAG, "SocketManager sendChangedStatuses");
            // Counted before sending because new ids can join the buffer while the request is
            // open.
            final int sent = notificationIds.length();
            SocketManager.getInstance().sendChangedMessageStatusesNotification(notificationIds, new SocketManager.Callback() {
                @Override
                public void onSuccess() {
                    // Only the sent ids leave the buffer; ids added while the request was in
                    // flight stay in it.
                    for (int i = 0; i < sent; i++) notificationIds.remove(0);
                    // This call sends the ids added meanwhile; with the buffer empty it takes the
                    // else branch and clears handlerNotification, so the next id schedules a new
                    // send.
                    sendChangedStatuses();
                }

                @Override
                public void onFail() {
                    // The ids stay in the buffer and go out with the batch that the next id
                    // schedules.
                    handlerNotification = null;
                }
            });
        } else {
           handlerNotification = null;
        }
    }

    /**
     * Runs the blocking request on a new thread, asking for the status of one message in its
     * dialog. The callback fires on the UI thread only on HTTP 200 with a non-empty parsed list;
     * otherwise nothing is reported.
     */
    public void getMessageStatus(Message message, MyCallback myCallback) {
        String groupId = message.getDialogId();
        String messageId = message.getId();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> ids = new ArrayList<>();
                ids.add(messageId);

                Map<String, Object> params = new HashMap<>();
                params.put("uuids", ids.toArray());

                try {
                    Response<ResponseBody> response = App.getApi().getGroupMessageStatus(groupId, params).execute();
                    if (response.code() == 200) {
                        List<GroupMessageStatus> list = ApiUtils.getGroupMessageStatus(response.body());
                        if (list != null && list.size() > 0) {
                            Realm realm = Realm.getDefaultInstance();

                            realm.beginTransaction();
                            // Only the first entry is used, since a single uuid was requested.
                            GroupMessageStatus status = list.get(0);
                            GroupMessageStatus exist = realm.where(GroupMessageStatus.class).equalTo("uuid", status.getUuid()).findFirst();

                            if (exist != null) {
                                // Stored liked users are added to the fetched list before the
                                // upsert, so the write keeps them.
                                status.getUsersLiked().addAll(exist.getUsersLiked());
                            }

                            MyLog.e(TAG, " d:" + status.getDeliveredCount() + " r:" + status.getReadCount());
                            realm.copyToRealmOrUpdate(status);
                            realm.commitTransaction();
                            realm.close();

                            AndroidUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // status is the parsed unmanaged object, not the managed copy,
                                    // so it stays readable after the realm is closed.
                                    myCallback.onResult(status);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Receives the fetched status on the UI thread; it is not called when the request fails.
     */
    public interface MyCallback {
        void onResult(GroupMessageStatus status);
    }

}
