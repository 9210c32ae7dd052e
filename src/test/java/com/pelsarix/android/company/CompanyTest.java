/*
 * Exercises the company screens against the test server and its seeded data, mostly by building
 * activities under Robolectric and following the intents they start. Several tests call registerAs
 * more than once, which switches the app's signed-in user partway through. Steps taken by another
 * user go through call with that user's own sign-in token, so the app's token is left alone.
 * LocalBroadcastManager and SocketManager are static singletons shared between tests, so setup and
 * teardown reset them. The helpers layout and clickRow poll until a list has rows, lay it out at
 * 1080x1920 so view holders exist, click a row, drain the main looper and return the intent that
 * was started; waitForFirst and openLevel do the same for each level of the structure list.
 */
package com.pelsarix.android.company;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelsarix.android.App;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.base.ShareActivity;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.contacts.ContactsTask;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.model.RequestList;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.Request;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.sheet.SheetActivity;
import com.pelsarix.android.sheet.model.Recipient;
import com.pelsarix.android.sheet.model.Sheet;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10 through the company screens against the server stand-in: joining with a rank from the tab,
 * changing the rank, a mentor request seen and accepted by the mentor, the structure and its levels, the
 * invitation, cancelling a request, and a new sheet listed and shared. Seeded: Anna mentors Boris and Vera.
 */
public class CompanyTest extends StubServerTest {

    private static final String COMPANY = "5c1a00000000000000000c01";
    private static final String BORIS = "5c1a000000000000000001b2";
    private static final String VERA = "5c1a000000000000000001c3";
    private static final String GRIGORY = "5c1a000000000000000001d4";

    /** Receivers that fragments of earlier tests left registered would get this test's broadcasts. */
    @Before
    public void freshLocalBroadcasts() throws Exception {
        // Setting the private static field to null by reflection makes the next getInstance create
        // a new manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeSocket() {
        // The manager is nulled after disconnecting, so the next getInstance builds one for
        // whichever user is signed in then.
        if (SocketManager.instance != null) SocketManager.instance.disconnect();
        SocketManager.instance = null;
    }

    @Test
    public void joinCompanyWithRank() throws Exception {
        registerAs("79161110009");
        // Contacts permission is granted up front so the join does not stop at a permission
        // request; the next test covers the denied path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnAdd).performClick();
        Intent addIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddCompanyActivity.class.getName(), addIntent.getComponent().getClassName());

        AddCompanyActivity companies = Robolectric.buildActivity(AddCompanyActivity.class, addIntent).setup().get();
        // Row 0 of the company list must carry the seeded company id to the rank screen.
        Intent rankIntent = clickRow(companies, R.id.recyclerView, 0);
        assertEquals(RankActivity.class.getName(), rankIntent.getComponent().getClassName());
        assertEquals(COMPANY, rankIntent.getStringExtra("companyId"));

        RankActivity ranks = Robolectric.buildActivity(RankActivity.class, rankIntent).setup().get();
        // Row 1 of the rank list is the rank whose id is later expected on the current user.
        Intent joinIntent = clickRow(ranks, R.id.recyclerView, 1);
        assertEquals(JoinToCompanyActivity.class.getName(), joinIntent.getComponent().getClassName());

