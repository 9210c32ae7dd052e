package com.pelsarix.android.auth;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Entry screen. It wipes all stored user state, guesses the country from the mobile network, then
 * makes sure Play Services and a Drive account are ready before opening ConfirmActivity.
 */
public class IntroActivity extends AppCompatActivity {

    private final String TAG = "IntroActivity";

    private String code;
    private String country;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getCountryInfo();

        // Runs on every creation, so chooseAccount finds no saved "accountName" unless one is
        // saved later in this screen.
        UserConfig.clearAll();
        Prefs.getInstance().clearAll();
        DriveManager.getInstance().credential.setSelectedAccountName(null);
        clearRealm();
    }


    /**
     * All Realm data is removed in one transaction, and the instance is closed after the commit.
     */
    private void clearRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }




    /**
     * The network country ISO is matched against each entry's "Iso" and the first match wins. With
     * no match or a JSON error, code and country stay null and ConfirmActivity shows its prompt.
     */
    private void getCountryInfo() {
        try {
            JSONArray array = new JSONArray(getString(R.string.json_countries));

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String iso = telephonyManager.getNetworkCountryIso();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("Iso").equals(iso)) {
                    code = object.getString("Code");
                    // "__" has to be replaced before "_". Example: "Korea__Republic_of" becomes
                    // "Korea, Republic of".
                    country = object.getString("Country").replace("__", ", ").replace("_", " ");
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void onClick(View view) {
        if (NetworkUtils.isConnectedWithToast(this)) {
            showDialogAboutGoogleDrive();
        }
    }



    private void startConfirmActivity() {
        Intent intent = new Intent(IntroActivity.this, ConfirmActivity.class);
        intent.putExtra("countryCode", code);
        intent.putExtra("countryName", country);
        startActivity(intent);
        finish();
    }


    private void showDialogAboutGoogleDrive() {
        // The explanation dialog appears only when no account is selected, and only its OK button
        // continues the flow.
        if (DriveManager.getInstance().credential.getSelectedAccountName() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Для хранения Ваших медиафайлов в облаке, нужно выбрать Google Account.");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initGoogleDrive();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            initGoogleDrive();
        }
    }



    /**
     * Request codes must stay distinct for onActivityResult. REQUEST_PERMISSION_GET_ACCOUNTS also
     * ties the permission result to chooseAccount.
     */
    final private int REQUEST_ACCOUNT_PICKER = 1000;
    final private int REQUEST_AUTHORIZATION = 1001;
    final private int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    final private int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    final private int COMPLETE_AUTHORIZATION_REQUEST_CODE = 1004;

    /**
     * Verifies that all the preconditions are satisfied: Google Play Services
     * installed, an account was selected and the device currently has online
     * access. If any of the preconditions are not satisfied, the app will
     * prompt the user as appropriate; otherwise the confirm screen is started.
     */
    public void initGoogleDrive() {
        MyLog.e(TAG, "getResultsFromApi");

        // Checks run in order: Play Services, then account, then network. Each prompt leads back
        // here through onActivityResult or the permission callback, and only when all pass is the
        // confirm screen started.
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (DriveManager.getInstance().credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!NetworkUtils.isConnectedWithToast(this)) {
            MyLog.e(TAG, "No network connection available.");
        } else {
            startConfirmActivity();
        }
    }


    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);

        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // A status the user cannot resolve shows nothing, and the flow stops here.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(IntroActivity.this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }


    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present. The AfterPermissionGranted annotation indicates that this
     * function will be rerun automatically whenever the GET_ACCOUNTS permission
     * is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            // Saved under "accountName" in onActivityResult after the account picker returns.
            String accountName = Prefs.getInstance().getPref(Prefs.DRIVE_ACCOUNT, null);
            if (accountName != null) {
                DriveManager.getInstance().credential.setSelectedAccountName(accountName);
                initGoogleDrive();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        DriveManager.getInstance().credential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required so EasyPermissions can rerun chooseAccount through
        // @AfterPermissionGranted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code indicating the result of the incoming
     *                    activity result.
     * @param data        Intent (containing result data) returned by incoming
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // Besides the cases below, non-OK results are ignored, apart from
        // REQUEST_GOOGLE_PLAY_SERVICES and COMPLETE_AUTHORIZATION_REQUEST_CODE.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GOOGLE_PLAY_SERVICES:
                    initGoogleDrive();
                    break;

                case REQUEST_ACCOUNT_PICKER:
                    // "authAccount" is the account-name key used by the Android account picker.
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra("authAccount");
                        if (accountName != null) {
                            Prefs.getInstance().save(Prefs.DRIVE_ACCOUNT, accountName);

                            // Drive must be initialised before creating the folder. A non-null
                            // intent from the callback asks the user for authorization and returns
                            // with COMPLETE_AUTHORIZATION_REQUEST_CODE.
                            DriveManager.getInstance().initDrive();
                            DriveManager.getInstance().createFolderAsync(new DriveManager.Callback() {
                                @Override
                                public void onResult(Intent intent) {
                                    if (intent != null) {
                                        startActivityForResult(intent, COMPLETE_AUTHORIZATION_REQUEST_CODE);
                                    }
                                }

                                @Override
                                public void onFail() {

                                }
                            });

                            // Runs without waiting for folder creation. The next pass reads the
                            // saved account name in chooseAccount and then starts the confirm
                            // screen.
                            initGoogleDrive();
                        }
                    }
                    break;

                case REQUEST_AUTHORIZATION:
                    initGoogleDrive();
                    break;
            }

        } else if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            MyLog.e(TAG, "This app requires Google Play Services. Please install " +
                    "Google Play Services on your device and relaunch this app.");
        }


        // A refused or cancelled authorization restarts the checks. An OK result for this code
        // takes no action in the switch above.
        if (requestCode == COMPLETE_AUTHORIZATION_REQUEST_CODE && resultCode != RESULT_OK) {
            initGoogleDrive();
        }
    }

}
