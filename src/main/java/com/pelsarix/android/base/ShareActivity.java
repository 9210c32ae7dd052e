/*
 * Lets the user pick a contact and send the shared text to them. onCreate opens a Realm, reads the
 * known users and lists them. A tap on a row stores the trimmed text as a message in that user's
 * dialog, sends it over the socket, opens the private chat and closes this screen. When the text
 * is missing or blank, or there are no users, only a notice is shown and the list is never set up.
 * The Realm stays open while the screen lives, because the adapter's users come from it.
 */
package com.pelsarix.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.List;

import io.realm.Realm;

/**
 * In-app share target for an ACTION_SEND text/plain intent: the user picks a contact, the text
 * (EXTRA_TEXT) is sent to the private chat with that contact, and the chat opens.
 */
public class ShareActivity extends AppCompatActivity {

    private Realm realm;
    private ContactsAdapter adapter;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTitle(R.string.share);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // Held open until onDestroy, so the listed users stay readable.
        realm = Realm.getDefaultInstance();
        List<User> users = UsersManager.getInstance().getKnownUsers(realm);
        // A text of only spaces, such as "   ", trims to empty and takes this branch. The adapter
        // is then never created, so share cannot run, and share relies on the text not being
        // blank.
        if (text == null || text.trim().isEmpty() || users.size() == 0) {
            TextView textView = findViewById(R.id.textView);
            textView.setText(R.string.no_contacts);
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
                // The position is read at tap time. It can be NO_POSITION while the list is being
                // laid out again, and then the tap is dropped.
                if (position != RecyclerView.NO_POSITION) share(adapter.getUser(position));
            }

            @Override
            public void onItemLongClick(int position) {
            }
        });
    }

    /**
     * A private dialog's id is the peer's user id.
     */
    private void share(User user) {
        Dialog dialog = RealmManager.getInstance().getDialog(realm, user.getId());
        // The message is saved locally first, then sent, and the same object is passed to the
        // socket. The trim matches the blank check in onCreate.
        Message message = RealmManager.getInstance().saveTextMessage(user, dialog, text.trim(), null);
        SocketManager.getInstance().sendMessage(message);

        Intent intent = new Intent(this, PrivateChatActivity.class);
        // The user id goes under "dialogId", the same key used for the dialog lookup above.
        intent.putExtra("dialogId", user.getId());
        startActivity(intent);
        // Finishing removes the picker, so going back from the chat does not return here.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // realm is assigned before the early return in onCreate, so the screen that only shows the
        // notice closes its instance here too.
        realm.close();
    }
}