        final JoinToCompanyActivity join = Robolectric.buildActivity(JoinToCompanyActivity.class, joinIntent).setup().get();
        final TextView text = join.findViewById(R.id.textView);
        // Joining runs asynchronously, so the test polls until the screen's text reads
        // company_joined.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return join.getString(R.string.company_joined).equals(text.getText().toString());
            }
        });
        assertEquals(COMPANY, UserConfig.getCompanyId());
        assertEquals("5c1a00000000000000000a02", UserConfig.currentUser.getRank().getId());

        join.findViewById(R.id.button).performClick();
        Intent back = shadowOf(join).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The back intent goes to the existing main activity through newIntent, and the company
        // view must then replace the no-company view.
        main.newIntent(back);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.viewCompany).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.viewNoCompany).getVisibility());
    }

    @Test
    public void joiningTheOwnCompanyWithoutContactsPermissionEndsJoined() throws Exception {
        registerAs("79161110002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinToCompanyActivity.class);
        intent.putExtra("companyId", COMPANY);
        intent.putExtra("rankId", "5c1a00000000000000000a02");

        final JoinToCompanyActivity join = Robolectric.buildActivity(JoinToCompanyActivity.class, intent).setup().get();
        // Without the permission granted, the join screen asks for READ_CONTACTS, and the test
        // waits until that request has been recorded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(join).getLastRequestedPermission() != null;
            }
        });
        // Robolectric does not answer permission requests, so the denial is passed to the activity
        // by hand using the recorded request code.
        join.onRequestPermissionsResult(shadowOf(join).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(join.getString(R.string.company_joined), ((TextView) join.findViewById(R.id.textView)).getText().toString());
        assertEquals(join.getString(R.string.continue_text), ((Button) join.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void rankIsChangedInUpdateMode() throws Exception {
        registerAs("79161110002");
        // The user needs a loaded membership before update mode can change its rank.
        loadMembership();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankActivity.class);
        intent.putExtra("update", true);
        intent.putExtra("companyId", COMPANY);

        final RankActivity ranks = Robolectric.buildActivity(RankActivity.class, intent).setup().get();
        // In update mode a click on row 2 finishes the screen with RESULT_OK instead of starting
        // the join screen.
        clickRow(ranks, R.id.recyclerView, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ranks.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(ranks).getResultCode());
        assertEquals("5c1a00000000000000000a03", UserConfig.currentUser.getRank().getId());
        // The new rank is checked both on the local user and in the membership the server returns.
        assertEquals("5c1a00000000000000000a03",
                App.getApi().getMembership().execute().body().getMembershipList().get(0).getRank().getId());
    }

    @Test
    public void mentorAcceptsRequestAndSeesMemberInStructure() throws Exception {
        registerAs("79161110003");
        loadMembership();
        saveContact(BORIS, "Борис");

        SetMentorActivity setMentor = Robolectric.setupActivity(SetMentorActivity.class);
        RecyclerView mentors = layout(setMentor, R.id.recyclerView);
        int boris = 1;
        while (!BORIS.equals(((SetMentorAdapter) mentors.getAdapter()).getUser(boris).getId())) boris++;
        clickRow(setMentor, R.id.recyclerView, boris);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the request is sent, the requester's mentor status reads pending.
                return "pending".equals(UserConfig.getMentorStatus());
            }
        });

        registerAs("79161110002");
        loadMembership();
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The socket has to be connected for the request count to reach the main screen, where the
        // badge must show 1.
        connectSocket();
        final TextView count = main.findViewById(R.id.textRequestsCount);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.getVisibility() == View.VISIBLE && "1".equals(count.getText().toString());
            }
        });
        main.findViewById(R.id.viewRequests).performClick();
        Intent requestsIntent = shadowOf(main).getNextStartedActivity();
        RequestsActivity requests = Robolectric.buildActivity(RequestsActivity.class, requestsIntent).setup().get();
        clickRow(requests, R.id.recyclerView, 0);
        // Tapping the request opens a confirmation dialog; its positive button accepts the
        // request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Acceptance has been applied once no Request rows remain and Vera's stored user
                // has Boris as mentor.
                User vera = Realm.getDefaultInstance().where(User.class).equalTo("id", VERA).findFirst();
                return Realm.getDefaultInstance().where(Request.class).findAll().size() == 0
                        && vera != null && BORIS.equals(vera.getMentorId());
            }
        });

        main.findViewById(R.id.viewMyStr).performClick();
        MyStrActivity str = Robolectric.buildActivity(MyStrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = layout(str, R.id.recyclerView);
        // Boris's structure then holds exactly one member, Vera.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(VERA, ((MyStrAdapter) list.getAdapter()).getUser(0).getId());

        // Back from the own profile with a change, the structure is built again.
        Intent profile = clickRow(str, R.id.recyclerViewMentors, 0);
        // Returning RESULT_OK from the profile triggers the rebuild, after which Vera must still
        // be the first row.
        shadowOf(str).receiveResult(profile, Activity.RESULT_OK, null);
        assertEquals(VERA, ((MyStrAdapter) layout(str, R.id.recyclerView).getAdapter()).getUser(0).getId());
        // The rebuild must not add a second item decoration to the list.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void newSheetIsListedAndShared() throws Exception {
        registerAs("79161110001");
        loadMembership();
        saveContact(BORIS, "Борис");
        connectSocket();

        // The server pushes one new sheet for the company with one recipient.
        server.addSheet(COMPANY, "{\"date\":\"31.03.2019\",\"distrId\":\"700101\",\"name\":\"Анна Смирнова\","
                + "\"sum\":\"14 000\",\"totalSum\":\"55 000\",\"recipients\":[{\"distrId\":\"700102\","
                + "\"name\":\"Борис Ковалёв\",\"sum\":\"23 000\"}]}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The counts include the sheets and recipients already seeded, so 3 and 5 are the
                // totals once the new sheet has been stored.
                return Realm.getDefaultInstance().where(Sheet.class).findAll().size() == 3
                        && Realm.getDefaultInstance().where(Recipient.class).findAll().size() == 5;
            }
        });

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The new-sheet marker is visible, and opening the sheet screen clears the flag in Prefs.
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewSheetNew).getVisibility());
        main.findViewById(R.id.viewSheet).performClick();
        assertFalse(Prefs.getInstance().isNewSheet());
        SheetActivity sheets = Robolectric.buildActivity(SheetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The options menu is built on a RoboMenu by hand so its items can be looked up and
        // selected directly.
        RoboMenu menu = new RoboMenu(sheets);
        sheets.onCreateOptionsMenu(menu);
        RecyclerView list = layout(sheets, R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        clickRow(sheets, R.id.recyclerView, 1);
        // After tapping row 0 and then row 1, the update item is titled share, so selecting it
        // shares instead of loading.
        assertEquals(sheets.getString(R.string.share), menu.findItem(R.id.action_update).getTitle().toString());
        sheets.onOptionsItemSelected(menu.findItem(R.id.action_update));

        Intent share = shadowOf(sheets).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text has the new sheet's recipient: a line with the distrId, then the name
        // and sum, then a dashed separator, each line ending in a newline.
        assertEquals("700102\nБорис Ковалёв 23 000\n------\n", text);

        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        RecyclerView contacts = layout(shareActivity, R.id.recyclerView);
        int boris = 0;
        while (!BORIS.equals(((ContactsAdapter) contacts.getAdapter()).getUser(boris).getId())) boris++;
        Intent chat = clickRow(shareActivity, R.id.recyclerView, boris);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(BORIS, chat.getStringExtra("dialogId"));
        Message sent = Realm.getDefaultInstance().where(Message.class).findFirst();
        // The message saved for the chat holds the shared text with its trailing newline trimmed.
        assertEquals(text.trim(), sent.getText());
    }

    @Test
    public void sheetsAreLoadedByTheUpdateAction() throws Exception {
        registerAs("79161110001");
        loadMembership();
        SheetActivity sheets = Robolectric.setupActivity(SheetActivity.class);
        // Before any load the sheet screen shows its text view instead of a list.
        assertEquals(View.VISIBLE, sheets.findViewById(R.id.textView).getVisibility());

        RoboMenu menu = new RoboMenu(sheets);
        sheets.onCreateOptionsMenu(menu);
        sheets.onOptionsItemSelected(menu.findItem(R.id.action_update));
        final RecyclerView list = layout(sheets, R.id.recyclerView);
        // The update action loads the 2 seeded sheets and hides the text view.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, sheets.findViewById(R.id.textView).getVisibility());

        final RecyclerView.Adapter first = list.getAdapter();
        sheets.onOptionsItemSelected(menu.findItem(R.id.action_update));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A second update replaces the adapter rather than filling the old one, so the
                // test waits for a different adapter instance.
                return list.getAdapter() != first;
            }
        });
        // Reloading must not stack another item decoration on the list.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void mentorOutsideTheCompanyIsRefused() throws Exception {
        registerAs("79161110003");
        loadMembership();
        saveContact(GRIGORY, "Григорий");
        // Connected now, so the screen's delayed going online below opens no second socket.
        connectSocket();

        final SetMentorActivity setMentor = Robolectric.setupActivity(SetMentorActivity.class);
        RecyclerView mentors = layout(setMentor, R.id.recyclerView);
        int grigory = 1;
        while (!GRIGORY.equals(((SetMentorAdapter) mentors.getAdapter()).getUser(grigory).getId())) grigory++;
        clickRow(setMentor, R.id.recyclerView, grigory);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper on by 100 ms so delayed tasks, such as the
                // screen's finish, get a chance to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return setMentor.isFinishing();
            }
        });
        // The server refuses a mentor who is not a member; the refusal shows as a toast and the
        // earlier mentor status, accepted, stays.
        assertEquals("Наставник еще не в компании", ShadowToast.getTextOfLatestToast());
        assertEquals("accepted", UserConfig.getMentorStatus());
    }

    @Test
    public void requesterLearnsThatTheMentorAccepted() throws Exception {
        registerAs("79161110004");
        // The requester joins with rank a01 and asks Vera to be mentor directly through the API,
        // before the socket connects.
        App.getApi().join(COMPANY, "5c1a00000000000000000a01").execute();
        loadMembership();
        connectSocket();
        App.getApi().setMentor(COMPANY, VERA).execute();

        // Vera accepts from her own phone, and the requester learns of it over the connected
        // socket.
        acceptRequestAs("79161110003");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "accepted".equals(UserConfig.getMentorStatus());
            }
        });
        assertEquals(VERA, UserConfig.currentUser.getMentorId());
    }

    @Test
    public void pendingRequestIsCancelledFromTheTab() throws Exception {
        registerAs("79161110004");
        App.getApi().join(COMPANY, "5c1a00000000000000000a01").execute();
        App.getApi().setMentor(COMPANY, VERA).execute();
        loadMembership();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Button button = main.findViewById(R.id.btnSetMentor);
        // With a request pending, the mentor button shows mentor_pending, and tapping it asks to
        // cancel.
        assertEquals(main.getString(R.string.mentor_pending), button.getText().toString());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status becomes the literal string "null" once the request is cancelled.
                return "null".equals(UserConfig.getMentorStatus());
            }
        });
        assertEquals(main.getString(R.string.set_mentor), button.getText().toString());
        // The cancelled request no longer appears in Vera's open requests.
        assertTrue(requestsOf("79161110003").isEmpty());
    }

    @Test
    public void invitationFromTheStructureReachesTheInvitee() throws Exception {
        registerAs("79161110001");
        loadMembership();
        saveContact(GRIGORY, "Григорий");
        MyStrActivity str = Robolectric.setupActivity(MyStrActivity.class);
        RoboMenu menu = new RoboMenu(str);
        str.onCreateOptionsMenu(menu);
        str.onOptionsItemSelected(menu.findItem(R.id.action_add));

        final InviteStrActivity invite = Robolectric.buildActivity(InviteStrActivity.class,
                shadowOf(str).getNextStartedActivity()).setup().get();
        // The invite list contains exactly one entry, the saved contact, and tapping it sends the
        // invitation and finishes the screen.
        assertEquals(1, layout(invite, R.id.recyclerView).getAdapter().getItemCount());
        clickRow(invite, R.id.recyclerView, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invite.isFinishing();
            }
        });

        registerAs("79161110004");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The tab is looked up before the socket connects, so the wait sees its title change after
        // the invitation arrives.
        final TabLayout.Tab companyTab = ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(MainActivity.PAGE_COMPANY);
        connectSocket();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A title ending with a bullet (U+2022) marks the tab as having something new.
                return companyTab.getText().toString().endsWith("\u2022");
            }
        });
    }

    @Test
    public void structureKeepsEachLevelOnBack() throws Exception {
        // The chain is built so that this phone joins under Vera, Vera's phone goes under Boris,
        // and Anna then views her structure.
        registerAs("79161110004");
        App.getApi().join(COMPANY, "5c1a00000000000000000a01").execute();
        App.getApi().setMentor(COMPANY, VERA).execute();
        acceptRequestAs("79161110003");
        registerAs("79161110003");
        App.getApi().setMentor(COMPANY, BORIS).execute();
        acceptRequestAs("79161110002");
        registerAs("79161110001");
        loadMembership();

        MyStrActivity str = Robolectric.setupActivity(MyStrActivity.class);
        str.onCreateOptionsMenu(new RoboMenu(str));
        RecyclerView chain = str.findViewById(R.id.recyclerViewMentors);
        RecyclerView list = layout(str, R.id.recyclerView);
        openLevel(list, BORIS, VERA);
        // Loaded with the level, Vera is no contact of Anna's and shows under her own name.
        assertEquals("Вера Павлова", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textName)).getText().toString());
        openLevel(list, VERA, GRIGORY);
        // Back returns from Grigory's level to the level that starts with Vera.
        str.onBackPressed();
        waitForFirst(list, VERA);
        openLevel(list, VERA, GRIGORY);
        // Reopening after back leaves 3 entries in the mentor chain, with none left over from the
        // first visit.
        assertEquals(3, chain.getAdapter().getItemCount());
    }

    @Test
    public void closedRequestsScreenFollowsNoLaterRequest() throws Exception {
        registerAs("79161110004");
        App.getApi().join(COMPANY, "5c1a00000000000000000a01").execute();
        App.getApi().setMentor(COMPANY, VERA).execute();
        registerAs("79161110003");
        // Vera's requests screen is created and has an observer on its adapter.
        ActivityController<RequestsActivity> requests = Robolectric.buildActivity(RequestsActivity.class).setup();
        final int[] changes = new int[1];
        ((RecyclerView) requests.get().findViewById(R.id.recyclerView)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changes[0]++;
                    }
                });
        // The screen is then destroyed, before the request is loaded.
        requests.pause().stop().destroy();

        // Loading requests after the screen is gone stores one Request in Realm.
        CompanyManager.getInstance().receivedRequests();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Realm.getDefaultInstance().where(Request.class).findAll().size() == 1;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is drained, the destroyed screen's adapter must have received no
        // onChanged.
        assertEquals(0, changes[0]);
    }

    /** Taps the count of the row showing parent and waits for the level below, which starts with child. */
    private static void openLevel(RecyclerView list, String parent, String child) throws Exception {
        waitForFirst(list, parent);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textCount).performClick();
        waitForFirst(list, child);
    }

    private static void waitForFirst(final RecyclerView list, final String userId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0
                        && userId.equals(((MyStrAdapter) list.getAdapter()).getUser(0).getId());
            }
        });
        // Once the first row matches, the list is laid out so that holder 0 exists to be clicked.
        layOut(list);
    }

    /**
     * Accepts the mentor's one open request from the mentor's own phone. The app's token stays the requester's: the
     * app's own requests run meanwhile, and one made with the mentor's token would read the mentor's membership.
     */
    private void acceptRequestAs(String phone) throws Exception {
        // Resolves the first open request by id with the mentor's token.
        call(server.signIn(phone), "PUT", "api/company/membership/case/resolve/" + requestsOf(phone).get(0).getId(), null);
    }

    /** The open requests to the mentor, read from the mentor's own phone. */
    private List<Request> requestsOf(String phone) throws Exception {
        String body = call(server.signIn(phone), "GET", "api/company/membership/case/unresolved", null);
        // The body is parsed with Gson into RequestList, and its list of requests is returned.
        return new Gson().fromJson(body, RequestList.class).getRequests();
    }

    /** Loads the membership and the structure as the app does after sign-in. */
    private void loadMembership() throws Exception {
        // The callback sets the flag and the wait polls it; a failure throws an AssertionError
        // carrying the task's message.
        final boolean[] done = new boolean[1];
        new ContactsTask(new ContactsTask.TaskCallback() {
            @Override
            public void onTaskSuccess() {
                done[0] = true;
            }

            @Override
            public void onTaskFail(String errorMsg) {
                throw new AssertionError(errorMsg);
            }

            @Override
            public void onProgress(String msg) {
            }
        }).execute();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** A user from the address book, as ContactsTask stores it. */
    private static void saveContact(String id, String name) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setNameLocal(name);
        // The user is stored with user status 0 and the same name in both name fields.
        user.setUserStatus(0);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
    }

    /** Connects the signed-in user's socket, dropping one an earlier user may have left open. */
    private void connectSocket() throws Exception {
        // closeSocket clears the singleton, so getInstance below builds a manager for the user
        // signed in now.
        closeSocket();
        SocketManager.getInstance().connect();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketManager.getInstance().isConnected();
            }
        });
    }

    /** Lays the list out once it has rows, so its rows can be clicked. */
    private static RecyclerView layout(Activity activity, int id) throws Exception {
        final RecyclerView list = activity.findViewById(id);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A list with no adapter, or with no rows yet, keeps the wait polling.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        // RecyclerView creates view holders only while it is laid out, so it is measured and laid
        // out at 1080x1920 before rows are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Clicks a row and returns the activity that the click started, if any. */
    private static Intent clickRow(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = layout(activity, listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Draining the main looper lets work posted by the click run before the started intent is
        // read; the result is null when the click started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
