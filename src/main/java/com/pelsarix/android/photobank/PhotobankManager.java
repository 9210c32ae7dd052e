/*
 * Talks to the server's photobank endpoints and mirrors the results in the default Realm store,
 * which the screens read and observe. A single instance is shared through double-checked locking.
 * Blocking calls run on threads the class starts itself and post their results to the UI thread
 * through AndroidUtils. The other calls use Retrofit's enqueue. After creating an album or adding
 * users, getFeed is called to reload every album before the callback runs. Each operation opens
 * its own Realm instance and closes it before returning.
 */
package com.pelsarix.android.photobank;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.model.AlbumItemList;
import com.pelsarix.android.model.AlbumList;
import com.pelsarix.android.model.AlbumResult;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.AlbumItem;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PhotobankManager {

    private final String TAG = "PhotobankManager";
    /**
     * The field is volatile so a thread that reads it sees a fully built instance, not a
     * half-constructed one.
     */
    private static volatile PhotobankManager instance = null;

    public static PhotobankManager getInstance() {
        // The field is read into a local so the common path reads it only once. The second check
        // inside the lock stops two racing threads from each creating an instance.
        PhotobankManager localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotobankManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotobankManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * onSuccess gets the new album id from createAlbum and null from every other method.
     */
    public interface Callback {
        void onSuccess(String albumId);
        void onFail(String message);
    }

    /**
     * Runs the blocking request on its own thread. It succeeds only on a 201 reply with a body. In
     * that case the feed is reloaded synchronously first, so the store already holds the new album
     * when onSuccess runs. Any other code, or an empty body, falls through to onFail with the
     * response message.
     */
    public void createAlbum(String title, Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<>();
                param.put("title", title);
                param.put("description", null);
                try {
                    final Response<AlbumResult> response = App.getApi().createAlbum(param).execute();
                    MyLog.e(TAG, "createAlbum: " + response.code() + " " + response.message());
                    if (response.code() == 201) {
                        AlbumResult result = response.body();
                        if (result != null) {
                            getFeed();
                            AndroidUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result.getId());
                                }
                            });
                            // The return stops the success path from also reaching the failure
                            // post below.
                            return;
                        }
                    }
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail("Ошибка: " + response.message());
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail("Ошибка: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends one request per user, one after another, and counts 201 replies. For example, with
     * three users of whom two are added, count is 2 against a size of 3, so onFail fires. An empty
     * list gives 0 against 0, which is success. An IOException stops the remaining requests and
     * skips the feed reload.
     */
    public void addUsersToAlbum(final String albumId, List<User> users, final Callback callback) {
        // The ids are read from the User objects here on the calling thread, before the worker
        // thread starts.
        final ArrayList<String> usersIds = new ArrayList<>();
        for(User u : users) {
            usersIds.add(u.getId());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    for (String id : usersIds) {
                        Response<ResponseBody> response = App.getApi().addUserToAlbum(albumId, id).execute();
                        MyLog.e(TAG, "addUserToAlbum code: " + response.code() + " " + response.message());
                        if (response.code() == 201) {
                            count++;
                        }
                    }
                    // The feed is reloaded whether or not every user was added, so partial
                    // additions still reach the store.
                    getFeed();
                    if (count == usersIds.size()) {
                        AndroidUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    } else {
                        AndroidUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail("Ошибка создания альбома");
                            }
                        });
                    }
                } catch (IOException e) {
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail("Ошибка: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocking, so callers must be off the main thread, as createAlbum and addUsersToAlbum are.
     * Only a 200 reply with a non-null album list changes the store. Then every stored album is
     * deleted and the received ones are inserted in one transaction, so observers see a single
     * change. An empty list leaves no albums. Errors are only printed.
     */
    public void getFeed() {
        try {
            Response<AlbumList> response = App.getApi().getFeed().execute();
            MyLog.e(TAG, "getFeed code: " + response.code() + " " + response.message());
            if (response.code() == 200) {
                AlbumList result = response.body();
                if (result != null && result.getAlbums() != null) {
                    MyLog.e(TAG, "result = " + result.getAlbums().size());
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.where(Album.class).findAll().deleteAllFromRealm();
                    realm.copyToRealmOrUpdate(result.getAlbums());
                    realm.commitTransaction();
                    realm.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface FeedCallback {
        void onFinish();
        void onFail();
        void onStopLoading();
    }

    /**
     * Loads the first page, which replaces the stored albums.
     */
    public void getFeedAsync(FeedCallback callback) {
        getFeedAsync(null, callback);
    }

    /**
     * A null lastId asks for the first page; otherwise it asks for the page after lastId, which is
     * added to the stored albums. An empty page calls onStopLoading and changes nothing, even on
     * the first page. The callback may be null.
     */
    public void getFeedAsync(final String lastId, final FeedCallback callback) {

        Call<AlbumList> call = lastId == null ? App.getApi().getFeed() : App.getApi().getFeedNext(lastId);

        call.enqueue(new retrofit2.Callback<AlbumList>() {
            @Override
            public void onResponse(@NonNull Call<AlbumList> call, @NonNull Response<AlbumList> response) {
                MyLog.e(TAG, "getFeed code: " + response.code() + " " + response.message());
                if (response.code() == 200) {
                    // The time of the last first-page fetch, read by PhotobankFragment.
                    if (lastId == null) Prefs.getInstance().save("photobank_feed", System.currentTimeMillis());
                    AlbumList result = response.body();
                    if (result != null && result.getAlbums() != null) {
                        MyLog.e(TAG, "result = " + result.getAlbums().size());
                        // An empty first page leaves the old albums stored, since the delete
                        // happens only inside this branch.
                        if (result.getAlbums().size() > 0) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // Если получен самый первый элемент ленты, то отчищаем ленту
                            if (lastId == null) {
                                realm.where(Album.class).findAll().deleteAllFromRealm();
                            }
                            // Добавляем в ленту новые элементы
                            realm.copyToRealmOrUpdate(result.getAlbums());
                            realm.commitTransaction();
                            realm.close();
                        } else {
                            // onStopLoading comes before onFinish, which still runs below.
                            if (callback != null) callback.onStopLoading();
                        }
                    }
                }
                // Runs for every response, including non-200 codes and empty bodies.
                if (callback != null) callback.onFinish();
            }

            @Override
            public void onFailure(@NonNull Call<AlbumList> call, @NonNull Throwable t) {
                // Network failures are reported through onFinish as well; this method never calls
                // onFail.
                if (callback != null) callback.onFinish();
            }
        });
    }

    /**
     * Returns the first Album whose id matches, or null if there is none.
     */
    public Album getAlbumById(String id) {
        Realm realm = Realm.getDefaultInstance();
        Album a = realm.where(Album.class).equalTo("id", id).findFirst();
        realm.close();
        return a;
    }

    public List<AlbumItem> getAlbumItems(String id) {
        Realm realm = Realm.getDefaultInstance();
        // Returns an empty list when no items are stored for this album. The items are copies, so
        // they stay readable after the Realm is closed.
        List<AlbumItem> list = new ArrayList<>(realm.copyFromRealm(realm.where(AlbumItem.class).equalTo("albumId", id).findAll()));
        realm.close();
        return list;
    }

    /**
     * Fetches every item of an album page by page and stores them, using the last item's id as the
     * cursor for the next request. A page with fewer than 5 items ends the chain with onFinish.
     * For example, pages of 5, 5 and 2 items take three requests. A total that is a multiple of 5
     * needs one more request, which returns 0 items. A non-200 code, a missing body or a network
     * failure calls onFail, and pages stored before it stay stored. The callback must not be null.
     */
    public void getAllAlbumItems(final String albumId, final String after, final FeedCallback callback) {
        Call<AlbumItemList> call = after == null ? App.getApi().getAlbumItems(albumId) : App.getApi().getAlbumItemsPage(albumId, after);
        call.enqueue(new retrofit2.Callback<AlbumItemList>() {
            @Override
            public void onResponse(@NonNull Call<AlbumItemList> call, @NonNull Response<AlbumItemList> response) {
                MyLog.e(TAG, "getAlbumItems: " + response.code() + " " + response.message());
                if (response.code() == 200) {
                    AlbumItemList result = response.body();
                    if (result != null && result.getAlbumItems() != null) {
                        MyLog.e(TAG, "result = " + result.getAlbumItems().size());
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        // Each item is tagged with its album before it is inserted, because
                        // getAlbumItems and leaveAlbum find items by albumId.
                        for(AlbumItem ai : result.getAlbumItems()) {
                            ai.setAlbumId(albumId);
                        }
                        // Upserts by primary key, so refetched items replace the stored ones
                        // instead of being duplicated.
                        realm.copyToRealmOrUpdate(result.getAlbumItems());
                        realm.commitTransaction();
                        realm.close();
                        if (result.getAlbumItems().size() < 5) {
                            callback.onFinish();
                        } else {
                            getAllAlbumItems(albumId,
                                    result.getAlbumItems().get(result.getAlbumItems().size() - 1).getId(),
                                    callback);
                        }
                    } else callback.onFail();
                } else {
                    callback.onFail();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AlbumItemList> call, @NonNull Throwable t) {
                callback.onFail();
            }
        });
    }

    /**
     * Only hands the work to PhotobankService through an Intent carrying the title, album id and
     * media list, then returns at once.
     */
    public void addMediaToAlbum(Album album, ArrayList<String> list) {
        Intent intent = new Intent(App.applicationContext, PhotobankService.class);
        intent.putExtra("title", album.getTitle());
        intent.putExtra("albumId", album.getId());
        intent.putStringArrayListExtra("media", list);
        App.applicationContext.startService(intent);
    }

    /**
     * On a 200 reply the album and all of its items are removed from the store before onSuccess.
     * Any other code gives onFail with the code and message, and a network failure gives onFail
     * with the exception message.
     */
    public void leaveAlbum(final String id, final Callback callback) {

        App.getApi().leaveAlbum(id).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "leaveAlbum: " + response.code() + " " + response.message());
                if (response.code() == 200) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.where(Album.class).equalTo("id", id).findAll().deleteAllFromRealm();
                    realm.where(AlbumItem.class).equalTo("albumId", id).findAll().deleteAllFromRealm();
                    realm.commitTransaction();
                    realm.close();
                    callback.onSuccess(null);
                } else {
                    callback.onFail(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                callback.onFail(t.getMessage());
            }
        });
    }

    /**
     * Deletes the items one by one on a worker thread. Each 200 reply removes that item from the
     * store and lowers the album's photo count in the same transaction. An IOException for one
     * item is printed and the loop goes on. It succeeds only if every request returned 200. For
     * example, with four ids and three deleted, onFail fires with a fixed message, but the three
     * deletions stay applied locally. An empty list is a success.
     */
    public void deleteAlbumItems(final String albumId, final List<String> list, final Callback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for(String id : list) {
                    try {
                        Response<ResponseBody> response = App.getApi().deleteAlbumItem(albumId, id).execute();
                        MyLog.e(TAG,"deleteAlbumItem code: " + response.code() + " " + response.message());
                        if (response.code() == 200) {
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.where(AlbumItem.class).equalTo("id", id).findAll().deleteAllFromRealm();
                            Album album = realm.where(Album.class).equalTo("id", albumId).findFirst();
                            if (album != null) {
                                // The count drops by one per deleted item. If the album is no
                                // longer stored, only the item is removed.
                                album.setPhotosCount(album.getPhotosCount() - 1);
                            }
                            realm.commitTransaction();
                            realm.close();
                            count++;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (count == list.size()) {
                    MyLog.e(TAG, "size = " + count);
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail("Некоторые файлы не удалены. Возможно у вас нет разрешения.");
                        }
                    });
                }
            }
        }).start();
    }
}
