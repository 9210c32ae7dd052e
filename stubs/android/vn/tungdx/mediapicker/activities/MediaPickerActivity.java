/*
 * Stand-in for MediaPicker's vn.tungdx.mediapicker.activities.MediaPickerActivity: a small picker
 * built in code (a ListView of the device's MediaStore images and videos, newest first, plus an OK
 * button). Items are ticked (several when MediaOptions.canSelectMultiPhoto, else one); OK returns
 * RESULT_OK with the ticked items, read back with getMediaItemSelected(Intent). Nothing ticked, or
 * back, gives RESULT_CANCELED. It asks for no storage permission itself; without one the list is
 * empty. Manifest: <activity android:name="vn.tungdx.mediapicker.activities.MediaPickerActivity" />
 */
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

/**
 * onCreate fills entries from the image table and then the video table of MediaStore, sorts them
 * by date added, newest first, and shows their labels in that same order, so a ticked list
 * position indexes entries directly. Missing options mean single choice. A query that throws
 * SecurityException or returns no cursor adds nothing. The result extra is an ArrayList of
 * parcelled MediaItems.
 */
public class MediaPickerActivity extends Activity {
    private static final String EXTRA_OPTIONS = "vn.tungdx.mediapicker.options";
    private static final String EXTRA_SELECTED = "vn.tungdx.mediapicker.selected";

    private final List<Entry> entries = new ArrayList<>();
    private ListView listView;

    private static class Entry {
        MediaItem item;
        String label;
        long dateAdded;
    }

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_OPTIONS, options);
        activity.startActivityForResult(intent, requestCode);
    }

    public static ArrayList<MediaItem> getMediaItemSelected(Intent data) {
        ArrayList<MediaItem> items = data == null ? null
                : data.<MediaItem>getParcelableArrayListExtra(EXTRA_SELECTED);
        return items == null ? new ArrayList<MediaItem>() : items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaOptions options = (MediaOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        boolean multi = options != null && options.canSelectMultiPhoto();

        load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaItem.PHOTO);
        load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaItem.VIDEO);
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(b.dateAdded, a.dateAdded);
            }
        });
        List<String> labels = new ArrayList<>();
        for (Entry entry : entries) {
            labels.add(entry.label);
        }

        listView = new ListView(this);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void load(Uri contentUri, int type) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED};
        Cursor cursor;
        try {
            cursor = getContentResolver().query(contentUri, projection, null, null, null);
        } catch (SecurityException e) {
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Entry entry = new Entry();
                entry.item = new MediaItem(type, ContentUris.withAppendedId(contentUri, cursor.getLong(0)));
                entry.label = (type == MediaItem.VIDEO ? "[video] " : "") + cursor.getString(1);
                entry.dateAdded = cursor.getLong(2);
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
    }

    private void finishWithSelection() {
        ArrayList<MediaItem> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < entries.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(entries.get(i).item);
            }
        }
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_SELECTED, selected));
        }
        finish();
    }
}
