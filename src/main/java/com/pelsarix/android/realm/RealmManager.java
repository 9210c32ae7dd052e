package com.pelsarix.android.realm;

import android.support.annotation.NonNull;

import com.pelsarix.android.App;
import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.Utilities;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewManager;
import com.pelsarix.android.contacts.ContactsUtils;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.enums.StatusType;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.model.table.Attachment;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores messages and dialog previews in the default Realm. Most methods open their own instance
 * and close it before returning; methods that take a Realm use the caller's instance and leave it
 * open.
 */
public class RealmManager {

    private static volatile RealmManager instance;
    private final String TAG = "RealmManager";

    public RealmManager() {
    }

    /**
     * Double-checked locking. The volatile field makes a fully built instance visible to other
     * threads, and the local copy means the common path reads the field only once.
     */
    public static RealmManager getInstance() {
        RealmManager i = instance;
        if (i == null) {
            synchronized (RealmManager.class) {
                i = instance;
                if (i == null) {
                    instance = i = new RealmManager();
                }
            }
        }
        return i;
    }

    /**
     * Returns the stored dialog when one exists, otherwise a new unmanaged one with type 0.
     * Changes to the new one are saved only if the caller copies it to the Realm inside a
     * transaction.
     */
    public Dialog getDialog(Realm realm, String dialogId) {
        Dialog dialog = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
        if (dialog == null) {
            dialog = new Dialog();
            dialog.setId(dialogId);
            dialog.setType(DialogType.PRIVATE);
        }
        return dialog;
    }


