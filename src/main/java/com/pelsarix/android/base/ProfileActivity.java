/*
 * Shows a user's profile: avatar, name and phone, plus company, rank, team count and mentor when
 * companies are enabled. Without a userId extra it shows the current user, who can change the
 * avatar. A gallery or camera image is cropped to a square straight into avatar.jpg and uploaded
 * to Google Drive on a worker thread; updateInfo then sends the returned file id to the server.
 * Before a crop overwrites avatar.jpg, the old file is copied to temp.jpg. restoreAvatar copies it
 * back when the upload or server update fails or Drive consent is refused.
 */
package com.pelsarix.android.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.company.RankActivity;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.model.table.Rank;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.LangUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.soundcloud.android.crop.Crop;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Each request code sends its result to its own branch. RESULT_CAMERA is the request code of
     * the camera intent, not a result code.
     */
    private final int REQUEST_CAMERA = 111;
    private final int RESULT_CAMERA = 112;
    private final int REQUEST_READ_EXTERNAL = 113;
    /**
     * Public so AvatarActivity can use the same code for its Drive consent round trip. Here,
     * update and delete consent results rerun updateAvatar and deleteImage.
     */
    public static final int REQUEST_AUTHORIZATION_UPDATE = 120;
    public static final int REQUEST_AUTHORIZATION_DELETE = 121;
    private final int REQUEST_EDIT = 114;
    private final int REQUEST_RANK = 115;
    @BindView(R.id.viewMessage)
    View viewMessage;
    @BindView(R.id.viewCompany)
    View viewCompany;
    @BindView(R.id.viewMentor)
    View viewMentor;
    @BindView(R.id.imageSetAvatar)
    ImageView imageSetAvatar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.textPhone)
    TextView textPhone;
    @BindView(R.id.textName)
    TextView textName;
    @BindView(R.id.imageAvatar)
    ImageView imageAvatar;
    private final String TAG = "ProfileActivity";
    /**
     * The profile shown: the current user or the Realm record found by id.
     */
    private User user;
    private boolean fromChat;
    /**
     * True only for the own profile opened without a userId; it hides the message row and lets the
     * set-avatar icon appear.
     */
    private boolean aboutMe = false;
    /**
     * Local avatar file, set only on the own profile; cropping writes into it and the upload reads
     * from it.
     */
    private File fileAvatar;
    /**
     * Resolved in initCompanyView and read by the mentor row's click handler.
     */
    private User mentor;
    /**
     * Backup of the avatar as it was before the current edit: temp.jpg in the pager folder.
     */
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.bind(this);
        String userId = getIntent().getStringExtra("userId");
        fromChat = getIntent().getBooleanExtra("fromChat", false);
        // No userId means the viewer's own profile; otherwise the user is looked up by id in the
        // default Realm.
        if (userId == null) {
            user = UserConfig.currentUser;
            aboutMe = true;
            fileAvatar = new File(getFilesDir(), "avatar.jpg");
        } else {
            user = Realm.getDefaultInstance().where(User.class)
                    .equalTo("id", userId).findFirst();
        }
        // The company section needs both the feature switched on and a company on the user;
        // otherwise it is hidden whole.
        if (UserConfig.isCompanyEnabled() && user.getCompany() != null) {
            initCompanyView();
        } else {
            viewCompany.setVisibility(View.GONE);
        }
        initToolbar();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        MyLog.e(TAG, "avatar: " + user.getAvatar());
        ImageUtils.getInstance().showProfileAvatar(user, imageAvatar, 250);
        textName.setText(user.getName());
        // The login is shown and dialed with a leading plus sign; a user without one gets no phone
        // row.
        if (user.getLogin() != null) textPhone.setText("+" + user.getLogin());
        else textPhone.setVisibility(View.GONE);
        if (aboutMe) viewMessage.setVisibility(View.GONE);
    }

    /**
     * Fills the company, rank and mentor rows from user. It runs again after the rank screen
     * returns, with user reloaded.
     */
    private void initCompanyView() {
        viewCompany.setVisibility(View.VISIBLE);
        ImageView imageCompany = findViewById(R.id.imageCompany);
        ImageView imageRank = findViewById(R.id.imageRank);
        TextView textRank = findViewById(R.id.textRank);
        TextView textTeamCount = findViewById(R.id.textTeamCount);
        TextView textDistr = findViewById(R.id.textDistr);
        View viewDistr = findViewById(R.id.viewDistr);
        Company company = user.getCompany();
        if (company != null) {
            ImageUtils.getInstance().showCompanyLogo(this, company, imageCompany);
            Rank rank = user.getRank();
            if (rank != null) {
                textRank.setText(rank.getName());
                ImageUtils.getInstance().showRankLogo(this, rank, imageRank);
            }
        }
        if (user.getMentorId() == null) {
            viewMentor.setVisibility(View.GONE);
        }
        // When the viewed user is the viewer's own mentor, the mentor and team-count rows are
        // hidden and nothing below runs.
        if (UserConfig.currentUser.getMentorId() != null && UserConfig.currentUser.getMentorId().equals(user.getId())) {
            viewMentor.setVisibility(View.GONE);
            viewDistr.setVisibility(View.GONE);
            return;
        }
        textTeamCount.setText(String.valueOf(user.getStrCount()));
        // LangUtils picks the label shown next to the count from the same number.
        textDistr.setText(LangUtils.getDistrCountText(user.getStrCount()));

        // If the viewer is the mentor, the mentor is taken from UserConfig; any other mentor comes
        // from UsersManager. A null result leaves the row hidden in the else branch.
        if (user.getMentorId() != null && user.getMentorId().equals(UserConfig.currentUser.getId())) {
            mentor = UserConfig.currentUser;
        } else if (user.getMentorId() != null) {
            mentor = UsersManager.getInstance().getUserById(user.getMentorId());
        }
        if (mentor != null) {
            viewMentor.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textMentorName)).setText(mentor.getNameLocal());
            TextView textMentorRank = findViewById(R.id.textMentorRank);
            ImageView imageMentor = findViewById(R.id.imageMentor);
            if (mentor.getRank() != null) {
                textMentorRank.setText(mentor.getRank().getName());
            }
            ImageUtils.getInstance().showProfileAvatar(mentor, imageMentor);
            viewMentor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
                    // No userId is passed when the mentor is the viewer, so the new screen opens
                    // as the own, editable profile.
                    if (!mentor.getId().equals(UserConfig.currentUser.getId())) {
                        intent.putExtra("userId", mentor.getId());
                    }
                    startActivity(intent);
                }
            });
        } else {
            viewMentor.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are known once the window has focus. The icon moves to the avatar's
        // lower-right corner: an avatar at x 100 and 250 wide, with a 50-wide icon, puts the icon
        // at x 300. Making it visible keeps later focus changes from moving it again.
        if (hasFocus && aboutMe && imageSetAvatar.getVisibility() == View.INVISIBLE) {
            imageSetAvatar.setX(imageAvatar.getX() + imageAvatar.getWidth() - imageSetAvatar.getWidth());
            imageSetAvatar.setY(imageAvatar.getY() + imageAvatar.getHeight() - imageSetAvatar.getHeight());
            imageSetAvatar.setVisibility(View.VISIBLE);
        }
    }

    public void onClickSetAvatar(View view) {
        // Changing the avatar needs Drive and the server, so the chooser is not shown offline.
        if (!NetworkUtils.isConnectedWithToast(this)) return;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setItems(fileAvatar.exists() ? R.array.chooser_with_delete : R.array.chooser, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        alertDialog.show();
    }

    private void requestGallery() {
        // The permission is requested only when it is missing and no rationale is due; in every
        // other case the picker opens at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL);
            return;
        }
        openGallery();
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The pick result comes back under Crop.REQUEST_PICK and is passed on to Crop in
        // onActivityResult.
        startActivityForResult(intent, Crop.REQUEST_PICK);
    }

    private void requestCamera() {
        // Asked again after a refusal too: the camera may not be opened without the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an output uri, the camera returns only a small bitmap under the "data" extra.
        startActivityForResult(cameraIntent, RESULT_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recreated with the same path on every result, so a backup made before a Drive consent
        // round trip is still found by restoreAvatar.
        tempFile = new File(FileUtils.getPagerFolder(), "temp.jpg");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_CAMERA:
                    try {
                        // The crop writes straight into fileAvatar, so the current avatar is
                        // copied to tempFile first; with no avatar yet there is no backup.
                        if (fileAvatar.exists()) org.apache.commons.io.FileUtils.copyFile(fileAvatar, tempFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The camera bitmap is saved to a temporary file so Crop has a uri to read.
                    Uri tempUri = FileUtils.saveTempBitmap((Bitmap) data.getExtras().get("data"));
                    // Crops to a square of at most 500 by 500 pixels; the result arrives under
                    // Crop.REQUEST_CROP.
                    Crop.of(tempUri, Uri.fromFile(fileAvatar))
                            .asSquare()
                            .withMaxSize(500, 500)
                            .start(this);
                    break;
                case Crop.REQUEST_PICK:
                    try {
                        if (fileAvatar.exists()) org.apache.commons.io.FileUtils.copyFile(fileAvatar, tempFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Crop.of(data.getData(), Uri.fromFile(fileAvatar))
                            .asSquare()
                            .withMaxSize(500, 500)
                            .start(this);
                    break;
                case Crop.REQUEST_CROP:
                    // The crop has already replaced avatar.jpg; the view is redrawn, then the
                    // upload starts.
                    ImageUtils.getInstance().showProfileAvatar(user, imageAvatar, 250);
                    updateAvatar();
                    break;
                case REQUEST_RANK:
                    // The rank screen changed the current user, so the config is reloaded and the
                    // company rows rebuilt. RESULT_OK tells this screen's caller of the change.
                    UserConfig.loadConfig();
                    user = UserConfig.currentUser;
                    initCompanyView();
                    setResult(RESULT_OK);
                    break;
                // After consent the whole upload reruns, and tempFile still holds the backup.
                case REQUEST_AUTHORIZATION_UPDATE:
                    updateAvatar();
                    break;
                case REQUEST_AUTHORIZATION_DELETE:
                    deleteImage();
                    break;
            }
        } else if (requestCode == REQUEST_AUTHORIZATION_UPDATE) {
            // Drive access declined: the new avatar is not uploaded, the previous one comes back.
            restoreAvatar();
        }
    }

    private void updateAvatar() {
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the anonymous callback set a flag that this thread
                // reads once the call returns.
                final boolean[] consentAsked = {false};
                // Runs on this worker thread and returns the Drive file id of the uploaded avatar,
                // or null. onResult carries a consent intent when Drive needs one.
                final String fileId = DriveManager.getInstance().updateAvatar(fileAvatar, new DriveManager.Callback() {
                    @Override
                    public void onResult(Intent intent) {
                        consentAsked[0] = true;
                        startActivityForResult(intent, REQUEST_AUTHORIZATION_UPDATE);
                    }

                    @Override
                    public void onFail() {

                    }
                });
                // Without a Drive file id (upload failed, or consent pending and the upload rerun
                // from onActivityResult) the server is not told. A failed upload brings the
                // previous avatar back; updateInfo tells the caller of a change.
                if (fileId == null && !consentAsked[0]) restoreAvatar();
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // updateInfo starts its own thread and hides the spinner itself, on
                        // success or through restoreAvatar.
                        if (fileId != null) updateInfo(fileId);
                        else progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
        thread.start();
    }

    private void deleteImage() {
        progressBar.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears the avatar on Drive with a null file. A consent request reruns
                // deleteImage from onActivityResult, and the server call below runs whatever the
                // Drive call returned.
                DriveManager.getInstance().updateAvatar(null, new DriveManager.Callback() {
                    @Override
                    public void onResult(Intent intent) {
                        startActivityForResult(intent, REQUEST_AUTHORIZATION_DELETE);
                    }

                    @Override
                    public void onFail() {

                    }
                });
                // Gson leaves a JSONObject.NULL value out of the request, so the avatar is cleared
                // through its own call.
                try {
                    Response response = App.getApi().deleteAvatar().execute();
                    MyLog.e(TAG, "deleteImage code = " + response.code());
                    // Only a 200 counts as deleted: the config forgets the avatar, the local file
                    // is removed, the caller gets RESULT_OK, and the placeholder image is shown.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        MyLog.e(TAG, "image deleted");
                        UserConfig.saveAvatar(null);
                        fileAvatar.delete();
                        setResult(RESULT_OK);
                        AndroidUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                imageAvatar.setImageResource(R.drawable.ph_user);
                            }
                        });
                    } else {
                        AndroidUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Not sent: the avatar stays, as when the server refuses.
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void updateInfo(final String fileId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The current name is sent with the new avatar id in the same update.
                Map<String, Object> map = new HashMap<>();
                map.put("name", UserConfig.currentUser.getName());
                map.put("avatar", fileId);

                try {
                    Response response = App.getApi().updateUser(map).execute();
                    MyLog.e(TAG, "updateInfo code = " + response.code());
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        MyLog.e(TAG, "info updated");
                        // The config records the local path of the new avatar, and the backup is
                        // no longer needed.
                        UserConfig.saveAvatar(fileAvatar.getAbsolutePath());
                        if (tempFile != null) tempFile.delete();
                        setResult(RESULT_OK);

                        AndroidUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Restore the previous avatar from the backup copy
                        restoreAvatar();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Not sent: as when the server refuses it, the previous avatar comes back.
                    restoreAvatar();
                }
            }
        });
        thread.start();
    }

    /**
     * Puts the backup of the previous avatar back, then hides the spinner and shows it. The
     * backup exists only if an avatar existed before editing; otherwise the new image stays in
     * fileAvatar.
     */
    private void restoreAvatar() {
        try {
            if (tempFile != null && tempFile.exists()) {
                org.apache.commons.io.FileUtils.copyFile(tempFile, fileAvatar);
                tempFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Called from worker threads, so view changes go through the UI thread.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                ImageUtils.getInstance().showProfileAvatar(user, imageAvatar, 250);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // grantResults may be empty when the request is interrupted; then nothing opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            case REQUEST_READ_EXTERNAL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                // fall through
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings menu appears only on the viewer's own profile.
        if (user.getId().equals(UserConfig.currentUser.getId()))
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                // Up finishes with the shared-element transition when one was used to open the
                // screen.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickTextMessage(View view) {
        // When opened from the chat, finishing returns to it instead of stacking another chat
        // screen.
        if (fromChat) finish();
        else {
            Intent intent = new Intent(this, PrivateChatActivity.class);
            intent.putExtra("dialogId", user.getId());
            startActivity(intent);
        }
    }

    public void onClickPhone(View view) {
        // No dialing on the own profile. ACTION_DIAL opens the dialer with the number filled in
        // and places no call.
        if (user.getId().equals(UserConfig.currentUser.getId())) return;
        String phoneToCall = "tel:" + "+" + user.getLogin();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phoneToCall));
        startActivity(intent);
    }

    public void onClickRank(View view) {
        if (!NetworkUtils.isConnectedWithToast(this)) return;
        // Only the own rank can be changed; the result returns under REQUEST_RANK and reloads the
        // company rows.
        if (user.getId().equals(UserConfig.currentUser.getId())) {
            Intent intent = new Intent(this, RankActivity.class);
            intent.putExtra("update", true);
            intent.putExtra("companyId", user.getCompany().getId());
            startActivityForResult(intent, REQUEST_RANK);
        }
    }

    public void onClickAvatar(View view) {
        // The avatar value is the Drive file id that AvatarActivity downloads; without one there
        // is nothing to open.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            Intent intent = new Intent(this, AvatarActivity.class);
            intent.putExtra("userId", user.getId());
            intent.putExtra("fileId", user.getAvatar());
            startActivity(intent);
        }
    }
}
