/*
 * Keeps the bot chat's local Realm store in step with the server and seeds the Health Bot
 * conversation, through a lazily created shared instance. Bot lists come from the API either
 * synchronously or by callback and are upserted by saveBots, which also adds three welcome
 * messages the first time a bot named "Health Bot" is stored. Chat messages are written with a
 * random local id and the current time, and the time orders them in getHealthBotMessages. Some
 * writes run on their own threads and pause between messages, so replies show up one by one in any
 * live query over the same data.
 */
package com.pelsarix.android.bot;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.bot.model.Bot;
import com.pelsarix.android.bot.model.BotList;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BotsManager {

    private final String TAG = "BotsManager";
    /**
     * Volatile is needed for the double-checked locking in getInstance: without it another thread
     * could see a non-null reference before the constructor has finished.
     */
    private static volatile BotsManager instance = null;
    private Context context;

    public static final String BOT_HEALTH = "health_bot";

    /**
     * Takes the application context, so string resources can be resolved from any thread without
     * holding on to an activity.
     */
    public BotsManager() {
        context = App.applicationContext;
    }

    public static BotsManager getInstance() {
        // Reading the volatile field into a local means the common path, where the instance
        // already exists, reads it only once.
        BotsManager localInstance = instance;
        if (localInstance == null) {
            synchronized (BotsManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BotsManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Blocking: Retrofit's execute() does the request on the calling thread, so this must not run
     * on Android's main thread. The server is only asked when no bot with botId is stored locally;
     * the whole company list is then upserted directly, without the Health Bot welcome seeding
     * that saveBots does.
     */
    public void loadBotsOfCompany(String companyId, String botId) {
        Realm realm = Realm.getDefaultInstance();
        Bot bot = realm.where(Bot.class).equalTo("id", botId).findFirst();
        if (bot == null) {
            try {
                Response<BotList> response = App.getApi().getBots(companyId).execute();
                MyLog.e(TAG, "getBots code = " + response.code() + " " + response.message());
                BotList botList = response.body();
                // Failed or empty responses leave the store untouched, and an IOException is only
                // printed, so the caller gets no sign of failure.
                if (response.isSuccessful() && response.code() == 200 && botList != null) {
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(botList.getBots());
                    realm.commitTransaction();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        realm.close();
    }

    /**
     * Asynchronous variant: Retrofit delivers onResponse on Android's main thread, so saveBots and
     * its Realm writes run there.
     */
    public void getBots(String companyId) {
        App.getApi().getBots(companyId).enqueue(new Callback<BotList>() {
            @Override
            public void onResponse(@NonNull Call<BotList> call, @NonNull Response<BotList> response) {
                MyLog.e(TAG, "getBots code = " + response.code());
                // Only HTTP 200 with a body is saved; any other code is only logged.
                if (response.code() == 200) {
                    BotList botList = response.body();
                    if (botList != null) {
                        saveBots(botList.getBots());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BotList> call, @NonNull Throwable t) {
                MyLog.e(TAG, "getBots onFailure = " + t.getMessage());
            }
        });
    }

    /**
     * Receives the raw reviewsCount value as a string, not parsed into a number.
     */
    public interface CountCallback {
        void onFinished(String result);
    }

    /**
     * The callback fires only on HTTP 200; on other codes or network failure it is never called,
     * so callers must not wait on it.
     */
    public void loadReviewCount(String botId, final CountCallback callback) {
        App.getApi().getReviewsCount(UserConfig.getCompanyId(), botId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "getReviewsCount code = " + response.code());
                if (response.code() == 200) {
                    String result = ApiUtils.get("reviewsCount", response.body());
                    callback.onFinished(result);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                MyLog.e(TAG, "getReviewsCount onFailure = " + t.getMessage());
            }
        });
    }

    // Health Bot

    public Bot getHealthBot() {
        // This Realm is not closed: the returned managed object, found by the exact name "Health
        // Bot", stays readable only while its Realm is open, and it is null if no such bot is
        // stored.
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Bot.class).equalTo("name", "Health Bot").findFirst();
    }

    /**
     * Uses the caller's Realm, so the caller owns its thread and lifecycle.
     */
    public Bot getBot(Realm realm, String botId) {
        return realm.where(Bot.class).equalTo("id", botId).findFirst();
    }

    public void saveBots(List<Bot> bots) {
        // A null or empty list does nothing, including no welcome seeding.
        if (bots != null && bots.size() > 0) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(bots);
            realm.commitTransaction();
            // The loop after this reads the caller's list, not managed Realm objects, so it still
            // works once the Realm is closed.
            realm.close();
            for (Bot bot : bots) {
                MyLog.e(TAG, "bot: " + bot.getName());
                // The name check is exact and case-sensitive; each matching bot gets its welcome
                // messages seeded.
                if (bot.getName().equals("Health Bot")) {
                    saveHealthBotWelcome(bot.getId());
                }
            }
        }
    }

    /**
     * Adds the three welcome texts only when the bot has no messages at all, so repeated syncs do
     * not duplicate them. Within one transaction they get nearly equal timestamps, so their sort
     * order by time may not follow the order written.
     */
    private void saveHealthBotWelcome(String botId) {
        Realm realm = Realm.getDefaultInstance();
        int count = realm.where(BotMessage.class).equalTo("botId", botId).findAll().size();
        if (count == 0) {
            realm.beginTransaction();
            realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_message1), MessageType.VIEW_TYPE_TEXT_RECEIVED));
            realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_message2), MessageType.VIEW_TYPE_TEXT_RECEIVED));
            realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_message3), MessageType.VIEW_TYPE_TEXT_RECEIVED));
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Builds an unmanaged message; callers copy it into Realm inside their own transaction.
     */
    private BotMessage getBotMessage(String botId, String body, int viewType) {
        // A fresh UUID per message makes localId unique, which setLiked and deleteBotMessages rely
        // on.
        String localId = UUID.randomUUID().toString();
        BotMessage message = new BotMessage();
        message.setLocalId(localId);
        message.setBody(body);
        message.setBotId(botId);
        // Wall-clock milliseconds; getHealthBotMessages sorts on this field.
        message.setTime(System.currentTimeMillis());
        message.setViewType(viewType);
        return message;
    }

    public void saveNoReviews(String botId, int variant) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A variant of 1 picks the first text; every other value, including 0 or 2, picks the
        // second.
        if (variant == 1) {
            realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_no_reviews1), MessageType.VIEW_TYPE_TEXT_RECEIVED));
        } else {
            realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_no_reviews2), MessageType.VIEW_TYPE_TEXT_RECEIVED));
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Stores the user's own review locally under the given reviewId; copyToRealmOrUpdate replaces
     * an existing review with the same id instead of adding a second one.
     */
    public void saveMyReview(String botId, String title, String body, List<Media> mediaList, String reviewId) {
        Review review = new Review();
        review.setId(reviewId);
        review.setTitle(title);
        review.setBody(body);
        review.setAuthorId(UserConfig.getUserId());
        review.setAuthorName(UserConfig.currentUser.getName());
        // Formats the current instant as UTC ISO-8601 with milliseconds and a literal Z, for
        // example ending in ".123Z"; a new formatter is made per call because SimpleDateFormat is
        // not thread-safe.
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        review.setCreatedAt(iso.format(new java.util.Date()));
        RealmList<Media> mediaRealmList = new RealmList<>();
        mediaRealmList.addAll(mediaList);
        review.setMedia(mediaRealmList);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(review);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Posts a sent message of a fixed prefix plus the title, then a received reply, on a
     * background thread with its own Realm instance, since Realm instances are bound to the thread
     * that opened them.
     */
    public void saveNewReview(final String botId, final String title) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pauses before each write space the two messages' timestamps by about 500
                    // ms, so the sent message sorts before the reply and they appear one after the
                    // other.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.copyToRealm(getBotMessage(botId, "Новый результат: " + title, MessageType.VIEW_TYPE_TEXT_SENT));
                realm.commitTransaction();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                realm.beginTransaction();
                realm.copyToRealm(getBotMessage(botId, context.getString(R.string.bot_health_add_reviews), MessageType.VIEW_TYPE_TEXT_RECEIVED));
                realm.commitTransaction();
                realm.close();
            }
        }).start();
    }

    /**
     * Returns a live, time-ascending result without invisible messages; its Realm is left open
     * because closing it would make the results unreadable.
     */
    public RealmResults<BotMessage> getHealthBotMessages(String botId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(BotMessage.class).equalTo("botId", botId).notEqualTo("viewType", MessageType.VIEW_TYPE_INVISIBLE).sort("time").findAll();
    }

    /**
     * Despite the name, this looks up a BotMessage by localId; it returns null when none matches.
     */
    public BotMessage getReviewByLocalId(String localId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(BotMessage.class).equalTo("localId", localId).findFirst();
    }

    public Review getReviewById(String reviewId) {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Review.class).equalTo("id", reviewId).findFirst();
    }

    /**
     * Writes synchronously on the calling thread, with the sent view type.
     */
    public void saveOutgoingBotMessage(final String botId, String messageBody) {
        BotMessage botMessage = getBotMessage(botId, messageBody, MessageType.VIEW_TYPE_TEXT_SENT);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(botMessage);
        realm.commitTransaction();
        realm.close();
    }

    public interface MyCallback {
        void onFinished();
    }

    /**
     * Each incoming message is stamped about 400 ms apart in its own transaction, so for three
     * messages the callback runs roughly 1.2 s later on the UI thread. The caller's objects are
     * changed: localId, botId, time and view type are overwritten.
     */
    public void saveIncomingBotMessages(final String botId, final List<BotMessage> botMessages, final MyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                for (BotMessage message : botMessages) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    realm.beginTransaction();
                    // A new UUID on each call, so messages stored before are never overwritten by
                    // this upsert.
                    message.setLocalId(UUID.randomUUID().toString());
                    message.setBotId(botId);
                    message.setTime(System.currentTimeMillis());
                    message.setViewType(MessageType.VIEW_TYPE_TEXT_RECEIVED);
                    realm.copyToRealmOrUpdate(message);
                    realm.commitTransaction();
                }
                // The callback runs only after every message is committed; the Realm is closed on
                // this worker thread, where it was opened.
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished();
                    }
                });
                realm.close();
            }
        }).start();
    }

    /**
     * Marks the message with this localId as liked; an unknown id is a no-op.
     */
    public void setLiked(String localId) {
        Realm realm = Realm.getDefaultInstance();
        BotMessage message = realm.where(BotMessage.class).equalTo("localId", localId).findFirst();
        // The query returns a managed object, so setting liked inside the transaction is what
        // saves it.
        if (message != null) {
            realm.beginTransaction();
            message.setLiked(true);
            realm.copyToRealmOrUpdate(message);
            realm.commitTransaction();
        }
        realm.close();
    }

    /**
     * Requests one review from the server; the response is only logged and nothing is stored.
     */
    public void reviewViewed(String botId, String reviewId) {
        App.getApi().getReview(UserConfig.getCompanyId(), botId, reviewId).enqueue(new Callback<BotMessage>() {
            @Override
            public void onResponse(@NonNull Call<BotMessage> call, @NonNull Response<BotMessage> response) {
                MyLog.e(TAG, "reviewViewed code = " + response.code());
            }

            @Override
            public void onFailure(@NonNull Call<BotMessage> call, @NonNull Throwable t) {
                MyLog.e(TAG, "reviewViewed onFailure = " + t.getMessage());
            }
        });
    }

    /**
     * Deletes every message with the invisible view type, across all bots, in one transaction.
     */
    public void deleteReviews() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(BotMessage.class)
                .equalTo("viewType", MessageType.VIEW_TYPE_INVISIBLE)
                .findAll()
                .deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Matches on localId only, so it works for managed and unmanaged copies of the messages alike.
     */
    public void deleteBotMessages(List<BotMessage> messages) {
        String[] ids = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            ids[i] = messages.get(i).getLocalId();
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // One in() query removes all matches in a single transaction; ids not in the store are
        // ignored.
        RealmResults<BotMessage> result = realm.where(BotMessage.class).in("localId", ids).findAll();
        result.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }
}