    /**
     * Both queries run before the transaction begins. An rTime of 0 keeps the stored status time.
     * The dialog whose preview points at this message gets the same status, so the list and the
     * chat show the same state.
     */
    public void setMessageStatus(String messageId, int status, long rTime) {
        Realm realm = Realm.getDefaultInstance();
        Message msg = realm.where(Message.class).equalTo("id", messageId).findFirst();
        // сообщение со статусом 4 не меняем
        if (msg != null && msg.getStatus() == MessageStatus.READ) {
            realm.close();
            return;
        }

        // Finds the dialog whose preview currently shows this message; there is none once a newer
        // message has become the preview.
        Dialog dialog = realm.where(Dialog.class).equalTo("messageId", messageId).findFirst();

        realm.beginTransaction();
        if (msg != null) {
            msg.setStatus(status);
            if (rTime != 0) {
                msg.setStatusTime(rTime);
            }
            realm.copyToRealmOrUpdate(msg);
        }
        if (dialog != null) {
            dialog.setMessageStatus(status);
            realm.copyToRealmOrUpdate(dialog);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * A null bodyUrl marks the upload failed (status 6, the same status
     * restoreUploadingDownloadingMessages gives an interrupted upload). Otherwise the URL replaces
     * the text and is stored on the attachment.
     */
    public Message setUploaded(String messageId, String bodyUrl) {
        Realm realm = Realm.getDefaultInstance();
        Message msg = realm.where(Message.class).equalTo("id", messageId).findFirst();
        realm.beginTransaction();
        if (msg != null) {
            msg.setText(bodyUrl);
            if (bodyUrl == null)
                msg.setStatus(MessageStatus.NOT_UPLOADED);
            else {
                Attachment attach = msg.getAttachment();

                // When the message had no attachment, a new one is created and the status is left
                // unchanged. Status 1 is set only in the else branch.
                if (attach == null) {
                    attach = new Attachment();
                    attach.setUrl(bodyUrl);
                    msg.setAttachment(attach);
                } else {
                    attach.setUrl(bodyUrl);
                    msg.setAttachment(attach);
                    msg.setStatus(MessageStatus.SENDING);
                }
            }
            realm.copyToRealmOrUpdate(msg);
        }
        realm.commitTransaction();
        realm.close();
        return msg;
    }

    /**
     * A null localUrl sets status 10, the same status an interrupted download gets. A path sets
     * status 9 only when an attachment exists; without one, the message is saved with no change.
     */
    public void setDownloaded(String messageId, String localUrl) {
        Realm realm = Realm.getDefaultInstance();
        Message msg = realm.where(Message.class).equalTo("id", messageId).findFirst();
        realm.beginTransaction();
        if (msg != null) {
            if (localUrl == null)
                msg.setStatus(MessageStatus.NOT_DOWNLOADED);
            else {
                Attachment attach = msg.getAttachment();
                if (attach != null) {
                    attach.setLocalUrl(localUrl);
                    msg.setAttachment(attach);
                    msg.setStatus(MessageStatus.DOWNLOADED);
                }
            }
            realm.copyToRealmOrUpdate(msg);
        }
        realm.commitTransaction();
        realm.close();

    }

    /**
     * View type 1 is what getViewType gives the current user's own text messages.
     */
    public Message saveTextMessage(User user, Dialog dialog, String text, String replyOn) {
        return saveMessage(user, dialog, text, replyOn, MessageType.VIEW_TYPE_TEXT_SENT, MessageType.TEXT);
    }

    /**
     * Status 1 marks the message as still sending; restoreSendingMessages turns any that remain
     * into 7. The message and the dialog preview are committed in one transaction, so the preview
     * always points at a stored message.
     */
    public Message saveMessage(User user, Dialog dialog, String text, String replyOn, int viewType, String type) {
        String messageId = UUID.randomUUID().toString();
        Message message = new Message(messageId);
        message.setViewType(viewType);
        message.setType(type);
        message.setText(text);
        message.setReplyOn(replyOn);
        message.setDialogId(dialog.getId());

        if (user != null) {
            message.setToId(user.getId());
        }

        message.setFromId(UserConfig.currentUser.getId());
        message.setTime(System.currentTimeMillis());
        message.setStatus(MessageStatus.SENDING);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(message);
        String lastMessageText = message.getText();

        // For a review message the text holds the review id. The preview shows the review title
        // instead of that id.
        if (type.equals(MessageType.REVIEW)) {
            lastMessageText = getLastMessageForReview(text);
        }

        dialog.setLastMessage(lastMessageText);
        dialog.setTime(message.getTime());
        dialog.setMessageId(message.getId());
        dialog.setMessageStatus(MessageStatus.SENDING);
        realm.copyToRealmOrUpdate(dialog);
        realm.commitTransaction();
        realm.close();
        return message;
    }

    /**
     * Falls back to the id itself when the review is not stored locally.
     */
    private String getLastMessageForReview(String reviewId) {
        Realm realm = Realm.getDefaultInstance();
        Review review = realm.where(Review.class).equalTo("id", reviewId).findFirst();
        String reviewTitle = reviewId;
        if (review != null) {
            reviewTitle = "Результат: " + review.getTitle();
        }
        realm.close();
        return reviewTitle;
    }

    public Message getMessageById(String messageId) {
        Realm realm = Realm.getDefaultInstance();
        Message message = realm.where(Message.class).equalTo("id", messageId).findFirst();
        realm.close();

        return message;
    }

    /**
     * A duration of 0 is used for media without a length.
     */
    public Message saveMediaMessage(User user, Dialog dialog, File fileToSend, String messageType) {
        return saveMediaMessage(user, dialog, fileToSend, messageType, 0);
    }

    // Сохраняем в базу данные об исходящем медиа сообщении (аудио, видео, картинка)
    // fileToSend - путь к временному файлу на телефоне
    // messageType - тип сообщения. Voice, image or video
    public Message saveMediaMessage(User user, Dialog dialog, File fileToSend, String messageType, int duration) {
        // id сообщения
        String messageId = UUID.randomUUID().toString();
        // The text stays empty until setUploaded stores the uploaded URL in it. The recipient is
        // the dialog id.
        Message newMessage = new Message(messageId);
        newMessage.setDialogId(dialog.getId());
        newMessage.setFromId(UserConfig.currentUser.getId());
        newMessage.setToId(dialog.getId());
        newMessage.setType(messageType);
        newMessage.setText("");
        newMessage.setViewType(getViewType(messageType, UserConfig.currentUser.getId()));
        newMessage.setTime(System.currentTimeMillis());
        // Status 5 means uploading. If the app stops before setUploaded runs,
        // restoreUploadingDownloadingMessages turns it into 6.
        newMessage.setStatus(MessageStatus.UPLOADING);

        Attachment attachment = new Attachment();
        attachment.setLocalUrl(fileToSend.getAbsolutePath());
        attachment.setDuration(duration);
        newMessage.setAttachment(attachment);

        MyLog.e(TAG, "newMessage = " + newMessage.getAttachment().getLocalUrl());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(newMessage);
        // The preview shows a label for the media type, never the file path.
        dialog.setLastMessage(MessageType.parseType(messageType));
        dialog.setTime(newMessage.getTime());
        dialog.setMessageId(newMessage.getId());
        dialog.setMessageStatus(MessageStatus.UPLOADING);
        realm.copyToRealmOrUpdate(dialog);
        realm.commitTransaction();
        realm.close();
        return newMessage;

    }

    /**
     * Fetches a sender who is not stored yet and saves them. The name comes from the phone
     * contacts when the login matches one; otherwise user status is set to 1 and the server name
     * is used. receivedMessage is then run again and now finds the sender. On failure or any code
     * other than 200 the message is not processed.
     */
    private void getUserInfo(final String senderId, final JSONObject data) {
        App.getApi().getUserById(senderId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                MyLog.e(TAG, "getUserInfo code = " + response.code());
                if (response.code() == 200) {
                    User remoteUser = response.body();
                    if (remoteUser != null) {
                        MyLog.e(TAG, "getUserInfo code = " + remoteUser.toString());
                        ContactsUtils contactsUtils = new ContactsUtils();
                        String localName = contactsUtils.getLocalName(remoteUser.getLogin());
                        if (localName != null) {
                            remoteUser.setNameLocal(localName);
                        } else  {
                            remoteUser.setUserStatus(1);
                            remoteUser.setNameLocal(remoteUser.getName());
                        }

                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(remoteUser);
                        realm.commitTransaction();
                        realm.close();

                        receivedMessage(data);
                    }
                }

            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * If the group is neither stored nor loadable, the method returns before the delivery status
     * is saved. A review that is missing locally or has no author is never stored, but it is still
     * saved as delivered.
     */
    private void receivedReviewMessage(final JSONObject data) {
        Realm realm = Realm.getDefaultInstance();
        try {
            String groupId = data.getString("groupId");
            Dialog dialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
            if (dialog == null) {
                // пытаемся загрузить информацию о группе
                dialog = GroupManager.getInstance().loadGroupById(groupId);

                if (dialog == null) {
                    realm.close();
                    return;
                }
            }

            String messageId = data.getString("uuid");
            String body = Encoder.decode(data.getString("body"));

            // The decoded body is the review id, looked up against the dialog's review bot.
            Review review = ReviewManager.getInstance().getReviewById(body, dialog.getReviewBot());

            MyLog.e(TAG, "review: " + review);
            if (review == null || review.getAuthorId() == null) {
                realm.close();
                MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.GROUP, groupId);
                return;
            }

            User reviewWriter = UsersManager.getInstance().getUserInfo(review.getAuthorId());

            String senderId = data.getString("senderId");
            String type = data.getString("type");

            Message newMessage = new Message(messageId);
            long createTime = TimeUtils.getLongFromISO(data.getString("createdAt"));
            // The stored type is always "review"; the view type still comes from the payload type
            // and the sender.
            newMessage.setType(MessageType.REVIEW);
            newMessage.setText(body);
            newMessage.setViewType(getViewType(type, senderId));
            newMessage.setDialogId(groupId);
            newMessage.setFromId(senderId);
            newMessage.setTime(createTime);

            String authorNamePrefix = "";

            if (reviewWriter != null) {
                authorNamePrefix = "<b>" + reviewWriter.getNameLocal() + ":</b> ";
            }

            realm.beginTransaction();
            dialog.setLastMessage(authorNamePrefix + review.getTitle());
            dialog.setTime(newMessage.getTime());
            dialog.setMessageId(newMessage.getId());
            dialog.setMessageStatus(MessageStatus.RECEIVED);
            // Unread applies only when this dialog is not open. Only the first unread message gets
            // the flag, which marks where unread messages begin. The count rises by one per
            // message, for example 0 -> 1 on the first and 1 -> 2 on the next.
            if (!UserConfig.currentDialogId.equals(dialog.getId())) {
                if (dialog.getUnreadCount() == 0) {
                    newMessage.setUnread(true);
                }
                dialog.setUnreadCount(dialog.getUnreadCount() + 1);
            }

            realm.copyToRealmOrUpdate(newMessage);
            realm.copyToRealmOrUpdate(dialog);
            realm.commitTransaction();
            // The notification is sent after the commit, so the message it points at is already
            // stored.
            if (!UserConfig.currentDialogId.equals(dialog.getId())) {
                NotificationHelper.getInstance().newMessage(newMessage);
            }
            realm.close();
            MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.GROUP, groupId);

        } catch (JSONException e) {
            e.printStackTrace();
            // A bad payload fails while reading it, before the Realm is closed above.
            realm.close();
        }
    }

    // Обработка полученного из сокета сообщения в группе
    public void receivedGroupMessage(JSONObject data) {
        // Runs on dialogsQueue, so group messages are handled one at a time off the caller's
        // thread.
        Utilities.dialogsQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    String messageId = data.getString("uuid");

                    String groupId = data.getString("groupId");

                    // A duplicate is saved as delivered again but not stored a second time.
                    if (messageExists(messageId)) {
                        MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.GROUP, groupId);
                        MyLog.e(TAG, "RECEIVED EXISTING MESSAGE");
                        return;
                    }

                    String senderId = data.getString("senderId");

                    // Looked up before the type check; review messages look up the review author
                    // themselves.
                    User sender = UsersManager.getInstance().getUserInfo(senderId);

                    String type = data.getString("type");

                    if (type.equals(MessageType.REVIEW)) {
                        receivedReviewMessage(data);
                        return;
                    }

                    Message newMessage = new Message(messageId);

                    // JSONObject.get throws when the key is absent, so a payload without replyOn
                    // or attachment ends in the JSONException branch and is neither stored nor
                    // saved as delivered.
                    if (data.get("replyOn") != JSONObject.NULL) {
                        newMessage.setReplyOn(data.getString("replyOn"));
                    }

                    String body = Encoder.decode(data.getString("body"));
                    long createTime = TimeUtils.getLongFromISO(data.getString("createdAt"));
                    Attachment attachment = null;

                    if (data.get("attachment") != JSONObject.NULL) {
                        JSONObject jAttach = data.getJSONObject("attachment");
                        attachment = new Attachment();
                        attachment.setUrl(jAttach.getString("url"));
                        attachment.setPreview(jAttach.getString("preview"));
                        attachment.setSize(jAttach.getInt("size"));
                        // An incoming attachment starts as status 10 (not downloaded), so the file
                        // is fetched only on request.
                        newMessage.setStatus(MessageStatus.NOT_DOWNLOADED);
                    }
                    newMessage.setType(type);
                    newMessage.setText(body);
                    newMessage.setViewType(getViewType(type, senderId));
                    newMessage.setDialogId(groupId);
                    newMessage.setFromId(senderId);
                    newMessage.setTime(createTime);
                    newMessage.setAttachment(attachment);
                    Realm realm = Realm.getDefaultInstance();

                    Dialog dialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
                    if (dialog == null) {
                        // пытаемся загрузить информацию о группе
                        dialog = GroupManager.getInstance().loadGroupById(groupId);

                        if (dialog == null) {
                            realm.close();
                            return;
                        }
                    }

                    // The preview is prefixed with the bold sender name only when the sender is
                    // known locally.
                    String authorNamePrefix = "";
                    if (sender != null) {
                        authorNamePrefix = "<b>" + sender.getNameLocal() + ":</b> ";
                    }

                    realm.beginTransaction();
                    // Text previews show the body; other types show a type label.
                    if (type.equals(MessageType.TEXT))
                        dialog.setLastMessage(authorNamePrefix + body);
                    else
                        dialog.setLastMessage(authorNamePrefix + MessageType.parseType(type));

                    dialog.setTime(newMessage.getTime());
                    dialog.setMessageId(newMessage.getId());
                    dialog.setMessageStatus(MessageStatus.RECEIVED);
                    if (!UserConfig.currentDialogId.equals(dialog.getId())) {

                        if (dialog.getUnreadCount() == 0) {
                            newMessage.setUnread(true);
                        }
                        dialog.setUnreadCount(dialog.getUnreadCount() + 1);
                    }

                    realm.copyToRealmOrUpdate(newMessage);
                    realm.copyToRealmOrUpdate(dialog);
                    realm.commitTransaction();
                    if (!UserConfig.currentDialogId.equals(dialog.getId())) {
                        NotificationHelper.getInstance().newMessage(newMessage);
                    }
                    realm.close();
                    MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.GROUP, groupId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Обработка полученного из сокета сообщения в персональном чате
    public void receivedMessage(JSONObject data) {
        // In a personal chat the dialog id is the sender id. This payload uses the "messageId"
        // key, where group payloads use "uuid".
        Realm realm = Realm.getDefaultInstance();
        try {
            String senderId = data.getString("senderId");

            User sender = realm.where(User.class).equalTo("id", senderId).findFirst();

            // The Realm is closed before the asynchronous fetch, which calls this method again
            // with the same data once the sender is saved.
            if (sender == null) {
                realm.close();
                getUserInfo(senderId, data);
                return;
            }

            String messageId = data.getString("messageId");
            if (messageExists(messageId)) {
                MyLog.e(TAG, "RECEIVED EXISTING MESSAGE");
                // For personal chats the delivery status is saved with 0 and no group id.
                MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.PRIVATE, null);
                realm.close();
                return;
            }

            Message newMessage = new Message(messageId);
            String body = Encoder.decode(data.getString("body"));
            String type = data.getString("type");

            long createTime = TimeUtils.getLongFromISO(data.getString("createdAt"));
            Attachment attachment = null;
            if (data.get("attachment") != JSONObject.NULL) {
                JSONObject jAttach = data.getJSONObject("attachment");
                attachment = new Attachment();
                attachment.setUrl(jAttach.getString("url"));
                attachment.setPreview(jAttach.getString("preview"));
                attachment.setSize(jAttach.getInt("size"));
                newMessage.setStatus(MessageStatus.NOT_DOWNLOADED);
            }

            newMessage.setType(type);
            newMessage.setText(body);
            newMessage.setViewType(getViewType(type, senderId));
            newMessage.setDialogId(senderId);
            newMessage.setToId(UserConfig.currentUser.getId());
            newMessage.setFromId(senderId);
            newMessage.setTime(createTime);
            newMessage.setAttachment(attachment);

            Dialog dialog = realm.where(Dialog.class).equalTo("id", senderId).findFirst();
            if (dialog == null) {
                dialog = new Dialog();
                dialog.setId(senderId);
                dialog.setType(DialogType.PRIVATE);
            }

            realm.beginTransaction();
            if (type.equals(MessageType.TEXT))
                dialog.setLastMessage(newMessage.getText());
            else
                dialog.setLastMessage(MessageType.parseType(type));
            dialog.setTime(newMessage.getTime());
            dialog.setMessageId(newMessage.getId());
            dialog.setMessageStatus(MessageStatus.RECEIVED);
            if (!UserConfig.currentDialogId.equals(dialog.getId())) {
                if (dialog.getUnreadCount() == 0) {
                    newMessage.setUnread(true);
                }
                dialog.setUnreadCount(dialog.getUnreadCount() + 1);
            }
            realm.copyToRealmOrUpdate(newMessage);
            realm.copyToRealmOrUpdate(dialog);
            realm.commitTransaction();
            if (!UserConfig.currentDialogId.equals(dialog.getId())) {
                NotificationHelper.getInstance().newMessage(newMessage);
            }
            realm.close();
            MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered(messageId, StatusType.PRIVATE, null);

        } catch (JSONException e) {
            if (realm != null) realm.close();
            e.printStackTrace();
        }
    }

    /**
     * Opens and closes its own instance, so it can be called outside any transaction.
     */
    private boolean messageExists(String messageId) {
        boolean result;
        Realm r = Realm.getDefaultInstance();
        Message msg = r.where(Message.class).equalTo("id", messageId).findFirst();
        result = msg != null;
        r.close();
        return result;
    }

    /* Определяем ViewType сообщения
    (для отображения байбликов и квадратиков разного цвета в зависимости от отправителя)
     */
    private int getViewType(String messageType, String senderId) {
        int result;
        if (senderId.equals(UserConfig.currentUser.getId())) {
            switch (messageType) {
                case MessageType.IMAGE:
                    result = MessageType.VIEW_TYPE_IMAGE_SENT;
                    break;
                case MessageType.VIDEO:
                    result = MessageType.VIEW_TYPE_VIDEO_SENT;
                    break;
                case MessageType.VOICE:
                    result = MessageType.VIEW_TYPE_VOICE_SENT;
                    break;
                case MessageType.REVIEW:
                    result = MessageType.VIEW_TYPE_REVIEW_SENT;
                    break;
                default: // текст и прочие типы
                    result = MessageType.VIEW_TYPE_TEXT_SENT;
                    break;
            }
        } else {
            switch (messageType) {
                case MessageType.IMAGE:
                    result = MessageType.VIEW_TYPE_IMAGE_RECEIVED;
                    break;
                case MessageType.VIDEO:
                    result = MessageType.VIEW_TYPE_VIDEO_RECEIVED;
                    break;
                case MessageType.VOICE:
                    result = MessageType.VIEW_TYPE_VOICE_RECEIVED;
                    break;
                case MessageType.REVIEW:
                    result = MessageType.VIEW_TYPE_REVIEW_RECEIVED;
                    break;
                default: // текст и прочие типы
                    result = MessageType.VIEW_TYPE_TEXT_RECEIVED;
                    break;
            }
        }

        return result;
    }

    // если какие-то сообщения имеют статус, указывающий что они находятся в процессе загрузки/скачивания меняем статус на "не залито" или "не скачано"
    public void restoreUploadingDownloadingMessages() {
        Realm realm = Realm.getDefaultInstance();
        List<Message> messages = realm.where(Message.class).equalTo("status", MessageStatus.UPLOADING).or().equalTo("status", MessageStatus.DOWNLOADING).findAll();

        if (messages.size() > 0) {
            realm.beginTransaction();
            for (Message message : messages) {
                if (message.getStatus() == MessageStatus.UPLOADING) {
                    message.setStatus(MessageStatus.NOT_UPLOADED);
                } else if (message.getStatus() == MessageStatus.DOWNLOADING) {
                    message.setStatus(MessageStatus.NOT_DOWNLOADED);
                }
            }
            realm.commitTransaction();
        }
        realm.close();
    }

    // не успевшие отправиться сообщения (статус 1) переходят в режим не отправлено (статус 7)
    public void restoreSendingMessages() {
        Realm realm = Realm.getDefaultInstance();
        List<Message> messages = realm.where(Message.class).equalTo("status", MessageStatus.SENDING).findAll();

        if (messages.size() > 0) {
            realm.beginTransaction();
            for (Message message : messages) {
                if (message.getStatus() == MessageStatus.SENDING) {
                    message.setStatus(MessageStatus.NOT_SENT);
                }
            }
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * The results belong to the caller's Realm and can be used only while it stays open.
     */
    public List<Message> getNotSentMessages(Realm realm) {
        // находим все сообщения со статусом "не отправлено"
        return realm.where(Message.class)
                .equalTo("status", MessageStatus.NOT_SENT)
                .findAll();

    }

    /*
        Удаляем сообщения и их файлы на телефоне
     */
    public void deleteMessages(String dialogId, List<Message> messages, Message lastDisplayedMessage) {

        MyLog.e(TAG, "lastMessage: " + lastDisplayedMessage.getText());
        String[] messagesToDelete = new String[messages.size()];

        boolean realmNeedsToUpdate = false;
        for (int i = 0; i < messages.size(); i++) {
            Message msg = messages.get(i);
            messagesToDelete[i] = msg.getId();

            // The preview is rebuilt only when the deleted messages include the one the caller
            // passed as last displayed.
            if (messagesToDelete[i].equals(lastDisplayedMessage.getId())) {
                realmNeedsToUpdate = true;
            }

            if (msg.getAttachment() != null) {
                FileUtils.deleteMessageFile(msg.getAttachment());
            }
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Message.class).in("id", messagesToDelete).findAll().deleteAllFromRealm();

        // если удаленное сообщение являлось последним в диалоге для превью диалога
        // то находим последнее сообщение в этом диалоге в БД и указываем его
        if (realmNeedsToUpdate) {

            // The newest remaining message by time becomes the preview.
            RealmResults<Message> remainingMessages = realm.where(Message.class)
                    .equalTo("dialogId", dialogId)
                    .sort("time", Sort.DESCENDING)
                    .findAll();

            Dialog dialog = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
            if (dialog != null) {
                if (remainingMessages.size() > 0) {
                    Message message = remainingMessages.first();
                    if (message != null) {
                        MyLog.e(TAG, "message to Set: " + message.getText());
                        dialog.setMessageId(message.getId());
                        dialog.setTime(message.getTime());
                        dialog.setMessageStatus(message.getStatus());
                        // Same preview rule as for incoming messages: text shows the body, other
                        // types show a label.
                        if (message.getType().equals(MessageType.TEXT))
                            dialog.setLastMessage(message.getText());
                        else
                            dialog.setLastMessage(MessageType.parseType(message.getType()));
                        realm.copyToRealmOrUpdate(dialog);
                    }
                } else {
                    // если после удаления в диалоге не осталось сообщений - удаляем из списка диалогов этот диалог
                   dialog.deleteFromRealm();
                }
            }
        }

        realm.commitTransaction();
        realm.close();
    }
}
