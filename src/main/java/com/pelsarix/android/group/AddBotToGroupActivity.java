/*
 * Lists the company's bots and lets the user add one to a group. onCreate calls getBots, which
 * needs a company id from UserConfig. On a 200 response with a body, it caches the bots in
 * BotsManager and builds the list through initList. Tapping a row opens a confirmation dialog, and
 * confirming calls addBot with the group id taken from the launching intent's "groupId" extra.
 * Only a 201 reply updates GroupManager and closes the screen; other replies and network failures
 * show a toast.
 */
package com.pelsarix.android.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.BotsManager;
import com.pelsarix.android.bot.model.Bot;
import com.pelsarix.android.bot.model.BotList;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Toaster;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddBotToGroupActivity extends AppCompatActivity{

    private final String TAG = "AddBotToGroupActivity";

    /**
     * Filled by ButterKnife.bind in onCreate and null before that call.
     */
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bot_to_group);
        // Must follow setContentView, because binding looks views up in the inflated layout.
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Asynchronous, so the RecyclerView has no adapter until the bot list arrives.
        getBots();
    }

    /**
     * Runs only after a successful getBots. It sets up a vertical list with dividers over the
     * given bots and wires row taps to the confirmation dialog.
     */
    private void initList(List<Bot> list) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        final BotsAdapter adapter = new BotsAdapter(list);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BotsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // The bot is looked up by the tapped position when the tap happens, so the dialog
                // always gets the row the user touched.
                showDialog(adapter.getBot(position));
            }
        });
    }

    /**
     * The cancel button has a null listener, so it only dismisses the dialog. The bot is captured
     * as final so the positive button can pass its id to addBot.
     */
    private void showDialog(final Bot bot) {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage("Этот бот предназначен для групп, где люди делятся результатами по продукции");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addBot(bot.getId());
            }
        });
        builder.create().show();
    }

    private void addBot(final String botId) {
        // Read on every call; getStringExtra returns null if the launching intent lacks the extra.
        final String groupId = getIntent().getStringExtra("groupId");
        Map<String, String> body = new HashMap<>();
        // The request body is a single-entry map holding the chosen id under "botId".
        body.put("botId", botId);
        App.getApi().addBot(groupId, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "addBot code = " + response.code() + " " + response.message());
                        // Only 201 counts as success. A 200 reply, for example, goes to the else
                        // branch and shows the response message instead of closing.
                        if (response.code() == 201) {
                            // The local group is updated before finish so screens reading
                            // GroupManager see the new bot without refetching.
                            GroupManager.getInstance().addBotToGroup(groupId, botId);
                            Toaster.show(AddBotToGroupActivity.this, "Бот успешно добавлен");
                            finish();
                        } else {
                            Toaster.show(AddBotToGroupActivity.this, "Ошибка: " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        MyLog.e(TAG, "getBots onFailure = " + t.getMessage());
                        Toaster.show(AddBotToGroupActivity.this, "Ошибка: " + t.getMessage());

                    }
                });
    }

    private void getBots() {
        // Without an activated company no request is made, and the list stays empty with only a
        // toast.
        if (UserConfig.getCompanyId() == null) {
            Toaster.show(this, "Для использования бота, активируйте компанию");
            return;
        }

        App.getApi().getBots(UserConfig.getCompanyId())
                .enqueue(new Callback<BotList>() {
                    @Override
                    public void onResponse(@NonNull Call<BotList> call, @NonNull Response<BotList> response) {
                        MyLog.e(TAG, "getBots code = " + response.code());
                        // Any other code, or a 200 with a null body, leaves the list empty without
                        // telling the user.
                        if (response.code() == 200) {
                            BotList result = response.body();
                            if(result !=null){
                                // The fetched bots are saved before the list is built, so
                                // BotsManager holds the same list the adapter shows.
                                BotsManager.getInstance().saveBots(result.getBots());
                                initList(result.getBots());
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BotList> call, @NonNull Throwable t) {
                        // Failure is only logged; the user sees an empty screen.
                        MyLog.e(TAG, "getBots onFailure = " + t.getMessage());

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home arrow enabled in onCreate simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
