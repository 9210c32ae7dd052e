/*
 * Lists the users that UsersManager offers for invitation and, on a tap, sends one invite request
 * for the stored company id. Success shows a toast and closes the screen. If there is nobody to
 * invite, onCreate shows a message and returns before the list is set up. The isSending flag
 * allows only one request to be in flight at a time.
 */
package com.pelsarix.android.company;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Invites a known contact into the user's company structure: a tap sends the invitation, and the
 * server tells that user with a companyInvitation system message.
 */
public class InviteStrActivity extends AppCompatActivity {

    private ContactsAdapter adapter;
    /**
     * True from the moment a request is enqueued until its reply or failure arrives. Taps made in
     * between are dropped.
     */
    private boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_str);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<User> users = UsersManager.getInstance().getUsersToInviteStr();
        // With no users, the early return leaves the RecyclerView without a layout manager or
        // adapter, and only the message is visible.
        if (users.size() == 0) {
            TextView textView = findViewById(R.id.textView);
            textView.setText(R.string.no_users_to_invite);
            textView.setVisibility(View.VISIBLE);
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        adapter = new ContactsAdapter(users, false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position is checked against NO_POSITION before the user is looked up.
                if (position != RecyclerView.NO_POSITION) invite(adapter.getUser(position));
            }

            @Override
            public void onItemLongClick(int position) {
            }
        });
    }

    private void invite(User user) {
        // A second tap during a request returns here, so one tap leads to at most one invite.
        if (isSending) return;
        isSending = true;
        App.getApi().invite(UserConfig.getCompanyId(), user.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // The flag is cleared before the result is handled, so a failed invite can be
                // retried by tapping again.
                isSending = false;
                // Both 200 and 201 count as sent. Any other code shows the reason read from the
                // error body.
                if (response.code() == 200 || response.code() == 201) {
                    Toast.makeText(InviteStrActivity.this, R.string.invite_str_sent, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(InviteStrActivity.this, "Ошибка: " + ApiUtils.getReason(response.errorBody()),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                isSending = false;
                // A network failure only shows a toast and keeps the screen open for another try.
                Toast.makeText(InviteStrActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
