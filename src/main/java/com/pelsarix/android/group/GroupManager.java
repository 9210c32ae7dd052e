/*
 * Keeps the local Realm copy of group chats in step with a REST server and with pushed group
 * events. Outgoing actions (create, rename, load info, send message, send review reply, like) go
 * through App.getApi() as Retrofit calls, and their response handlers write Dialog, Message or
 * GroupMessageStatus rows in Realm before reporting through Callback. Incoming JSON notifications
 * are recorded as delivered in IncomingMessageStatus rows, then routed either to per-user message
 * status updates or to membership changes. Membership changes refetch the group with a blocking
 * call and append a notification message whose text may be merged into the previous one. State is
 * shared only through the singleton instance, the default Realm and UserConfig's current user id.
 */
package com.pelsarix.android.group;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.App;
import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.Utilities;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.bot.BotsManager;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewManager;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.enums.StatusType;
import com.pelsarix.android.model.GroupInfo;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.GroupMessageStatus;
import com.pelsarix.android.model.table.IncomingMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps no group data in fields; every method re-queries the default Realm or the server, so
 * results always reflect what is stored at call time.
 */
public class GroupManager {

    private final String TAG = "GroupManager";
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed object, which double-checked locking needs.
     */
    private volatile static GroupManager instance;

