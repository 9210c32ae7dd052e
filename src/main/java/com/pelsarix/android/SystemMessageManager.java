/*
 * Handles system messages: each message's type picks the manager to refresh and, for sheets,
 * albums and photos, the notification to show, and then the message's _id is reported as
 * delivered. A JSONException at any step, such as a missing type, payload or _id, ends handling
 * there and skips the delivery report. Types not listed fall through the switch and are only
 * acknowledged.
 */
package com.pelsarix.android;

import com.pelsarix.android.company.CompanyManager;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.photobank.PhotobankManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.sheet.SheetManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageManager {

    private static volatile SystemMessageManager instance;
    private final String TAG = "SystemMessageManager";
    /**
     * Type names compared with the message's type field; as constant strings they can serve as
     * switch labels.
     */
    private final String CONTACT_JOINED = "contactJoinedPager";
    private final String USER_PROFILE_CHANGED = "userProfileChanged";
    private final String COMPANY_INVITATION = "companyInvitation";
    private final String MENTORSHIP_REQUEST = "mentorshipRequest";
    private final String MENTORSHIP_UPDATED = "mentorshipUpdated";
    private final String NEW_SHEET = "newSheet";
    private final String GROUP_UPDATED = "groupUpdated";
    private final String NEW_ALBUM = "newAlbum";
    private final String NEW_COMMENT = "newComment";
    private final String NEW_PHOTO = "newPhoto";

    public static SystemMessageManager getInstance() {
        SystemMessageManager localInstance = instance;
        if (localInstance == null) {
            synchronized (SystemMessageManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SystemMessageManager();
                }
            }
        }
        return localInstance;
    }

    public void received(JSONObject data) {
        try {
            switch (data.getString("type")) {
                // Both user events read just userId from the payload and reload that user.
                case CONTACT_JOINED:
                case USER_PROFILE_CHANGED: updateUser(data.getJSONObject("payload")); break;
                case COMPANY_INVITATION: CompanyManager.getInstance().receivedInvitation(data); break;
                case MENTORSHIP_REQUEST: CompanyManager.getInstance().receivedRequests(); break;
                case MENTORSHIP_UPDATED: CompanyManager.getInstance().mentorUpdated(data); break;

                // The feed is refreshed on every album event, while the notification itself may be
                // dropped by the 30 s window in newAlbum.
                case NEW_ALBUM:
                    PhotobankManager.getInstance().getFeed();
                    NotificationHelper.getInstance().newAlbum();
                    break;
                case NEW_PHOTO:
                    PhotobankManager.getInstance().getFeed();
                    NotificationHelper.getInstance().newAlbumPhotos();
                    break;
                case NEW_SHEET:
                    SheetManager.getInstance().loadSheets();
                    NotificationHelper.getInstance().newSheet();
                    Prefs.getInstance().setNewSheet(true);
                    break;
                case GROUP_UPDATED:
                    String groupId = data.getJSONObject("payload").getString("groupId");
                    Dialog group = GroupManager.getInstance().loadGroupById(groupId);
                    // A group that fails to load leaves the stored one untouched, and the message
                    // is still acknowledged.
                    if (group == null) break;
                    // The loaded group replaces the stored one, keeping its last message preview.
                    Realm realm = Realm.getDefaultInstance();
                    Dialog stored = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
                    realm.beginTransaction();
                    // copyToRealmOrUpdate writes every field of the loaded group over the stored
                    // row, so the preview fields are copied in first or they would be lost.
                    if (stored != null) {
                        group.setLastMessage(stored.getLastMessage());
                        group.setTime(stored.getTime());
                        group.setMessageStatus(stored.getMessageStatus());
                    }
                    realm.copyToRealmOrUpdate(group);
                    realm.commitTransaction();
                    realm.close();
                    break;
            }
            // Reached after any handled or unknown type; the id is read only here, so a message
            // without _id is handled but never acknowledged.
            String id = data.getString("_id");
            MyLog.e(TAG, "SocketManager sysMessageDelivered");
            SocketManager.getInstance().sysMessageDelivered(id);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Catches its own JSONException, so a payload without userId still lets received acknowledge
     * the message; a missing payload, though, throws in received.
     */
    private void updateUser(JSONObject payload) {
        try {
            String userId = payload.getString("userId");
            UsersManager.getInstance().updateUser(userId);
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
