package com.pelsarix.android.botreview;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;

import io.realm.Realm;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * Local store of bot reviews, and of the review messages a review bot answers with in a group.
 */
public class ReviewManager {

    private final String TAG = "ReviewManager";
    private static volatile ReviewManager instance = null;

    public static ReviewManager getInstance() {
        ReviewManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ReviewManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ReviewManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Stored reviews with the same id are replaced. A null list is ignored.
     */
    public void saveReviews(List<Review> reviews) {
        if (reviews == null) return;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(reviews);
        realm.commitTransaction();
        realm.close();
    }

    public void deleteReviewById(String reviewId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Review.class).equalTo("id", reviewId).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Local lookup only, so it may run on the UI thread. As in BotsManager, the Realm instance is
     * left open because the returned review is read by the caller.
     */
    public Review getReviewById(String reviewId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Review.class).equalTo("id", reviewId).findFirst();
    }

    /**
     * Blocking: a review that is not stored is fetched from the bot of the user's company and
     * stored. Null when it is unknown or cannot be fetched.
     */
    public Review getReviewById(String reviewId, String botId) {
        Review review = getReviewById(reviewId);
        if (review != null || botId == null || UserConfig.getCompanyId() == null) {
            return review;
        }
        try {
            Response<Review> response = App.getApi().getReviewById(UserConfig.getCompanyId(), botId, reviewId).execute();
            MyLog.e(TAG, "getReviewById code = " + response.code());
            if (response.code() == 200 && response.body() != null) {
                review = response.body();
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(review);
                realm.commitTransaction();
                realm.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return review;
    }

    /**
     * Stores the reviews the bot answered with, and one received review message per review in the
     * group (the message text is the review id). The authors are stored as users, so the rows can
     * show their avatars without a request.
     */
    public void saveReceivedReviews(String botId, List<Review> reviews, String groupId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        long time = System.currentTimeMillis();
        for (Review review : reviews) {
            realm.copyToRealmOrUpdate(review);
            // One millisecond apart, so the messages keep the reply's order.
            saveReviewMessage(realm, review.getId(), review.getAuthorId(), groupId, time++, review.getTitle());
        }
        realm.commitTransaction();
        realm.close();
        for (Review review : reviews) {
            UsersManager.getInstance().saveReviewAuthor(review);
        }
    }

    /**
     * Stores a received review message with the text "0", which the chat shows as no_review.
     */
    public void saveNoReviewMessage(String botId, String groupId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        saveReviewMessage(realm, "0", botId, groupId, System.currentTimeMillis(),
                App.applicationContext.getString(R.string.no_review));
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Must run inside a transaction. The group's preview moves to the new message.
     */
    private void saveReviewMessage(Realm realm, String text, String fromId, String groupId, long time, String lastMessage) {
        Message message = new Message(UUID.randomUUID().toString());
        message.setType(MessageType.REVIEW);
        message.setViewType(MessageType.VIEW_TYPE_REVIEW_RECEIVED);
        message.setText(text);
        message.setFromId(fromId);
        message.setDialogId(groupId);
        message.setTime(time);
        realm.copyToRealm(message);

        Dialog dialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
        if (dialog != null) {
            dialog.setLastMessage(lastMessage);
            dialog.setTime(time);
            dialog.setMessageId(message.getId());
            dialog.setMessageStatus(MessageStatus.RECEIVED);
            realm.copyToRealmOrUpdate(dialog);
        }
    }
}