    /**
     * Double-checked locking: the volatile field is read once into a local on the fast path, and
     * the lock is taken only while no instance exists yet, with a second check inside so two
     * racing threads still create just one.
     */
    public static GroupManager getInstance() {
        GroupManager localInstance = instance;
        if (localInstance == null) {
            synchronized (GroupManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GroupManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Reports the outcome of the asynchronous API calls below; onFail receives either the server's
     * reason text or a throwable's message, either of which may be null.
     */
    public interface Callback {
        void onFail(String error);
        void onSuccess();
    }

    /**
     * Creates the group on the server and, on success, stores a matching GROUP dialog locally with
     * the current user as creator, first member and sole admin. Example: members ["b","c"] gives a
     * stored member list ["me","b","c"] and admins ["me"]. The members list should hold only other
     * users, since the current user is prepended and would otherwise appear twice.
     */
    public void createGroup(String name, String avatar, List<String> members, Callback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("avatar", avatar);
        map.put("members", members.toArray());

        App.getApi().createGroup(map).enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "createGroup code = " + response.code() + " " + response.message());
                        // Only 201 counts as success; any other code, 200 included, is reported
                        // through onFail with the reason read from the error body.
                        if (response.code() == 201) {
                            // The new group's id is taken from the "_id" field of the response
                            // body and becomes the dialog's primary key.
                            String groupId = ApiUtils.get("_id", response.body());

                            Dialog dialog = new Dialog();
                            dialog.setId(groupId);
                            dialog.setType(DialogType.GROUP);
                            dialog.setName(name);
                            dialog.setAvatar(avatar);
                            // Starts with an empty last message and the device clock as time; both
                            // are later replaced when a groupCreated manipulation for this group
                            // is handled.
                            dialog.setLastMessage("");
                            dialog.setTime(System.currentTimeMillis());
                            dialog.setCreator(UserConfig.getUserId());
                            RealmList<String> membersList = new RealmList<>();
                            membersList.add(UserConfig.getUserId());
                            membersList.addAll(members);
                            dialog.setMembers(membersList);

                            RealmList<String> admins = new RealmList<>();
                            admins.add(UserConfig.getUserId());
                            dialog.setAdmins(admins);

                            // A fresh Realm is opened inside the callback because Realm instances
                            // are confined to the thread that opened them.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // The socket's groupCreated notification may have stored the group first.
                            realm.copyToRealmOrUpdate(dialog);
                            realm.commitTransaction();
                            realm.close();

                            // onSuccess is called only after the commit, so a caller that queries
                            // Realm from it already finds the new dialog.
                            callback.onSuccess();
                        } else {
                            String error = ApiUtils.getReason(response.errorBody());
                            callback.onFail(error);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "createGroup onFailure = " + t.getMessage());

                        // Network or parsing failures pass the throwable's message, which can be
                        // null.
                        callback.onFail(t.getMessage());
                    }
                });
    }

    /**
     * Sends a new name and avatar for group id; on 200 the stored dialog, if one exists, gets the
     * same values. onSuccess is still called when the dialog is not stored locally.
     */
    public void updateGroup(String id, String name, String avatar, Callback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("avatar", avatar);

        App.getApi().renameGroup(id, map).enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "updateGroup code = " + response.code() + " " + response.message());
                        if (response.code() == 200) {
                            Realm realm = Realm.getDefaultInstance();
                            // The dialog is a managed object, so the setters below only take
                            // effect inside the transaction opened next.
                            Dialog dialog = realm.where(Dialog.class).equalTo("id", id).findFirst();
                            if (dialog != null) {
                                realm.beginTransaction();
                                dialog.setName(name);
                                dialog.setAvatar(avatar);
                                realm.copyToRealmOrUpdate(dialog);
                                realm.commitTransaction();
                            }
                            realm.close();
                            callback.onSuccess();
                        } else {
                            String error = ApiUtils.getReason(response.errorBody());
                            callback.onFail(error);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "renameGroup onFailure = " + t.getMessage());

                        callback.onFail(t.getMessage());
                    }
                });
    }

    /**
     * Appends the given ids that the stored member list lacks (the socket's userAdded may have
     * stored them already). Nothing happens when the dialog is not stored locally.
     */
    public void updateGroupMembers(String id, List<String> members) {
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class).equalTo("id", id).findFirst();
        if (dialog != null) {
            realm.beginTransaction();
            // Building a new list from the stored one lets the contains check cover both stored
            // ids and ids added earlier in the same loop. Example: stored [a,b] and members
            // [b,c,c] give [a,b,c].
            RealmList<String> membersList = new RealmList<>();
            membersList.addAll(dialog.getMembers());
            for (String member : members) {
                if (!membersList.contains(member)) membersList.add(member);
            }
            dialog.setMembers(membersList);
            realm.copyToRealmOrUpdate(dialog);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Refreshes the passed dialog from the server's group info, overwriting members, admins,
     * review bot, creator, company, avatar and name, then saves it by primary key. Non-200 codes
     * report response.message(), the HTTP reason phrase, rather than the error body.
     */
    public void loadGroupInfo(final Dialog dialog, Callback callback) {
        App.getApi().getGroupInfo(dialog.getId())
                .enqueue(new retrofit2.Callback<GroupInfo>() {
                    @Override
                    public void onResponse(@NonNull Call<GroupInfo> call, @NonNull Response<GroupInfo> response) {
                        MyLog.e(TAG, "getGroupInfo code = " + response.code() + " " + response.message());

                        if (response.code() == 200) {
                            GroupInfo groupInfo = response.body();
                            if (groupInfo != null) {
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();

                                // Member and admin lists are replaced wholesale, so any local
                                // entry the server does not list is dropped.
                                RealmList<String> membersList = new RealmList<>();
                                membersList.addAll(groupInfo.getMembers());
                                dialog.setMembers(membersList);
                                RealmList<String> adminsList = new RealmList<>();
                                adminsList.addAll(groupInfo.getAdmins());
                                dialog.setAdmins(adminsList);
                                dialog.setReviewBot(groupInfo.getReviewBot());
                                dialog.setCreator(groupInfo.getCreator());
                                dialog.setCompanyId(groupInfo.getCompanyId());
                                dialog.setAvatar(groupInfo.getAvatar());
                                dialog.setName(groupInfo.getName());

                                realm.copyToRealmOrUpdate(dialog);
                                realm.commitTransaction();
                                realm.close();

                                callback.onSuccess();
                            }
                        } else {
                            callback.onFail(response.message());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<GroupInfo> call, @NonNull Throwable t) {
                        callback.onFail(t.getMessage());
                    }
                });
    }

    /**
     * Local-only update after leaving: removes the current user from the stored dialog's members,
     * sets its time and last message, and adds a notification message with the same text and time.
     * All of it happens in one transaction, so the dialog and the message appear together. Nothing
     * is done when the dialog is not stored.
     */
    public void leaveGroup(String id) {
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class).equalTo("id", id).findFirst();
        if (dialog != null) {
            realm.beginTransaction();

            RealmList<String> membersList = new RealmList<>();
            // Filters by the current user id. Example: [me,a,b] becomes [a,b]; a list without the
            // current user is copied unchanged.
            for (String m : dialog.getMembers()) {
                if (!m.equals(UserConfig.getUserId()))
                    membersList.add(m);
            }
            dialog.setMembers(membersList);
            dialog.setTime(System.currentTimeMillis());
            dialog.setLastMessage("Вы покинули группу");

            realm.copyToRealmOrUpdate(dialog);

            // Local notifications have no server id, so a random UUID serves as the primary key;
            // copyToRealm inserts rather than updates, which relies on that key being new.
            Message message = new Message(UUID.randomUUID().toString());
            message.setViewType(MessageType.VIEW_TYPE_NOTIFICATION);
            message.setType(MessageType.NOTIFICATION);
            message.setText(dialog.getLastMessage());
            message.setDialogId(dialog.getId());
            message.setTime(dialog.getTime());

            realm.copyToRealm(message);

            realm.commitTransaction();
        }
        realm.close();
    }


    // ------------------ Received Data -----------------------------
    public void receivedNotification(JSONObject obj) {
        // Every notification must carry "_id", "type" and "groupId"; a missing key throws
        // JSONException, which is caught here, so nothing is stored or handled.
        try {
            String notificationId = obj.getString("_id");
            String type = obj.getString("type");
            String groupId = obj.getString("groupId");
            // Duplicates are dropped here: an id already recorded returns before any handling. The
            // record is written before the handler runs, so a notification whose handling then
            // fails is still treated as received when it comes again.
            if (!saveNotificationAsDelivered(notificationId, groupId))
                return;

            // Types other than these two are recorded as delivered but otherwise ignored.
            switch (type) {
                case "messageStatus":
                    receivedMessageStatus(obj);
                    break;
                case "manipulation":
                    receivedManipulations(obj);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when an IncomingMessageStatus with this id already exists. Otherwise stores
     * one with status "delivered", type GROUP_NOTIFICATION and the group id, asks
     * MessageStatusManager to send delivered statuses, and returns true.
     */
    private boolean saveNotificationAsDelivered(String notificationId, String groupId) {
        Realm realm = Realm.getDefaultInstance();
        IncomingMessageStatus status = realm.where(IncomingMessageStatus.class).equalTo("id", notificationId).findFirst();
        if (status != null) {
            MyLog.e(TAG, "NOTIFICATION_HAS_ALREADY_RECEIVED_AND_SENT: " + status.getId() + " " + status.getStatus());

            realm.close();
            return false;
        }

        IncomingMessageStatus newStatus = new IncomingMessageStatus();
        newStatus.setId(notificationId);
        newStatus.setType(StatusType.GROUP_NOTIFICATION);
        newStatus.setStatus("delivered");
        newStatus.setGroupId(groupId);

        realm.beginTransaction();
        realm.copyToRealmOrUpdate(newStatus);
        realm.commitTransaction();
        realm.close();

        // Runs after the commit and after the Realm is closed, so the new record is already stored
        // when the delivered statuses are sent.
        MessageStatusManager.getInstance().sendDeliveredStatuses();

        return true;
    }

    /**
     * Payload needs uuid, userId and status. The per-user lists are updated first, then the
     * message's overall status is set with the parsed status and the event's createdAt time in
     * epoch form.
     */
    private void receivedMessageStatus(JSONObject obj) {
        try {
            JSONObject payload = obj.getJSONObject("payload");
            String uuid = payload.getString("uuid");
            String userId = payload.getString("userId");
            String status = payload.getString("status");

            incUsersMessageStatus(status, uuid, userId);

            String timeString = obj.getString("createdAt");
            RealmManager.getInstance().setMessageStatus(uuid, MessageStatus.parseStatus(status),
                    TimeUtils.getLongFromISO(timeString));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds userId to the message's delivered or read list according to the status text; the
     * contains checks keep each user at most once. Example: status "read" from user u on a message
     * whose read list is [u] leaves it [u]. Other status strings change no list, and a message not
     * stored locally is skipped.
     */
    private void incUsersMessageStatus(String status, String uuid, String userId) {
        Realm realm = Realm.getDefaultInstance();
        Message message = realm.where(Message.class).equalTo("id", uuid).findFirst();
        if (message != null) {
            MyLog.e(TAG, "new status: " + status + " " + message.getText() + " " + userId);

            realm.beginTransaction();
            if (status.equals("delivered") && !message.getUsersDelivered().contains(userId))
                message.getUsersDelivered().add(userId);
            if (status.equals("read") && !message.getUsersRead().contains(userId))
                message.getUsersRead().add(userId);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        }
        realm.close();
    }


    /**
     * Variant of receivedNotification that runs on Utilities.loadMessQueue instead of the caller's
     * thread and has no duplicate check: it handles the event first and records it as delivered
     * afterwards. The parameter is final because the anonymous Runnable reads it.
     */
    public void receivedNotification2(final JSONObject jsonObject) {
        Utilities.loadMessQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = jsonObject.getString("type");
                    String groupId = jsonObject.getString("groupId");

                    switch (type) {
                        case "messageStatus":
                            receivedMessageStatus(jsonObject);
                            break;
                        case "manipulation":
                            receivedManipulations(jsonObject);
                            break;
                    }

                    // "_id" is read only after handling, so a notification without it is still
                    // handled but never recorded as delivered.
                    String id = jsonObject.getString("_id");
                    MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(id,
                            StatusType.GROUP_NOTIFICATION, groupId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * True when a notification message with this dialog id and this exact millisecond time is
     * stored.
     */
    private boolean manipulationExists(String dialogId, long time) {
        Realm realm = Realm.getDefaultInstance();
        Message message = realm.where(Message.class).equalTo("dialogId", dialogId)
                .equalTo("time", time)
                .equalTo("type", MessageType.NOTIFICATION).findFirst();
        return message != null;
    }

    /**
     * Merges a burst of events into one line. If the newest message of the dialog is a
     * notification whose text contains start, the new name is appended and the time moved forward.
     * Example: "X added: Anna" plus "Boris" gives "X added: Anna, Boris". Returns true only when
     * it merged, after saving the fetched dialog (if any) with the merged text and time.
     */
    private boolean updateNotification(String dialogId, String start, String text, long time, Dialog dialog) {
        Realm realm = Realm.getDefaultInstance();
        // Takes the newest message of the dialog by time, whatever its type; the merge below
        // applies only when that newest message is itself a notification.
        Message message = realm.where(Message.class).equalTo("dialogId", dialogId)
                .sort("time", Sort.DESCENDING).findFirst();
        // contains, not startsWith, so the prefix matches anywhere in the text; prefixes that
        // differ, such as another actor's name, keep events in separate lines.
        if (message != null && message.getType().equals(MessageType.NOTIFICATION) && message.getText().contains(start)) {
            realm.beginTransaction();
            message.setText(message.getText() + ", " + text);
            message.setTime(time);
            realm.copyToRealmOrUpdate(message);
            if (dialog != null) {
                dialog.setTime(time);
                dialog.setLastMessage(message.getText());
                realm.copyToRealmOrUpdate(dialog);
            }
            realm.commitTransaction();
            realm.close();
            return true;
        }
        realm.close();
        return false;
    }

    /**
     * Handles a membership or setup event: parses actor (master), target (slave), type and server
     * time, fetches the group with a blocking call, builds the notice text, then saves the dialog
     * and appends a notification message. The payload must carry "slave" even for types that do
     * not use it, or parsing throws and nothing is saved.
     */
    private void receivedManipulations(JSONObject obj) {
        try {
            JSONObject payload = obj.getJSONObject("payload");
            String groupId = obj.getString("groupId");
            String timeString = obj.getString("createdAt");
            String master = payload.getString("master");
            // The server's createdAt is used as time rather than the device clock, so notices
            // follow server order.
            long time = TimeUtils.getLongFromISO(timeString);
            String slave = payload.getString("slave");
            String type = payload.getString("type");

            MyLog.e(TAG, "type: " + type + " " + groupId);
            // Stays empty when the actor is another user whose info UsersManager cannot return;
            // the dialog and notification are then saved with empty text.
            String newText = "";
            Dialog dialog = null;

            switch (type) {
                case "userAdded":
                    // loadGroupById blocks on the network and returns a new unmanaged dialog, or
                    // null on failure. A null dialog still lets updateNotification merge the
                    // message text; only the dialog save is skipped.
                    dialog = loadGroupById(groupId);

                    // Replaced by the target's local name, a second-person word when the target is
                    // the current user, or left as the raw id when the user is unknown.
                    slave = getSlaveName(slave);

                    if (master.equals(UserConfig.getUserId())) {
                        // After a merge the method returns at once; updateNotification has then
                        // saved the fetched dialog with the merged text.
                        if (updateNotification(groupId, "Вы добавили в группу: ", slave, time, dialog)) return;

                        newText = "Вы добавили в группу: " + slave;
                    } else {
                        User user = UsersManager.getInstance().getUserInfo(master);
                        if (user != null) {
                            // The prefix includes the actor's local name, so two different actors
                            // adding users in a row produce two separate lines.
                            String start = user.getNameLocal() + " добавил(a) в группу: ";
                            if (updateNotification(groupId, start, slave, time, dialog)) return;
                            newText = start + slave;
                        }
                    }
                    break;
                case "userRemoved":
                    dialog = loadGroupById(groupId);

                    slave = getSlaveName(slave);

                    if (master.equals(UserConfig.getUserId())) {
                        if (updateNotification(groupId, "Вы удалили из группу: ", slave, time, dialog)) return;

                        newText = "Вы удалили из группу: " + slave;

                    } else {
                        User user = UsersManager.getInstance().getUserInfo(master);
                        if (user != null) {
                            String start = user.getNameLocal() + " удалил из группы: ";
                            if (updateNotification(groupId, start, slave, time, dialog)) return;
                            newText = start + slave;
                        }
                    }
                    break;
                // Leaving is never merged: each leave gets its own notice, and the target field is
                // not used.
                case "userLeaved":
                    dialog = loadGroupById(groupId);
                    User user = UsersManager.getInstance().getUserInfo(master);
                    if (user != null) {
                        newText = user.getNameLocal() + " покинул группу";
                    }
                    break;
                case "groupCreated":
                    // When createGroup already stored this group, the dialog fetched here replaces
                    // it by primary key with the server's fields, keeping the unread count read
                    // inside loadGroupById.
                    dialog = loadGroupById(groupId);
                    if (master.equals(UserConfig.getUserId())) {
                        newText = "Вы создали группу";
                    } else {
                        User masterUser = UsersManager.getInstance().getUserInfo(master);
                        if (masterUser != null) {
                            newText = masterUser.getNameLocal() + " создал(a) группу";
                        }
                    }
                    break;
                case "reviewBotAdded":
                    dialog = loadGroupById(groupId);
                    if (master.equals(UserConfig.getUserId())) {
                        newText = "Вы добавили в группу бота";
                    } else {
                        User masterUser = UsersManager.getInstance().getUserInfo(master);
                        if (masterUser != null) {
                            newText = masterUser.getNameLocal() + " добавил(а) в группу бота";
                        }
                    }
                    break;
                case "userAdmin":
                    dialog = loadGroupById(groupId);

                    slave = getSlaveName(slave);

                    if (master.equals(UserConfig.getUserId())) {
                        if (updateNotification(groupId, "Вы назначили админом группы: ", slave, time, dialog)) return;

                        newText = "Вы назначили админом группы: " + slave;
                    } else {
                        User masterUser = UsersManager.getInstance().getUserInfo(master);
                        if (masterUser != null) {
                            String start = masterUser.getNameLocal() + " назначил админом: ";
                            if (updateNotification(groupId, start, slave, time, dialog)) return;
                            newText = start + slave;
                        }
                    }
                    break;
            }

            // Reached with null when the type is unknown or the group fetch failed; then neither
            // the dialog nor a notification is written.
            if (dialog == null)
                return;

            Realm realm = Realm.getDefaultInstance();

            realm.beginTransaction();
            dialog.setTime(time);
            dialog.setLastMessage(newText);

            // Replaces the stored dialog by primary key with the freshly fetched one, so its
            // members, admins and name come from the server at this moment.
            realm.copyToRealmOrUpdate(dialog);

            Message message = new Message(UUID.randomUUID().toString());
            message.setViewType(MessageType.VIEW_TYPE_NOTIFICATION);
            message.setType(MessageType.NOTIFICATION);
            message.setText(newText);
            message.setDialogId(dialog.getId());
            message.setTime(time);

            realm.copyToRealm(message);

            realm.commitTransaction();

            realm.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking fetch of group info, so it must run off the main thread. The stored unread count is
     * read first and copied into the new dialog, otherwise saving it would reset the count to 0.
     * Realm is closed before the network call so it is not held open while waiting. Returns null
     * for any code other than 200, a null body or an IOException.
     */
    public Dialog loadGroupById(String groupId) {
        try {
            int unreadCount = 0;
            Realm realm = Realm.getDefaultInstance();
            Dialog storedDialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
            if (storedDialog != null) {
                unreadCount = storedDialog.getUnreadCount();
            }
            realm.close();

            retrofit2.Response<GroupInfo> response = App.getApi().getGroupInfo(groupId).execute();
            MyLog.e(TAG, "loadGroupById code = " + response.code() + " " + response.message());

            GroupInfo groupInfo = response.body();
            // isSuccessful accepts any 2xx code; the extra check narrows success to exactly 200,
            // so for example a 204 with no body returns null.
            if (response.isSuccessful() && response.code() == 200 && groupInfo != null) {
                Dialog dialog = new Dialog();
                dialog.setId(groupId);
                dialog.setType(DialogType.GROUP);

                RealmList<String> membersList = new RealmList<>();
                membersList.addAll(groupInfo.getMembers());
                RealmList<String> adminsList = new RealmList<>();
                adminsList.addAll(groupInfo.getAdmins());

                dialog.setMembers(membersList);
                dialog.setAdmins(adminsList);
                dialog.setName(groupInfo.getName());
                dialog.setAvatar(groupInfo.getAvatar());
                dialog.setCompanyId(groupInfo.getCompanyId());
                dialog.setReviewBot(groupInfo.getReviewBot());
                dialog.setCreator(groupInfo.getCreator());
                dialog.setUnreadCount(unreadCount);

                // When the group has a review bot and a company, loading that company's bots is
                // started as a side effect of the fetch.
                if (groupInfo.getReviewBot() != null && groupInfo.getCompanyId() != null) {
                    BotsManager.getInstance().loadBotsOfCompany(groupInfo.getCompanyId(), groupInfo.getReviewBot());
                }

                return dialog;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Local-only: records botId as the stored group's review bot with the current user's company
     * id; nothing happens when the group is not stored.
     */
    public void addBotToGroup(String groupId, String botId) {
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
        if (dialog != null) {
            realm.beginTransaction();
            dialog.setReviewBot(botId);
            dialog.setCompanyId(UserConfig.getCompanyId());
            realm.copyToRealmOrUpdate(dialog);
            realm.commitTransaction();
        }
        realm.close();
    }


    // ------------------------ Send Data ------------------------------------
    public void sendGroupMessage(final String botId, final String groupId, Message message, Callback callback) {
        // Builds the send request: uuid, type and replyOn always, then either the encoded text as
        // "body" or, when an attachment exists, only the attachment's url, preview and size
        // without a body.
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", message.getId());
        map.put("type", message.getType());
        map.put("replyOn", message.getReplyOn());

        if (message.getAttachment() == null) {
            map.put("body", Encoder.encode(message.getText()));
        } else {
            Map<String, Object> attMap = new HashMap<>();
            attMap.put("url", message.getAttachment().getUrl());
            attMap.put("preview", message.getAttachment().getPreview());
            attMap.put("size", message.getAttachment().getSize());

            map.put("attachment", attMap);
        }

        // Logs null for attachment messages, since no "body" key is put for them.
        MyLog.e(TAG, "body:" + map.get("body"));

        App.getApi().sendGroupMessage(groupId, map)
                .enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "sendGroupMessage code = " + response.code() + " " + response.message());

                        // 200 carries reviews in the body, which are saved for botId and the group
                        // before success is reported; 201 is plain success; 204 reports success
                        // and then stores a no-review marker for the bot. Any other code fails
                        // with the error body's reason.
                        switch (response.code()) {
                            case 200:
                                MyLog.e(TAG, "THERE IS REVIEW");
                                // A body that parses to null still reaches onSuccess through the
                                // fall-through; only the saving is skipped.
                                List<Review> reviews = ApiUtils.get(response.body());
                                if (reviews != null)
                                    ReviewManager.getInstance().saveReceivedReviews(botId, reviews, groupId);
                                // falls through
                            case 201:
                                callback.onSuccess();
                                break;
                            case 204:
                                callback.onSuccess();
                                MyLog.e(TAG, "THERE IS NO REVIEW");
                                ReviewManager.getInstance().saveNoReviewMessage(botId, groupId);
                                break;
                            default:
                                String error = ApiUtils.getReason(response.errorBody());
                                callback.onFail(error);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "sendGroupMessage onFailure = " + t.getMessage());

                        callback.onFail(t.getMessage());
                    }
                });
    }

    /**
     * Posts to the same group message endpoint as sendGroupMessage but always sends the encoded
     * text, adds the attachment when present, and omits replyOn. Only 200 and 201 count as
     * success, and no review data is read from the response.
     */
    public void sendReviewMessage(final String groupId, Message message, Callback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", message.getId());
        map.put("type", message.getType());
        map.put("body", Encoder.encode(message.getText()));
        if (message.getAttachment() != null) {
            Map<String, Object> attMap = new HashMap<>();
            attMap.put("url", message.getAttachment().getUrl());
            attMap.put("preview", message.getAttachment().getPreview());
            attMap.put("size", message.getAttachment().getSize());

            map.put("attachment", attMap);
        }

        MyLog.e(TAG, "body:" + map.get("body"));

        App.getApi().sendGroupMessage(groupId, map)
                .enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "sendReviewMessage code = " + response.code() + " " + response.message());

                        switch (response.code()) {
                            case 200:
                            case 201:
                                callback.onSuccess();
                                break;
                            default:
                                String error = ApiUtils.getReason(response.errorBody());
                                callback.onFail(error);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "sendReviewMessage onFailure = " + t.getMessage());

                        callback.onFail(t.getMessage());
                    }
                });
    }


    // ------------------- Other -------------------------------------------
    private String getSlaveName(String slave) {
        if (slave.equals(UserConfig.getUserId())) {
            slave = "Вас";
        } else {
            User user = UsersManager.getInstance().getUserInfo(slave);
            if (user != null) {
                slave = user.getNameLocal();
            }
        }
        return slave;
    }

    /**
     * Sends a like for the message unless the current user is already in its stored liked list. On
     * 200 the like count and liked list are updated or a status row is created, and the three
     * views are switched to the liked state. Other codes and failures change neither Realm nor the
     * views.
     */
    public void likeMessage(final Message message, final View viewLike, final TextView textLikeCount, final ImageView imageLike) {
        Realm realm = Realm.getDefaultInstance();
        GroupMessageStatus status = realm.where(GroupMessageStatus.class).equalTo("uuid", message.getId()).findFirst();
        if (status != null && status.getUsersLiked().contains(UserConfig.getUserId())) {
            realm.close();
            return;
        }
        realm.close();

        Map<String, Object> map = new HashMap<>();
        map.put("uuid", message.getId());
        App.getApi().likeMessage(message.getDialogId(), map).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "likeMessage code = " + response.code() + " " + response.message());
                if (response.code() == 200) {
                    Realm realm = Realm.getDefaultInstance();
                    GroupMessageStatus status = realm.where(GroupMessageStatus.class).equalTo("uuid", message.getId()).findFirst();
                    if (status != null) {
                        // Checked again because the user may have been added while the request was
                        // in flight; without it the count would be raised twice.
                        if (!status.getUsersLiked().contains(UserConfig.getUserId())) {
                            realm.beginTransaction();
                            status.setLikeCount(status.getLikeCount() + 1);
                            status.getUsersLiked().add(UserConfig.getUserId());
                            realm.copyToRealmOrUpdate(status);
                            realm.commitTransaction();

                            viewLike.setVisibility(View.VISIBLE);
                            // Read after the commit, so it shows the incremented value: a count of
                            // 2 is shown as 3.
                            textLikeCount.setText(String.valueOf(status.getLikeCount()));
                            imageLike.setImageResource(R.drawable.ic_like_message_selected);
                            textLikeCount.setTextColor(ContextCompat.getColor(App.applicationContext, R.color.colorAccent));
                        }
                    } else {
                        // No status row exists yet, so one is created with a count of 1 and the
                        // current user as the only liker.
                        GroupMessageStatus newStatus = new GroupMessageStatus();
                        newStatus.setUuid(message.getId());
                        newStatus.setLikeCount(1);
                        newStatus.getUsersLiked().add(UserConfig.getUserId());

                        realm.beginTransaction();
                        realm.copyToRealm(newStatus);
                        realm.commitTransaction();

                        viewLike.setVisibility(View.VISIBLE);
                        textLikeCount.setText(String.valueOf(newStatus.getLikeCount()));
                        imageLike.setImageResource(R.drawable.ic_like_message_selected);
                        textLikeCount.setTextColor(ContextCompat.getColor(App.applicationContext, R.color.colorAccent));
                    }
                    realm.close();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                MyLog.e(TAG, "likeMessage onFailure = " + t.getMessage());
            }
        });
    }

}
