package com.pelsarix.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.pelsarix.android.api.PagerApi;
import com.pelsarix.android.base.ActivityLifecycleHandler;
import com.pelsarix.android.realm.MyMigration;
import com.pelsarix.android.utils.Prefs;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class App extends Application {

    public static Context applicationContext;
    /** Posts to the main looper. */
    public static Handler applicationHandler;

    private static volatile boolean applicationInited;
    private static PagerApi api;
    private static String apiBaseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(getMainLooper());
        // A new application instance starts uninitialised, even where the statics outlive the
        // previous one (as in tests).
        applicationInited = false;
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        initApp();
    }

    /**
     * Makes sure the application is initialised, then starts the connection (socket, FCM token)
     * if the user is registered, online and not yet connected.
     */
    public static void initApp() {
        postInitApplication();
        if (UserConfig.isRegistered()) {
            ConnectionManager.getInstance().init();
        }
    }

    /**
     * Runs the start-up initialisation once: preferences, Realm, the saved user and emoji.
     */
    public static synchronized void postInitApplication() {
        if (applicationInited) return;
        applicationInited = true;
        new Prefs(applicationContext);
        Realm.init(applicationContext);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(8)
                .migration(new MyMigration())
                .build());
        UserConfig.loadConfig();
        EmojiManager.install(new EmojiProvider() {
            @Override
            public EmojiCategory[] getCategories() {
                // No emoji image set is shipped. EmojiManager refuses a provider without any
                // emoji, so the one category maps only a private-use code point, and the
                // emoji people type stay plain text.
                return new EmojiCategory[]{new EmojiCategory() {
                    @Override
                    public Emoji[] getEmojis() {
                        return new Emoji[]{new Emoji(0xE000, android.R.drawable.star_on)};
                    }

                    @Override
                    public int getIcon() {
                        return android.R.drawable.star_on;
                    }
                }};
            }
        });
    }

    /**
     * The REST client with the token header. It is built on first use and again only when
     * UserConfig.BASE_URL_V2 has changed since.
     */
    public static synchronized PagerApi getApi() {
        if (api == null || !UserConfig.BASE_URL_V2.equals(apiBaseUrl)) {
            apiBaseUrl = UserConfig.BASE_URL_V2;
            api = new RetrofitBuilder().createServiceWithAuth().create(PagerApi.class);
        }
        return api;
    }

    /**
     * Starts NotificationsService, which keeps a foreground notification from API 26 on.
     */
    public static void startPushService() {
        ContextCompat.startForegroundService(applicationContext, new Intent(applicationContext, NotificationsService.class));
    }
}
