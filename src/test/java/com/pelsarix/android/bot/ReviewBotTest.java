/*
 * Tests the company's health bot screens against StubServer. reviewsBy registers another phone and
 * posts reviews through the app's API; signInMember then registers the member on phone
 * 79161110001, which replaces the app's session, so reviewsBy must run first. Search results are
 * stored in Realm as BotMessage rows, and results() reads back those that carry an author. Photo
 * tests swap DriveManager.mService for a Drive client built on MockHttpTransport. The group test
 * also connects the socket and acts as a second user over REST through call.
 */
package com.pelsarix.android.bot;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.chat.GroupChatActivity;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.fragments.CompanyFragment;
import com.pelsarix.android.model.MembershipList;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.stub.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.realm.Realm;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Health Bot of the seeded company: search with More, a new result with a photo edited and deleted from "my reviews",
 * a like, a review's author, and a review that another member's search pushes to a group, through the screens against
 * the server stand-in.
 */
public class ReviewBotTest extends StubServerTest {

    /**
     * Ids of the seeded company and its health bot, used in every review API path.
     */
    private static final String COMPANY = "5c1a00000000000000000c01";
    private static final String BOT = "5c1a00000000000000000b01";

    /** Another member writes reviews with these titles. */
    private void reviewsBy(String phone, String... titles) throws Exception {
        // Makes this phone the app's current user, so the reviews are posted under its name.
        registerAs(phone);
        for (String title : titles) {
            Map<String, Object> request = new HashMap<>();
            request.put("title", title);
            request.put("body", "about " + title);
            // Each review must be created with 201.
            assertEquals(201, App.getApi().addReview(COMPANY, BOT, request).execute().code());
        }
    }

