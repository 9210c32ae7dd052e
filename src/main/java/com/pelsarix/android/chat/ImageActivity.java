/*
 * Builds a pager of full-screen images for one dialog. onCreate reads the dialog's image messages
 * from Realm once, copies the id and local path of each viewable one into two lists, then closes
 * Realm. It hands those lists to a state pager adapter, which makes one ImageFragment per page on
 * demand.
 */
package com.pelsarix.android.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.pelsarix.android.R;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.Message;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen images of one dialog (extra "dialogId"), paged in time order with ImageFragment and
 * opened at the message of extra "messageId". Only image messages whose local file exists are
 * shown.
 */
public class ImageActivity extends AppCompatActivity {

    /**
     * Parallel with paths: index i of both lists describes the same page.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        String messageId = getIntent().getStringExtra("messageId");
        String dialogId = getIntent().getStringExtra("dialogId");

        // Page to open at; it stays 0 when messageId is not among the shown images.
        int start = 0;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Message> messages = realm.where(Message.class).equalTo("dialogId", dialogId)
                .equalTo("type", MessageType.IMAGE).sort("time").findAll();
        for (Message message : messages) {
            if (message.getAttachment() == null || message.getAttachment().getLocalUrl() == null
                    || !new File(message.getAttachment().getLocalUrl()).exists())
                continue;
            // Read before the add, so it is the index this message is about to get. For example,
            // with A skipped for a missing file, B and C kept, and messageId C, start is 1.
            if (message.getId().equals(messageId)) start = ids.size();
            ids.add(message.getId());
            paths.add(message.getAttachment().getLocalUrl());
        }
        // Closing here is possible because the lists hold only copied strings, not managed
        // messages.
        realm.close();

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(ids.get(position), paths.get(position));
            }

            @Override
            public int getCount() {
                return ids.size();
            }
        });
        viewPager.setCurrentItem(start, false);
    }
}
