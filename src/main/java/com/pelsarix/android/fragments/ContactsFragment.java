/*
 * Lists the known users with ContactsAdapter and shows an empty view with an invite button when
 * there are none. The users come as live RealmResults that go straight to the adapter. A change
 * listener on those results switches between the two views and refreshes the adapter whenever the
 * data changes. onDestroyView removes that listener. Tapping a contact opens a private chat, and
 * tapping the trailing row sends a share invitation.
 */
package com.pelsarix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.R;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

public class ContactsFragment extends Fragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.viewNoContacts)
    View viewNoContacts;
    @BindView(R.id.btnInvite)
    Button btnInvite;

    private View.OnClickListener inviteListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendInvitation();
        }
    };
    private ContactsAdapter adapter;
    private RealmResults<User> contacts;

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        ButterKnife.bind(this, view);
        
        // These live results are passed to the adapter as its list, so the adapter sees Realm
        // updates without copying them.
        contacts = UsersManager.getInstance().getKnownUsers();

        // The listener uses adapter, which initList below assigns before this method returns.
        contacts.addChangeListener(new RealmChangeListener<RealmResults<User>>() {
            @Override
            public void onChange(RealmResults<User> element) {
                if (element.size() > 0){
                    viewNoContacts.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Only the non-empty branch refreshes the adapter; in the empty case the list
                    // is hidden.
                    adapter.notifyDataSetChanged();
                } else  {
                    recyclerView.setVisibility(View.GONE);
                    viewNoContacts.setVisibility(View.VISIBLE);
                    btnInvite.setOnClickListener(inviteListener);
                }
            }
        });

        initList(contacts);
        
        // The listener reacts only to later changes, so the starting visibility is set here.
        if (contacts.size()>0){
            viewNoContacts.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            viewNoContacts.setVisibility(View.VISIBLE);
            btnInvite.setOnClickListener(inviteListener);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener belongs to this view; the next view adds its own.
        contacts.removeAllChangeListeners();
    }

    private void initList(List<User> list){
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list's own size stays fixed, so adapter content changes do not trigger a new layout
        // of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        adapter = new ContactsAdapter(list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {

                // The last position is the invite row because the one-argument ContactsAdapter
                // constructor enables it: 5 contacts give a count of 6, and position 5 invites.
                if (position == adapter.getItemCount() - 1) {
                    sendInvitation();
                } else {
                    Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
                    // The contact's user id is used as the dialogId of the private chat.
                    intent.putExtra("dialogId", adapter.getUser(position).getId());
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(int position) {}
        });
    }

    /**
     * Sends an ACTION_SEND plain-text share through a chooser, so the user picks a sharing app
     * each time.
     */
    private void sendInvitation(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.invite_contacts_text));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.invite_contacts_via)));
    }
}
