/*
 * Drives the app's start and sign-up screens under Robolectric against StubServer, which
 * StubServerTest starts before each test and points the app's addresses at. Each test builds real
 * activities, clicks the views a user would click, and reads the Intent each screen starts to
 * check where the flow goes next. The register helpers first set up a Google account, the saved
 * country code, the phone-book provider and, if given, a Drive client, and only then run
 * RegisterActivity. Network work finishes on other threads, so tests poll with waitFor, which
 * idles the main looper between checks. The After hook clears the SocketManager and
 * ConnectionManager singletons so that one test's connection does not carry into the next.
 */
package com.pelsarix.android.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.PhoneAuthProvider;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.contacts.MyAccount;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.stub.StubServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and sign-up as the app joins them: launcher, intro, phone confirmation, registration, main screen.
 */
public class SignUpTest extends StubServerTest {

    /**
     * User id the server gives phone 79161110001; tests compare both the stored user id and the
     * team members' mentorId with it.
     */
    private static final String ANNA = "5c1a00000000000000000101";

    /**
     * Robolectric's application for the test; its shadow grants permissions without a dialog and
     * records what the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds the Google account the Drive credential needs. */
    private void addGoogleAccount() {
        // The permission is granted on the shadow, and the account is added to the shadow
        // AccountManager rather than to a device, so account lookups in this process see one
        // Google account.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    }

    /** App singletons outlive a test in this process: a registration's connection ends with its test. */
    @After
    public void dropConnection() throws Exception {
        // Disconnect comes first, while the old instance is still reachable; nulling the field
        // afterwards makes the next getInstance build a new manager.
        if (SocketManager.instance != null) SocketManager.instance.disconnect();
        SocketManager.instance = null;
        // ConnectionManager.instance cannot be reached directly, so reflection opens it; Field.set
        // with a null target writes the static field.
        Field connection = ConnectionManager.class.getDeclaredField("instance");
        connection.setAccessible(true);
        connection.set(null, null);
    }

    /**
     * Consumes the next started Intent, so calling it twice returns different answers; it throws
     * NullPointerException if nothing was started.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The country ISO "ru" is what makes the confirm screen receive country code "7", and an
     * unregistered start must send MainActivity to IntroActivity and finish it.
     */
    @Test
    public void unregisteredStartGoesThroughIntroToConfirm() {
        addGoogleAccount();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ru");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent introIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intro's button is found by position, as the second child of the content root, so
        // reordering the layout breaks the click; the dialog's positive button is then accepted.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        ((ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work that starts the account picker, which is read on the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(intro).getNextStartedActivity();
        // "authAccount" is the extra key AccountManager's picker answers with; the chosen name
        // must end up saved under "accountName".
        shadowOf(intro).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));

