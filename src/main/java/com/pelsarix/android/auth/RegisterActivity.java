/*
 * Registers a new user after phone verification, then runs a chain of steps before opening the
 * main screen. A submit checks the contacts permission, and register() posts the Firebase id token
 * from the launching intent. On success the user id and tokens are stored and the avatar file is
 * sent to Drive. Next the name and avatar id go to the server, contacts are synced and group
 * dialogs are saved to Realm, each step starting the next from its callback. A failure before the
 * group step shows an error with a retry button that reruns register(). Avatars come from the
 * gallery or camera, are cropped into one file and come back through onActivityResult.
 */
package com.pelsarix.android.auth;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.signature.ObjectKey;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.RetrofitBuilder;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.contacts.ContactsTask;
import com.pelsarix.android.contacts.MyAccount;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.model.AuthResult;
import com.pelsarix.android.model.DialogList;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.android.utils.Utils;
import com.soundcloud.android.crop.Crop;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private final String TAG = "RegisterActivity";

    private final int REQUEST_READ_CONTACTS = 110;
    private final int REQUEST_CAMERA = 111;
    private final int RESULT_CAMERA = 112;
    private final int REQUEST_WRITE_EXTERNAL = 113;

    @BindView(R.id.editText)
    EditText editText;
    @BindView(R.id.viewForm)
    View viewForm;
    @BindView(R.id.viewProgress)
    View viewProgress;
    @BindView(R.id.textProgress)
    TextView textProgress;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.btnRetry)
    Button btnRetry;

    /**
     * Avatar in the app's internal files directory; it is both the crop output and the upload
     * source, and whether it exists decides if an avatar id is sent and if the chooser offers
     * delete.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);

        viewForm.setVisibility(View.VISIBLE);
        viewProgress.setVisibility(View.GONE);

        // Shows an avatar kept from an earlier visit; using the last-modified time as the Glide
        // signature makes a re-cropped file at the same path load fresh instead of from cache.
        file = new File(getFilesDir(), "avatar.jpg");
        if (file.exists()) {
            GlideApp.with(this)
                    .load(file)
                    .circleCrop()
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(imageView);
        }

    }

    /**
     * Submit handler; goes through the permission check rather than straight to register().
     */
    public void onClick(View view) {
        startRegister();
    }

    /**
     * EasyPermissions calls this again once READ_CONTACTS is granted under REQUEST_READ_CONTACTS,
     * so registration resumes without a second tap.
     */
    @AfterPermissionGranted(REQUEST_READ_CONTACTS)
    private void startRegister() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            register();

        } else {
            EasyPermissions.requestPermissions(this, "Требуется разрешение для доступа к контактам",
                    REQUEST_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * Entry point for both submit and retry, so each call rebuilds currentUser and repeats the
     * login from the start.
     */
    private void register() {
        setProgressText("Идет регистрация...");

        Utils.hideKeyboard(this);

        final String name = editText.getText().toString().trim();
        // An empty or whitespace-only name makes no request and leaves the form shown; only the
        // progress text set above has changed.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // Both values come from the intent that started this screen; a missing extra arrives as
        // null and is sent as such.
        final String phoneNumber = getIntent().getStringExtra("phoneNumber");
        final String firebaseIdToken = getIntent().getStringExtra("firebaseIdToken");

        viewForm.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        viewProgress.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // заранее сохраним имя пользователя
        UserConfig.currentUser = new User();
        UserConfig.currentUser.setName(name);
        UserConfig.currentUser.setLogin(phoneNumber);

        Map<String, String> body = new HashMap<>();
        body.put("firebaseIdToken", firebaseIdToken);

        RetrofitBuilder builder = new RetrofitBuilder();
        builder.getApi().login(body).enqueue(new retrofit2.Callback<AuthResult>() {
            @Override
            public void onResponse(@NonNull Call<AuthResult> call, @NonNull Response<AuthResult> response) {
                MyLog.e(TAG, "login code = " + response.code());

                // 200 and 201 both count as success; any other code stops with that code in the
                // message.
                switch (response.code()) {

                    case 200:
                    case 201:

                        AuthResult result = response.body();
                        // A success code with an empty body still fails, since there is no id or
                        // token to store.
                        if (result != null) {
                            MyLog.e(TAG, "login 1. " + result.getId());
                            MyLog.e(TAG, "login 2. token received");

                            // The id is set before saveConfig so the saved user carries it; the
                            // auth token is also handed to MyAccount with the phone number.
                            UserConfig.currentUser.setId(result.getId());
                            UserConfig.saveConfig();
                            UserConfig.saveToken(result.getAuthToken());
                            UserConfig.saveRefreshToken(result.getRefreshToken());
                            new MyAccount(RegisterActivity.this).createAccount(phoneNumber, null, result.getAuthToken());

                            // Continues the chain; later steps report their own failures through
                            // stopRegistering.
                            uploadAvatarToDrive();
                        } else {
                            stopRegistering("Ошибка регистрации. Код: " + response.code());
                        }

                        break;

                    default:

                        stopRegistering("Ошибка регистрации. Код: " + response.code());

                        break;
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthResult> call, @NonNull Throwable t) {
                stopRegistering("Ошибка регистрации: " + t.getMessage());
            }
        });
    }


    /**
     * DriveManager hands back an intent when it needs user interaction. It is launched with
     * request code DriveManager.REQUEST_AUTHORIZATION, and a successful result restarts the
     * upload; a declined one registers without the avatar.
     */
    private DriveManager.Callback callback = new DriveManager.Callback() {
        @Override
        public void onResult(Intent intent) {
            driveConsentAsked = true;
            startActivityForResult(intent, DriveManager.REQUEST_AUTHORIZATION);
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * Drive id of the uploaded avatar; written by the background upload only when the avatar file
     * exists, and read by updateInfo.
     */
    private String fileId = null;

    /**
     * Set when the Drive prompt is started; registration then goes on from its result.
     */
    private boolean driveConsentAsked;

    private void uploadAvatarToDrive() {
        setProgressText("Обновление...");

        // updateAvatar returns the file id synchronously, so it runs off the UI thread. updateInfo
        // is posted back to the UI thread, unless the Drive prompt was started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset on each attempt so a prompt started by an earlier run does not hold back
                // this run's updateInfo.
                driveConsentAsked = false;

                if (file.exists()) {
                    fileId = DriveManager.getInstance().updateAvatar(file, callback);

                } else {
                    // With no file the returned value is not stored, so fileId keeps what it held
                    // before, which is null on a first run.
                    DriveManager.getInstance().updateAvatar(null, callback);
                }
                // When the callback has launched the Drive prompt, onActivityResult resumes the
                // chain, so returning here keeps updateInfo from running twice.
                if (driveConsentAsked) return;

                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the chosen name and avatar id; for example, with no avatar the body is the name plus
     * avatar mapped to JSONObject.NULL, so the key is present with a JSON null.
     */
    private void updateInfo() {
        Map<String, Object> body = new HashMap<>();
        body.put("name", UserConfig.currentUser.getName());
        if (fileId == null) {
            body.put("avatar", JSONObject.NULL);
        } else {
            body.put("avatar", fileId);
        }

        App.getApi().updateUser(body).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "updateInfo code = " + response.code());

                // Only 200 is accepted here, unlike the login step, which also takes 201.
                if (response.code() != 200) {
                    stopRegistering("Ошибка обновления. Код: " + response.code() + " " + response.message());

                } else {
                    MyLog.e(TAG, "info updated");

                    // The local path is saved only when an upload id exists, so the stored avatar
                    // matches what the server was sent.
                    UserConfig.saveAvatar(fileId != null ? file.getAbsolutePath() : null);
                    syncContacts();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                stopRegistering("Ошибка обновления: " + t.getMessage());
            }
        });
    }

    /**
     * ContactsTask's progress messages replace the status line; only its success moves on to the
     * groups step.
     */
    private void syncContacts() {
        setProgressText("Получение контактов...");

        new ContactsTask(new ContactsTask.TaskCallback() {
            @Override
            public void onTaskSuccess() {

                // The contacts sync time is recorded only after a successful run.
                Prefs.getInstance().save(Prefs.UPDATED_TIME_CONTACTS, System.currentTimeMillis());

                getMyGroups();
            }

            @Override
            public void onProgress(String progress) {
                setProgressText(progress);
            }

            @Override
            public void onTaskFail(String error) {
                stopRegistering(error);
            }
        }).execute();
    }

    /**
     * Unlike earlier steps, any outcome here finishes registration: a non-200 code, an empty body
     * or a network error all go to startMainActivity with no groups saved.
     */
    private void getMyGroups() {

        setProgressText("Получение групп...");

        App.getApi().getMyGroups().enqueue(new retrofit2.Callback<DialogList>() {
            @Override
            public void onResponse(@NonNull Call<DialogList> call, @NonNull Response<DialogList> response) {
                MyLog.e(TAG, "getMyGroups code = " + response.code());

                if (response.code() == 200) {
                    DialogList body = response.body();
                    if (body != null) {
                        List<Dialog> dialogs = body.getDialogs();
                        for (Dialog dialog : dialogs) {
                            // указываем тип диалога перед сохранением
                            dialog.setType(DialogType.GROUP);
                            // An empty preview and the current time are filled in, so every dialog
                            // in one response gets the same timestamp.
                            dialog.setLastMessage("");
                            dialog.setTime(System.currentTimeMillis());
                        }

                        // copyToRealmOrUpdate replaces rows with matching primary keys, so
                        // fetching the same groups again overwrites them instead of adding copies.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(dialogs);
                        realm.commitTransaction();
                        realm.close();
                    }
                }

                startMainActivity();
            }

            @Override
            public void onFailure(@NonNull Call<DialogList> call, @NonNull Throwable t) {
                startMainActivity();
            }
        });
    }

    /**
     * Keeps the progress view with the error as its text; INVISIBLE hides the spinner but keeps
     * its space, and the retry button reruns register().
     */
    private void stopRegistering(String error) {
        setProgressText(error);
        progressBar.setVisibility(View.INVISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
    }

    public void onClickRetry(View view) {
        register();
    }

    /**
     * Marks registration done and starts the connection before handing over; finish() takes this
     * screen off the back stack.
     */
    private void startMainActivity() {

        UserConfig.setRegistered();

        ConnectionManager manager = ConnectionManager.getInstance();
        manager.init();

        startActivity(new Intent(RegisterActivity.this, MainActivity.class));
        finish();
    }


    @SuppressWarnings("UnusedParameters")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so EasyPermissions can call the matching @AfterPermissionGranted
        // method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void setProgressText(String text) {
        textProgress.setText(text);
    }


    public void onClickImage(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setItems(file.exists() ? R.array.chooser_with_delete : R.array.chooser,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The cases assume item 0 is gallery, 1 camera and 2 delete; the
                                // delete entry is offered only when the avatar file exists.
                                switch (which) {

                                    case 0:
                                        requestGallery();
                                        break;

                                    case 1:
                                        requestCamera();
                                        break;

                                    case 2:
                                        deleteImage();
                                        break;
                                }
                            }
                        }).create();

        builder.show();
    }

    /**
     * Runs again once WRITE_EXTERNAL_STORAGE is granted; the picked image returns under
     * Crop.REQUEST_PICK.
     */
    @AfterPermissionGranted(REQUEST_WRITE_EXTERNAL)
    private void requestGallery() {

        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setAction(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");

            startActivityForResult(photoPickerIntent, Crop.REQUEST_PICK);

        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your photos.",
                    REQUEST_WRITE_EXTERNAL, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * The capture intent has no output Uri, so the camera returns only a small bitmap in the
     * result extras, which onActivityResult then crops.
     */
    @AfterPermissionGranted(REQUEST_CAMERA)
    private void requestCamera() {

        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {

            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(i, RESULT_CAMERA);

        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your camera.",
                    REQUEST_CAMERA, Manifest.permission.CAMERA);
        }
    }

    /**
     * Resets the preview to the placeholder; with the file gone, the upload step finds no avatar
     * to send.
     */
    private void deleteImage() {
        file.delete();
        imageView.setImageResource(R.drawable.ph_user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pick, crop or camera results are ignored, and the current avatar is kept. A
        // declined Drive prompt goes on without the avatar.
        if (resultCode != RESULT_OK) {
            if (requestCode == DriveManager.REQUEST_AUTHORIZATION) updateInfo();
            return;
        }

        switch (requestCode) {

            case Crop.REQUEST_PICK:
                // Crops the picked image to a square of at most 500 by 500 written over the avatar
                // file; Crop reports back as REQUEST_CROP.
                Uri source = data.getData();
                Crop.of(source, Uri.fromFile(file)).asSquare().withMaxSize(500, 500).start(this);
                break;

            case Crop.REQUEST_CROP:
                // The crop has just rewritten the file, so its new modified time gives Glide a
                // fresh signature and the preview updates.
                GlideApp.with(this)
                        .load(file)
                        .circleCrop()
                        .signature(new ObjectKey(String.valueOf(file.lastModified())))
                        .into(imageView);
                break;

            case RESULT_CAMERA:
                // The camera bitmap is saved to a temporary file because Crop needs a source Uri,
                // then cropped the same way as a gallery pick.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                Uri uri = FileUtils.saveTempBitmap(bitmap);

                Crop.of(uri, Uri.fromFile(file)).asSquare().withMaxSize(500, 500).start(this);
                break;

            // Matches the Drive callback. After the user resolves the Drive prompt, the upload
            // starts again.
            case DriveManager.REQUEST_AUTHORIZATION:
                uploadAvatarToDrive();
                break;
        }
    }
}
