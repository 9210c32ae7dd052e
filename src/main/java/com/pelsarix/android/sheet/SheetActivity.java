/*
 * Shows the locally stored sheets as an expandable list, or a text view when there are none.
 * Tapping recipient rows selects them, and while any are selected the menu's update item becomes a
 * share item. Choosing share sends the selected text to ShareActivity. Otherwise the item reloads
 * the sheets through SheetManager and rebuilds the list with initList when loading finishes.
 */
package com.pelsarix.android.sheet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.R;
import com.pelsarix.android.base.ShareActivity;
import com.pelsarix.android.sheet.model.SheetGroup;

import java.util.List;

public class SheetActivity extends AppCompatActivity {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.textView)
    TextView textView;
    private SheetAdapter adapter;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initList();
    }

    private void initList() {
        List<SheetGroup> groups = SheetManager.getInstance().getSheetGroup();
        // With no sheets, only the text view is shown; the RecyclerView keeps any adapter from an
        // earlier run.
        if (groups.size() == 0) {
            textView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Each run sets a fresh layout manager and, below, a fresh adapter, so a reload clears
            // the adapter's selection.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // initList runs again after each update; the divider is added once.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            }
            adapter = new SheetAdapter(groups);
            adapter.setClickListener(new SheetAdapter.ClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (getSupportActionBar() != null) {
                        // For example, after one child is tapped the size is 1: the item's title
                        // becomes share and the action bar shows the "selected" string formatted
                        // with 1. At 0, both titles revert.
                        if (adapter.getSelectedListSize() > 0) {
                            menu.findItem(R.id.action_update).setTitle(R.string.share);
                            getSupportActionBar().setTitle(getString(R.string.selected, adapter.getSelectedListSize()));
                        } else {
                            menu.findItem(R.id.action_update).setTitle(R.string.update);
                            getSupportActionBar().setTitle(getString(R.string.title_activity_sheet));
                        }
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_update:
                // The action is chosen by the item's current title, which the adapter click
                // listener switches between share and update.
                if (item.getTitle().equals(getString(R.string.share))) {
                    Intent intent = new Intent(this, ShareActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The text extra is the selection joined by SheetAdapter.getSelectedList, with
                    // each entry followed by a dashed separator line.
                    intent.putExtra(Intent.EXTRA_TEXT, adapter.getSelectedList());
                    startActivity(intent);
                } else {
                    SheetManager.getInstance().loadSheets(new SheetManager.MyCallback() {
                        @Override
                        public void onFinished() {
                            // SheetManager posts this callback to the UI thread, and it runs even
                            // when loading failed, so initList can safely touch views.
                            initList();
                        }
                    });
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