    /** Signs the director in and loads her membership and the company's bots, as ContactsTask does. */
    private void signInMember() throws Exception {
        // Only the first membership is saved, and it is what getCompanyId returns for the bot
        // look-up.
        registerAs("79161110001");
        Response<MembershipList> response = App.getApi().getMembership().execute();
        UserConfig.saveMemberShip(response.body().getMembershipList().get(0));
        BotsManager.getInstance().getBots(UserConfig.getCompanyId());
        // getBots completes asynchronously, so the test waits until the health bot is known.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BotsManager.getInstance().getHealthBot() != null;
            }
        });
    }

    /**
     * Only BotMessage rows with an author count as search results; the rest are left out.
     */
    private static List<BotMessage> results() {
        List<BotMessage> list = new ArrayList<>();
        for (BotMessage m : Realm.getDefaultInstance().where(BotMessage.class).equalTo("botId", BOT).findAll()) {
            if (m.getAuthorId() != null) list.add(m);
        }
        return list;
    }

    /**
     * Robolectric does not lay out views by itself, so pending updates are run and the list is
     * measured and laid out at a fixed 1000 by 5000 size; without that,
     * findViewHolderForAdapterPosition has no row to return.
     */
    private static View row(RecyclerView recyclerView, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1000, 5000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens a new bot screen each time and sends the text; it returns without waiting for answers.
     */
    private BotHealthActivity search(String text) throws Exception {
        final BotHealthActivity activity = Robolectric.buildActivity(BotHealthActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        return activity;
    }

    /** Drive answers with response, each request first passing through initializer (null: none). */
    private static void driveAnswers(MockLowLevelHttpResponse response, HttpRequestInitializer initializer) {
        // MockHttpTransport answers every request with the same response; a null initializer adds
        // nothing to requests.
        DriveManager.getInstance().mService = new Drive.Builder(new MockHttpTransport.Builder()
                .setLowLevelHttpResponse(response).build(), JacksonFactory.getDefaultInstance(), initializer).build();
    }

    /** Shows the review photo fileId as ReviewImageActivity pages it; its progress bar. */
    private static View showReviewImage(AppCompatActivity host, String fileId) {
        Fragment fragment = ReviewImageFragment.newInstance(fileId, "image", null);
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.progressBar);
    }

    @Test
    public void photoCutOffByTheNetworkIsNotKeptAsCached() throws Exception {
        // The connection drops after the first 100 bytes of the photo.
        driveAnswers(new MockLowLevelHttpResponse().setContent(new SequenceInputStream(
                new ByteArrayInputStream(new byte[100]), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("Connection reset");
                    }
                })), null);
        final View progress = showReviewImage(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), "cutPhoto");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        // A photo that failed halfway must leave no file behind, or it would later pass for a
        // cached copy.
        assertFalse(FileUtils.getReviewFile("cutPhoto").exists());
    }

    @Test
    public void photoIsDownloadedOnceDriveAccessIsGranted() throws Exception {
        // A one-element array, so the anonymous interceptor can see the flag change later.
        final boolean[] granted = new boolean[1];
        driveAnswers(new MockLowLevelHttpResponse().setContent("photo"), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                request.setInterceptor(new HttpExecuteInterceptor() {
                    @Override
                    public void intercept(HttpRequest request) throws IOException {
                        // Until access is granted, each request fails asking for consent.
                        if (!granted[0]) throw new UserRecoverableAuthIOException(
                                new UserRecoverableAuthException("NeedPermission", new Intent("consent")));
                    }
                });
            }
        });
        final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final View progress = showReviewImage(host, "grantedPhoto");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen must start the consent Intent before anything can be granted.
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        // Grant first, then answer the consent, so the retried download passes the interceptor.
        granted[0] = true;
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Length 5 is the size of the body "photo", which shows the whole file was saved.
                return progress.getVisibility() == View.GONE && FileUtils.getReviewFile("grantedPhoto").length() == 5;
            }
        });
    }

    @Test
    public void companyTabOpensTheBot() throws Exception {
        signInMember();
        // enableCompany is what lets the company tab offer the bot.
        UserConfig.enableCompany();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CompanyFragment()).commitNow();

        host.findViewById(R.id.viewHealthBot).performClick();

        assertEquals(BotHealthActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFindsMatchingReviewsAndMorePagesOn() throws Exception {
        // Eight titles, seven of them starting with "detox" in either case; "Morning run" must not
        // match.
        reviewsBy("79161110002", "Detox 1", "Detox 2", "Morning run", "Detox 3", "Detox 4", "Detox 5", "Detox 6", "detox 7");
        signInMember();

        // The query is upper case, so the match must ignore case.
        final BotHealthActivity activity = search("DETOX");
        final View more = activity.findViewById(R.id.textMore);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return more.getVisibility() == View.VISIBLE;
            }
        });
        // The first page holds 5 results and More appears because more remain.
        assertEquals(5, results().size());

        more.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More fetches the remaining 2, giving 7, and hides because nothing is left.
                return results().size() == 7 && more.getVisibility() == View.GONE;
            }
        });
        for (BotMessage m : results()) {
            assertTrue(m.getTitle(), m.getTitle().toLowerCase().startsWith("detox"));
        }
    }

    @Test
    public void newResultWithPhotoIsListedAmongMineEditedAndDeleted() throws Exception {
        signInMember();
        signInToDrive();
        // A real 40 by 30 JPEG, picked as the result's photo.
        File photo = new File(App.applicationContext.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        BotHealthActivity bot = Robolectric.buildActivity(BotHealthActivity.class).setup().get();
        shadowOf(bot).clickMenuItem(R.id.action_add);
        final NewHealthResultActivity add = Robolectric.buildActivity(NewHealthResultActivity.class,
                shadowOf(bot).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.editTitle)).setText("Less sugar");
        ((EditText) add.findViewById(R.id.editBody)).setText("Two weeks without sweets");
        // The add-media Intent is answered with the photo file's Uri.
        add.findViewById(R.id.btnAddMedia).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Saving uploads the photo and posts the result; the screen finishes when done.
        add.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });

        shadowOf(bot).clickMenuItem(R.id.action_my_list);
        final ReviewsListActivity mine = Robolectric.buildActivity(ReviewsListActivity.class,
                shadowOf(bot).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) mine.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The member's own list must show exactly the one new result.
                return list.getAdapter().getItemCount() == 1;
            }
        });
        Review saved = ((ReviewAdapter) list.getAdapter()).getReview(0);
        assertEquals("Less sugar", saved.getTitle());
        final String fileId = saved.getMedia().get(0).getFileId();
        // The stored file id must name a Drive file whose name ends in ".jpg".
        assertTrue(DriveManager.getInstance().mService.files().get(fileId).execute().getName().endsWith(".jpg"));

        // Tapping the row opens the editor, which must come back filled with the title and one
        // media item.
        row(list, 0).performClick();
        Intent editIntent = shadowOf(mine).getNextStartedActivity();
        final NewHealthResultActivity edit = Robolectric.buildActivity(NewHealthResultActivity.class, editIntent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.editTitle);
        assertEquals("Less sugar", title.getText().toString());
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.recyclerViewMedia)).getAdapter().getItemCount());
        title.setText("No sugar");
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // The editor's result is handed back so the list reloads and shows the new title.
        shadowOf(mine).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1
                        && "No sugar".equals(((ReviewAdapter) list.getAdapter()).getReview(0).getTitle());
            }
        });

        row(list, 0).findViewById(R.id.imageDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 0;
            }
        });
        // 204 for page 1 of the member's reviews means none are left on the server.
        assertEquals(204, App.getApi().getMyReviews(COMPANY, BOT, 1).execute().code());
        // The photo goes from Drive as well.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    DriveManager.getInstance().mService.files().get(fileId).execute();
                    return false;
                } catch (IOException e) {
                    return true;
                }
            }
        });
    }

    @Test
    public void likeIsCounted() throws Exception {
        reviewsBy("79161110002", "Green tea");
        signInMember();

        // One review matches "tea", so exactly one result is stored.
        final BotHealthActivity activity = search("tea");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results().size() == 1;
            }
        });
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list then holds five rows, and the found result is the last, at position 4.
                return list.getAdapter().getItemCount() == 5;
            }
        });
        // Opening the result shows the like control.
        row(list, 4).performClick();
        final View like = activity.findViewById(R.id.viewLike);
        assertEquals(View.VISIBLE, like.getVisibility());

        activity.findViewById(R.id.imageLike).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The like control hides once the like is done.
                return like.getVisibility() == View.INVISIBLE;
            }
        });
        String reviewId = results().get(0).getId();
        // The like must be recorded on the server and in the local result alike.
        assertTrue(App.getApi().getReview(COMPANY, BOT, reviewId).execute().body().isLiked());
        assertTrue(results().get(0).isLiked());
    }

    @Test
    public void selectionBarCopiesAndDeletesBotMessages() throws Exception {
        reviewsBy("79161110002", "Green tea");
        signInMember();

        final BotHealthActivity activity = search("tea");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 5;
            }
        });
        View decor = activity.getWindow().getDecorView();
        // A long click starts selection; forward must be missing or hidden for bot messages, while
        // copy puts the body text on the clipboard.
        row(list, 4).performLongClick();
        View forward = decor.findViewById(R.id.action_forward);
        assertTrue(forward == null || forward.getVisibility() != View.VISIBLE);
        decor.findViewById(R.id.action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("about Green tea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Rows 3 and 4 are long-clicked and then deleted after confirmation.
        row(list, 3).performLongClick();
        row(list, 4).performLongClick();
        decor.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows go, leaving 3, and the deleted rows include the one stored result.
                return list.getAdapter().getItemCount() == 3 && results().isEmpty();
            }
        });
    }

    @Test
    public void repeatedSearchWithAPhotoIsSavedAgain() throws Exception {
        // A review with one photo, stored by another member through the API.
        registerAs("79161110002");
        Map<String, Object> photo = new HashMap<>();
        photo.put("fileId", "driveOats");
        photo.put("link", "driveOats");
        photo.put("type", "image");
        Map<String, Object> request = new HashMap<>();
        request.put("title", "Oats");
        request.put("body", "about oats");
        request.put("media", Collections.singletonList(photo));
        assertEquals(201, App.getApi().addReview(COMPANY, BOT, request).execute().code());
        signInMember();

        // The second search saves the stored photo again, with its result.
        for (final int found : new int[]{1, 2}) {
            search("oats");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    List<BotMessage> results = results();
                    return results.size() == found && results.get(found - 1).getMedia().size() == 1;
                }
            });
        }
    }

    @Test
    public void reviewAuthorOpensAChatUnderTheirName() throws Exception {
        reviewsBy("79161110002", "Green tea");
        signInMember();

        // The list of all reviews is opened for this bot through the botId extra.
        ReviewsListActivity all = Robolectric.buildActivity(ReviewsListActivity.class,
                new Intent().putExtra("botId", BOT)).setup().get();
        final RecyclerView list = (RecyclerView) all.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        row(list, 0).performClick();
        // The author view opens a private chat, read from the next started Intent.
        all.findViewById(R.id.viewAuthor).performClick();
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        // The chat shows the author's full name as the server knows it.
        assertEquals("Борис Ковалёв", ((TextView) chat.findViewById(R.id.toolbarName)).getText().toString());
    }

    @Test
    public void reviewPushedToAGroupShowsItsAuthor() throws Exception {
        reviewsBy("79161110002", "Green tea");
        // A second user who acts only over REST and never becomes the app's session.
        Store.Session asker = server.createUser("79160000002", "Гриша");
        signInMember();
        // Dropping the old instance makes getInstance connect with the session signInMember
        // stored.
        SocketManager.instance = null;
        SocketManager.getInstance().connect();
        // Another member makes a group with the user and adds the bot, then asks it: the review reaches the open chat.
        final String groupId = new JSONObject(call(asker, "POST", "api/group", new JSONObject().put("name", "Team")
                .put("avatar", "1").put("members", new JSONArray().put(UserConfig.getUserId())))).getString("_id");
        // Adding the bot to the group must reach the app over the socket as the group's reviewBot.
        call(asker, "POST", "api/group/" + groupId + "/reviewBot", new JSONObject().put("botId", BOT));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog group = Realm.getDefaultInstance().where(Dialog.class).equalTo("id", groupId).findFirst();
                return group != null && BOT.equals(group.getReviewBot());
            }
        });
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("dialogId", groupId)).setup().get();
        // The second user asks "tea" in the group, with the body encoded by Encoder as the app
        // expects.
        call(asker, "POST", "api/group/" + groupId + "/message", new JSONObject().put("uuid", UUID.randomUUID().toString())
                .put("type", "text").put("body", Encoder.encode("tea")).put("replyOn", JSONObject.NULL));
        final RecyclerView messages = (RecyclerView) chat.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the chat has rows and the last row's view type is 13.
                return messages.getAdapter().getItemCount() > 0
                        && messages.getAdapter().getItemViewType(messages.getAdapter().getItemCount() - 1) == 13;
            }
        });
        View review = row(messages, messages.getAdapter().getItemCount() - 1);
        // The pushed row must name the review's author.
        assertEquals("Борис Ковалёв", ((TextView) review.findViewById(R.id.textMessageAuthor)).getText().toString());
        // The After hook in StubServerTest only stops the server, so the socket opened here is
        // closed by the test itself.
        SocketManager.getInstance().disconnect();
    }
}
