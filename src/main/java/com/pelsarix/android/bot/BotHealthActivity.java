/*
 * Shows a chat-style conversation with the health bot and lets the user search its reviews.
 * Messages come from BotsManager as live Realm results, and a change listener refreshes the
 * adapter and scrolls to the newest one whenever they change. onClickSend and onClickMore record
 * an outgoing message and call getReview, which reads the shared searchText and page fields;
 * editing the query resets page to 1. Tapping an authored message opens a review overlay with
 * like, share and media actions, while long presses start a selection action mode for copy and
 * delete.
 */
package com.pelsarix.android.bot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.Analytics;
import com.pelsarix.android.App;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.model.Bot;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.bot.model.BotMessageList;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.chat.MessagesActionMode;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;
import com.pelsarix.android.utils.Utils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BotHealthActivity extends AppCompatActivity {

    private final String TAG = BotHealthActivity.class.getSimpleName();

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.editText) EditText editText;
    @BindView(R.id.tbStatus) TextView textStatus;

    @BindView(R.id.viewReview) View viewReview;
    @BindView(R.id.imageAvatar) ImageView imageAvatar;
    @BindView(R.id.textName) TextView textName;
    @BindView(R.id.textTitle) TextView textTitle;
    @BindView(R.id.textBody) TextView textBody;
    @BindView(R.id.textCreatedTime) TextView textCreatedTime;
    @BindView(R.id.viewLike) View viewLike;
    @BindView(R.id.imageLike) ImageView imageLike;
    @BindView(R.id.sendButton) ImageView sendButton;
    @BindView(R.id.textMore) TextView textMore;
    @BindView(R.id.recyclerViewMedia) RecyclerView recyclerViewMedia;
    @BindView(R.id.viewAuthor) View viewAuthor;
    @BindView(R.id.btnShare) Button btnShare;

    /**
     * Set once in initView; every API call and BotsManager write below uses its id, so it must be
     * set before any click handler runs.
     */
    private Bot bot;

    private BotAdapter adapter;
    private ActionMode actionMode;
    /**
     * Kept as a field so onDestroy can detach the change listener added in initView.
     */
    private RealmResults<BotMessage> botMessages;

    /**
     * Page number sent with the search, starting at 1; onClickMore increments it and any edit of
     * the query text resets it to 1.
     */
    private int page = 1;
    /**
     * Last submitted trimmed query; onClickMore reuses it, so More pages through the previous
     * search, not whatever is currently in the box.
     */
    private String searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot_health);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // Start with the send button shown and More hidden until a full batch of results arrives.
        showButtonMore(false);

        initView();
    }

    private void initView() {
        viewReview.setVisibility(View.GONE);

        // The result is dereferenced right away, so initView assumes BotsManager returns a bot
        // here.
        bot = BotsManager.getInstance().getHealthBot();
        MyLog.e(TAG, "botId: " + bot.getId());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors the newest messages at the bottom, chat style.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        botMessages = BotsManager.getInstance().getHealthBotMessages(bot.getId());
        adapter = new BotAdapter(botMessages);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BotAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // While an action mode is open, taps extend or shrink the selection instead of
                // opening a review.
                if (actionMode != null) {
                    onItemSelected(position);
                } else {
                    BotMessage botMessage = adapter.getBotMessage(position);
                    // Only messages with an author id open the review overlay; a tap on any other
                    // message does nothing.
                    if (botMessage.getAuthorId() != null)
                        showReview(botMessage);
                }
            }

            @Override
            public void onItemLongClick(int position) {
                onItemSelected(position);
            }
        });

        // Any change to the live results redraws the whole list and jumps to the last item,
        // keeping the latest message in view.
        botMessages.addChangeListener(new RealmChangeListener<RealmResults<BotMessage>>() {
            @Override
            public void onChange(@NonNull RealmResults<BotMessage> results) {
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(results.size() - 1);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit starts a new search: paging restarts at 1 and More is hidden. Clearing
                // the box in onClickSend also fires this.
                page = 1;
                showButtonMore(false);
            }
        });
    }

    public void onClickSend(View v) {
        // Stored in the field before the request, because getReview reads the field rather than
        // taking a parameter.
        searchText = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(searchText)) {
            // The query is saved as an outgoing message before the request is enqueued; an empty
            // or blank query sends and saves nothing.
            BotsManager.getInstance().saveOutgoingBotMessage(bot.getId(), searchText);
            getReview();
            // Clearing the box triggers afterTextChanged, which sets page back to 1 and hides
            // More; the request already built keeps the page value it was given.
            editText.setText("");

            Analytics.getInstance().eventReviewSearch(searchText);
        }
    }

    public void onClickMore(View v) {
        // Echoes the lower-cased "more" string into the conversation, then asks for the next page
        // of the same searchText; after the first page, page becomes 2.
        BotsManager.getInstance().saveOutgoingBotMessage(bot.getId(), getString(R.string.more_review).toLowerCase());
        page++;
        getReview();
    }

    private void getReview() {
        // Sends searchText and page for the current company and bot; the callback runs later, so
        // these fields may have changed by the time it reads them.
        App.getApi()
                .getReviewByTitle(UserConfig.getCompanyId(), bot.getId(), searchText, page)
                .enqueue(new Callback<BotMessageList>() {
                    @Override
                    public void onResponse(@NonNull Call<BotMessageList> call, @NonNull Response<BotMessageList> response) {
                        MyLog.e(TAG, "getReviewByTitle code = " + response.code());
                        // Codes other than 200 and 204, and a 200 with a null body, leave the UI
                        // unchanged.
                        switch (response.code()) {
                            // The incoming messages are persisted first, and the More button is
                            // decided only once saving finishes.
                            case 200: {
                                final BotMessageList list = response.body();
                                if (list != null) {
                                    BotsManager.getInstance().saveIncomingBotMessages(bot.getId(), list.getBotMessages(), new BotsManager.MyCallback() {
                                        @Override
                                        public void onFinished() {
                                            // A batch of exactly five shows More; any other size,
                                            // such as 3 or 0, hides it and brings back the send
                                            // button.
                                            if (list.getBotMessages().size() == 5) {
                                                showButtonMore(true);
                                            } else {
                                                showButtonMore(false);
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            // The empty result is recorded against page as read at response time,
                            // which the text reset in onClickSend may already have returned to 1.
                            case 204:
                                showButtonMore(false);
                                BotsManager.getInstance().saveNoReviews(bot.getId(), page);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BotMessageList> call, @NonNull Throwable t) {
                        // Failures are only logged; More keeps whatever state it had.
                        MyLog.e(TAG, "getReviewByTitle onFailure" + t.toString());
                    }
                });
    }

    /**
     * More and send share one slot: exactly one of them is visible at a time.
     */
    private void showButtonMore(boolean show) {
        if (show) {
            textMore.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            textMore.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the overlay from the tapped message and rebinds every listener for it, so each open
     * replaces the handlers of the previously shown review.
     */
    private void showReview(final BotMessage botMessage) {
        Utils.hideKeyboard(this);

        viewReview.setVisibility(View.VISIBLE);
        textName.setText(botMessage.getAuthorName());
        textTitle.setText(botMessage.getTitle());
        textBody.setText(botMessage.getBody());
        textCreatedTime.setText(TimeUtils.getTimeFromISO(botMessage.getCreatedAt()));
        // An already-liked review hides the like control but keeps its space, since INVISIBLE
        // still takes up layout room.
        if (botMessage.isLiked()) {
            viewLike.setVisibility(View.INVISIBLE);
        } else {
            viewLike.setVisibility(View.VISIBLE);
        }

        // The avatar path is appended to the drive base URL; the placeholder shows while the image
        // loads.
        GlideApp.with(this)
                .load(UserConfig.DRIVE_URL + botMessage.getAuthorAvatar())
                .circleCrop()
                .placeholder(R.drawable.ph_user)
                .into(imageAvatar);

        // Reported to BotsManager each time the overlay opens, including reopening the same
        // review.
        BotsManager.getInstance().reviewViewed(bot.getId(), botMessage.getId());

        // Media show as a three-column grid; a new adapter is created for each opened review.
        recyclerViewMedia.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerViewMedia.setHasFixedSize(true);
        recyclerViewMedia.setItemAnimator(new DefaultItemAnimator());

        final MediaAdapter adapter = new MediaAdapter(botMessage.getMedia(), false);
        recyclerViewMedia.setAdapter(adapter);

        adapter.setClickListener(new MediaAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                final Media media = botMessage.getMedia().get(position);
                if (media != null) {
                    // Only type "image" opens the in-app viewer, addressed by the message's local
                    // id and the file id; every other type opens its link through ACTION_VIEW.
                    if (media.getType().equals("image")) {
                        Intent intent = new Intent(BotHealthActivity.this, ReviewImageActivity.class);
                        intent.putExtra("localId", botMessage.getLocalId());
                        intent.putExtra("fileId", media.getFileId());
                        startActivity(intent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.getLink()));
                        startActivity(browserIntent);
                    }
                }
            }

            @Override
            public void onItemDelete(int position) {
            }
        });

        imageLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the request is in flight so repeated taps don't send it again;
                // both callbacks re-enable it.
                imageLike.setEnabled(false);
                App.getApi()
                        .likeReview(UserConfig.getCompanyId(), bot.getId(), botMessage.getId())
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                MyLog.e(TAG, "likeReview code = " + response.code());
                                imageLike.setEnabled(true);
                                // Only 200 counts as success: the like is stored locally and the
                                // control hidden; other codes show a toast with the status code
                                // and message.
                                if (response.code() == 200) {
                                    showToast(getString(R.string.like_success));
                                    BotsManager.getInstance().setLiked(botMessage.getLocalId());
                                    viewLike.setVisibility(View.INVISIBLE);
                                } else {
                                    showToast("Ошибка: " + response.code() + " " + response.message());
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                MyLog.e(TAG, "likeReview onFailure = " + t.getMessage());
                                showToast("Ошибка: " + t.getMessage());
                                imageLike.setEnabled(true);
                            }
                        });
            }
        });

        viewAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // Title and author go in asterisks, then the body, then each media link numbered
                // from 1; two media add the lines "*1*. link" and "*2*. link".
                String text = "*" + botMessage.getTitle() + "*\n" + "от: " + "*" + botMessage.getAuthorName() + "*\n" + botMessage.getBody();
                if (botMessage.getMedia().size() > 0) {
                    int i = 1;
                    for (Media media : botMessage.getMedia()) {
                        text += "\n*" + i + "*. " + media.getLink();
                        i++;
                    }
                }
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            }
        });
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the overlay without clearing its contents; the next showReview overwrites them.
     */
    public void onClickCloseReview(View v) {
        viewReview.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open review overlay and only leaves the activity when none is
        // shown.
        if (viewReview.getVisibility() == View.VISIBLE)
            viewReview.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener added in initView so the results stop calling into this activity's
        // adapter after it is destroyed.
        botMessages.removeAllChangeListeners();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bot_health, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add:
                Intent intent = new Intent(this, NewHealthResultActivity.class);
                intent.putExtra("botId", bot.getId());
                startActivity(intent);
                break;
            // Both list actions open ReviewsListActivity for this bot; this one adds isMyReviews
            // set to true.
            case R.id.action_list:
                Intent intentReviewList = new Intent(this, ReviewsListActivity.class);
                intentReviewList.putExtra("botId", bot.getId());
                startActivity(intentReviewList);
                break;
            case R.id.action_my_list:
                Intent intentMyReviewList = new Intent(this, ReviewsListActivity.class);
                intentMyReviewList.putExtra("botId", bot.getId());
                intentMyReviewList.putExtra("isMyReviews", true);
                startActivity(intentMyReviewList);
                break;
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the action mode in step with the selection: the first selected item starts it,
     * deselecting the last finishes it, and its title shows the selected count.
     */
    private void onItemSelected(int position) {
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            MessagesActionMode callback = new MessagesActionMode(new MessagesActionMode.OnDestroyListener() {
                @Override
                public void onDestroy() {
                    // When the mode is destroyed, the selection is cleared and actionMode reset,
                    // which the item click handler checks to tell selection taps from review taps.
                    adapter.removeSelection();
                    actionMode = null;
                }
            });

            callback.setOnDeleteListener(new MessagesActionMode.OnDeleteListener() {
                @Override
                public void onDelete() {
                    deleteMessages(adapter.getSelectedMessages());
                }
            });

            callback.setOnCopyListener(new MessagesActionMode.OnCopyListener() {
                @Override
                public void onCopy() {
                    // Selected bodies are joined with newlines and no trailing one; two selected
                    // messages give "body1\nbody2".
                    StringBuilder text = new StringBuilder();
                    for (BotMessage message : adapter.getSelectedMessages()) {
                        if (text.length() > 0) text.append("\n");
                        text.append(message.getBody());
                    }
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text.toString()));
                    // Finishing the mode also clears the selection through the destroy listener.
                    actionMode.finish();
                }
            });

            // If no mode is started, actionMode stays null, no title is set and the next tap opens
            // a review instead of toggling.
            actionMode = startSupportActionMode(callback);
            // Nothing here receives forwarded bot messages, so forward is not offered.
            if (actionMode != null) callback.getItemForward().setVisible(false);
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    /**
     * Nothing is deleted until the user confirms; cancel leaves the selection and mode open, while
     * OK deletes through BotsManager and finishes the mode.
     */
    private void deleteMessages(final List<BotMessage> selectedMessages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BotsManager.getInstance().deleteBotMessages(selectedMessages);
                actionMode.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