        Intent confirm = shadowOf(intro).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("7", confirm.getStringExtra("countryCode"));
        assertEquals("me@example.com", Prefs.getInstance().getPref("accountName", null));
    }

    @Test
    public void wrongCodeIsRefusedAndRightCodeOpensRegistration() {
        // The extras match what IntroActivity passes on, as the previous test checks for the
        // country code.
        Intent intent = new Intent(app, ConfirmActivity.class).putExtra("countryCode", "7").putExtra("countryName", "Россия");
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
        ((EditText) confirm.findViewById(R.id.editPhone)).setText("9123456789");
        ((ViewGroup) confirm.findViewById(R.id.viewNumber)).getChildAt(2).performClick();
        // Advances the looper clock three seconds so that delayed work runs and the code-entry
        // view appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.viewCode).getVisibility());

        EditText editCode = confirm.findViewById(R.id.editCode);
        // Prefixing "0" to the last code sent gives a code that cannot match, so the screen must
        // refuse it.
        editCode.setText("0" + PhoneAuthProvider.getLastCodeSent());
        confirm.findViewById(R.id.btnConfirmCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Russian error text is compared literally, so a changed string resource fails this
        // test.
        assertEquals("Не правильный код!", String.valueOf(editCode.getError()));
        // A refused code must start no screen at all.
        assertNull(shadowOf(confirm).getNextStartedActivity());

        editCode.setText(PhoneAuthProvider.getLastCodeSent());
        confirm.findViewById(R.id.btnConfirmCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the right code, the phone arrives without a plus (79123456789), while the token
        // carries the plus form "phone:+79123456789".
        Intent register = shadowOf(confirm).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("79123456789", register.getStringExtra("phoneNumber"));
        assertEquals("phone:+79123456789", register.getStringExtra("firebaseIdToken"));
    }

    /** Registers the phone under the name, with one contact in the phone book, and waits for the next screen. */
    private RegisterActivity register(String phone, String name, OneContactProvider contacts) throws Exception {
        // Passing null keeps whatever Drive client initDrive built.
        return register(phone, name, contacts, null);
    }

    /** As above, with the given Drive client in place of the signed-in one when not null. */
    private RegisterActivity register(String phone, String name, OneContactProvider contacts, Drive drive) throws Exception {
        addGoogleAccount();
        Prefs.getInstance().save("accountName", "me@example.com");
        Prefs.getInstance().saveCountryCode("7");
        // The given client is set after initDrive, so it is the one in place when registration
        // uses Drive.
        DriveManager.getInstance().initDrive();
        if (drive != null) DriveManager.getInstance().mService = drive;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // From here on, every ContactsContract query in this process is answered by the one-row
        // provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);

        // StubServer.firebaseIdToken builds the token for "+" plus the phone, the same form
        // ConfirmActivity was shown to pass on.
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("phoneNumber", phone)
                .putExtra("firebaseIdToken", StubServer.firebaseIdToken("+" + phone));
        // The name is typed, then the third child of viewForm is clicked as the register button,
        // again found by position.
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) register.findViewById(R.id.editText)).setText(name);
        ((ViewGroup) register.findViewById(R.id.viewForm)).getChildAt(2).performClick();

        // peek leaves the started Intent in place, so callers can still read it with startedClass.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(register).peekNextStartedActivity() != null;
            }
        });
        return register;
    }

    /**
     * A full registration: the user must be stored, the socket connected, the contact uploaded and
     * the team loaded into Realm.
     */
    @Test
    public void registrationEndsOnMainWithUserStoredAndSocketConnected() throws Exception {
        // The contact is written the local way, "8 (916) 111-00-04", and must come back stored
        // under login 79161110004.
        RegisterActivity register = register("79161110001", "Анна", new OneContactProvider("Гриша", "8 (916) 111-00-04"));
        assertEquals(MainActivity.class.getName(), startedClass(register));
        // Registration opens MainActivity before the socket is up, so connection is awaited
        // separately.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketManager.getInstance().isConnected();
            }
        });

        // Reloading from storage means the asserts check what was persisted, not only the
        // in-memory user.
        UserConfig.loadConfig();
        assertTrue(UserConfig.isRegistered());
        assertEquals(ANNA, UserConfig.getUserId());
        assertEquals("Анна", UserConfig.currentUser.getName());
        assertNull(UserConfig.currentUser.getAvatar());
        // Registration must add exactly one account of the app's own type "com.pelsarix".
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.pelsarix").length);
        Realm realm = Realm.getDefaultInstance();
        // the uploaded contact, named as on the phone, and Anna's team from the membership
        assertEquals("Гриша", realm.where(User.class).equalTo("login", "79161110004").findFirst().getNameLocal());
        // Two users in Realm carry ANNA as their mentorId: her team as the membership lists it.
        assertEquals(2, realm.where(User.class).equalTo("mentorId", ANNA).findAll().size());
        // Boris, of her team, is no contact: he shows under his own name and is not listed among the contacts.
        User boris = realm.where(User.class).equalTo("login", "79161110002").findFirst();
        assertEquals("Борис Ковалёв", boris.getNameLocal());
        // The team member who is not a contact has user status 1.
        assertEquals(1, boris.getUserStatus());
        realm.close();
    }

    @Test
    public void registrationEndsWhenTheMentorIsNoContactButAColleagueIs() throws Exception {
        // Here the one contact is the colleague 79161110002 and not the mentor, yet registration
        // must still finish.
        RegisterActivity register = register("79161110003", "Вера", new OneContactProvider("Борис", "8 (916) 111-00-02"));
        assertEquals(MainActivity.class.getName(), startedClass(register));

        UserConfig.loadConfig();
        // The mentor id and the rank name come from the membership, not from the phone book.
        assertEquals(ANNA, UserConfig.currentUser.getMentorId());
        assertEquals("Консультант", UserConfig.currentUser.getRank().getName());
    }

    @Test
    public void registrationWithAvatarWaitsForDriveConsentAndRunsOnce() throws Exception {
        // The consent Intent that the exception carries, and that the activity is expected to
        // start.
        final Intent consent = new Intent("drive.consent");
        final AtomicInteger asked = new AtomicInteger();
        // Every Drive request through this client counts itself and then fails with
        // UserRecoverableAuthIOException, so each Drive step asks for consent.
        Drive asksConsent = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) throws IOException {
                        asked.incrementAndGet();
                        throw new UserRecoverableAuthIOException(new UserRecoverableAuthException("consent", consent));
                    }
                }).setRootUrl(DriveManager.ROOT_URL).build();
        // A saved avatar file is what makes registration upload an avatar to Drive at all.
        FileUtils.writeByteArrayToFile(new File(app.getFilesDir(), "avatar.jpg"), "avatar".getBytes("UTF-8"));
        final RegisterActivity register = register("79161110001", "Анна",
                new OneContactProvider("Гриша", "8 (916) 111-00-04"), asksConsent);
        // The activity must start the consent Intent taken from the exception.
        assertEquals("drive.consent", shadowOf(register).getNextStartedActivity().getAction());
        // the folder look-up and the upload were refused
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two refused requests: the folder look-up and the upload, after which no further
                // Drive call is made before consent.
                return asked.get() == 2;
            }
        });

        // Rebuilds a working Drive client before consent is answered, so the retried upload can
        // succeed.
        DriveManager.getInstance().initDrive();
        shadowOf(register).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the activity finishes and the server has received a profile update
                // naming the avatar.
                return register.isFinishing() && profileUpdates().contains("avatar");
            }
        });
        // Exactly one update line shows that registration ran once after consent, not once for
        // each refused Drive attempt.
        assertEquals(1, profileUpdates().split("\n").length);
        assertEquals(MainActivity.class.getName(), startedClass(register));
    }

    /** The profile updates the server got, one a line. */
    private String profileUpdates() {
        // Every line ends with "\n", so split gives one element per update; an empty result also
        // splits to one element, which is why the wait checks for "avatar" first.
        StringBuilder updates = new StringBuilder();
        for (String request : server.requests()) {
            if (request.startsWith("PUT api/user/self/edit")) updates.append(request).append("\n");
        }
        return updates.toString();
    }

    @Test
    public void noTokenWithoutTheAppsAccount() {
        addGoogleAccount();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertNull(new MyAccount(activity).getToken());
    }

    @Test
    public void registeredStartShowsTheTabs() {
        // registerAs stores a session, so MainActivity stays open instead of going to the intro.
        registerAs("79161110001");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(main.isFinishing());
        // A registered start shows four tabs, opens on the chats page and shows the floating
        // button.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(MainActivity.PAGE_CHATS, main.currentPage);
        assertEquals(View.VISIBLE, main.fab.getVisibility());
    }

    /** The phone's contacts: one number, written the local way. */
    public static class OneContactProvider extends ContentProvider {
        private final String name;
        private final String number;

        OneContactProvider(String name, String number) {
            this.name = name;
            this.number = number;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY});
            // HAS_PHONE_NUMBER is "1" so the contact is not skipped; the row id and contact id are
            // both 1, with a fixed lookup key.
            cursor.addRow(new Object[]{"1", name, number, 1L, 1L, "key1"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
