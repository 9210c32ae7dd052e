/*
 * Loads the current company's sheets and their recipients from the API on a background thread and
 * stores them in Realm. It first deletes all stored sheets and recipients, then reports completion
 * on the UI thread. The reading side builds one SheetGroup per stored sheet, titled with the
 * sheet's toString and holding the recipients whose sheetId matches. SheetActivity reads through
 * getSheetGroup and reloads through loadSheets.
 */
package com.pelsarix.android.sheet;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.sheet.model.Recipient;
import com.pelsarix.android.sheet.model.RecipientList;
import com.pelsarix.android.sheet.model.Sheet;
import com.pelsarix.android.sheet.model.SheetGroup;
import com.pelsarix.android.sheet.model.SheetList;
import com.pelsarix.android.utils.MyLog;

import io.realm.Realm;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SheetManager {
    private static volatile SheetManager instance;
    private final String TAG = "SheetManager";

    public interface MyCallback {
        void onFinished();
    }

    public static SheetManager getInstance() {
        SheetManager localInstance = instance;
        if (localInstance == null) {
            synchronized (SheetManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SheetManager();
                }
            }
        }
        return localInstance;
    }

    public List<SheetGroup> getSheetGroup() {
        List<SheetGroup> sheetGroups = new ArrayList<>();
        List<Sheet> sheets = getSheet();
        for (Sheet sheet : sheets) {
            // The group title is sheet.toString(), which SheetAdapter splits on commas into five
            // fields.
            sheetGroups.add(new SheetGroup(sheet.toString(), getRecipientsById(sheet.getId())));
        }
        return sheetGroups;
    }

    public List<Sheet> getSheet() {
        Realm realm = Realm.getDefaultInstance();
        // Sheets are listed by id in descending order, so higher ids come first.
        List<Sheet> sheets = realm.where(Sheet.class)
                .sort("id", Sort.DESCENDING)
                .findAll();
        realm.close();
        return sheets;
    }

    private List<Recipient> getRecipientsById(String id) {
        Realm realm = Realm.getDefaultInstance();
        List<Recipient> recipients = realm.where(Recipient.class)
                .equalTo("sheetId", id)
                .findAll();
        realm.close();
        return recipients;
    }

    public void loadSheets() {
        loadSheets(null);
    }

    /**
     * The callback is posted to the UI thread whether the load succeeded or failed; a null
     * callback is skipped there.
     */
    public void loadSheets(MyCallback myCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Call<SheetList> request = App.getApi().getSheets(UserConfig.getCompanyId());
                try {
                    Response<SheetList> response = request.execute();
                    MyLog.e(TAG, "getSheets code = " + response.code());
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            SheetList list = response.body();
                            if (list != null) {
                                // Stored data is cleared only after a non-null body arrives, so a
                                // failed or empty request keeps the old sheets and recipients.
                                deleteSheets();
                                saveSheets(list.getSheetList());
                                // Since deleteSheets also removed every recipient, each sheet's
                                // recipients are fetched again here, one synchronous request per
                                // sheet; if one fails, that sheet has no recipients.
                                for (Sheet sheet : list.getSheetList()) {
                                    loadSheetRecipientsById(sheet.getId());
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myCallback != null) {
                            myCallback.onFinished();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the loader thread; a failed, non-200 or empty response only skips this sheet's
     * recipients.
     */
    private void loadSheetRecipientsById(String id) {
        Call<RecipientList> request = App.getApi().getRecipientsBySheetId(UserConfig.getCompanyId(), id);
        try {
            Response<RecipientList> response = request.execute();
            MyLog.e(TAG, "getRecipientsBySheetId code = " + response.code());
            if (response.isSuccessful()) {
                if (response.code() == 200) {
                    RecipientList list = response.body();
                    if (list != null) {
                        saveRecipient(id, list.getRecipientList());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteSheets() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Sheet.class)
                .findAll().deleteAllFromRealm();
        realm.where(Recipient.class)
                .findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    private void saveSheets(List<Sheet> sheetList) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Sheets with the same primary key overwrite the existing row; the rest are inserted.
        realm.copyToRealmOrUpdate(sheetList);
        realm.commitTransaction();
        realm.close();
    }

    private void saveRecipient(String sheetId, List<Recipient> recipientList) {
        for (Recipient recipient : recipientList) {
            // The sheet id is copied onto each recipient, because getRecipientsById filters on
            // sheetId.
            recipient.setSheetId(sheetId);
            MyLog.e(TAG, "recipient: " + recipient.getName());
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Inserts plain copies without update, relying on deleteSheets having emptied the
        // Recipient table earlier in the same load.
        realm.copyToRealm(recipientList);
        realm.commitTransaction();
        realm.close();
    }

}
