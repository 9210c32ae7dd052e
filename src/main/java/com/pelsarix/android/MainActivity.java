/*
 * Hosts the signed-in main screen: a ViewPager of four fragments joined to a TabLayout, a FAB
 * whose action and visibility follow the selected page, and a toolbar SearchView that shows a
 * dialog list over the pages. The page-change listener keeps currentPage in step, and the FAB
 * handler and companyNews read it. The company tab's news mark is a flag in Prefs that companyNews
 * writes and then reads back for the tab text. A Realm instance opened in onCreate serves the
 * search queries and is closed in onDestroy.
 */
package com.pelsarix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelsarix.android.auth.IntroActivity;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.chat.GroupChatActivity;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.fragments.CompanyFragment;
import com.pelsarix.android.fragments.ContactsFragment;
import com.pelsarix.android.fragments.HomeFragment;
import com.pelsarix.android.fragments.PhotobankFragment;
import com.pelsarix.android.fragments.SearchAdapter;
import com.pelsarix.android.group.CreateGroupUsersActivity;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.photobank.ChooseMembersActivity;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. An unregistered user goes to IntroActivity; a registered one gets the main screen with
 * the photobank (page 0), chats (page 1), contacts and company tabs, the FAB and the toolbar search.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These values are the ViewPager positions, so they must match the order in
     * PagesAdapter.getItem and getPageTitle and stay below its count of 4.
     */
    public static final int PAGE_PHOTOBANK = 0;
    public static final int PAGE_CHATS = 1;
    public static final int PAGE_CONTACTS = 2;
    public static final int PAGE_COMPANY = 3;

    /**
     * Starts as PAGE_CHATS to match the setCurrentItem call in onCreate, so the FAB and
     * companyNews see the chats page before any page-change callback.
     */
    public int currentPage = PAGE_CHATS;
    public FloatingActionButton fab;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RecyclerView recyclerViewSearch;
    private CompanyFragment companyFragment;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UserConfig.isRegistered()) {
            startActivity(new Intent(this, IntroActivity.class));
            // The early return leaves realm and the views unset, which is why onDestroy checks
            // realm for null.
            finish();
            return;
        }
        // The keep-alive service; afterwards it restarts itself through AppStartReceiver.
        App.startPushService();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // One instance stays open on the main thread while the screen lives.
        realm = Realm.getDefaultInstance();

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click does nothing on the contacts and company pages, or on the photobank page
                // while it is disabled in Prefs; onPageSelected hides the FAB on those pages
                // anyway.
                if (currentPage == PAGE_CHATS) {
                    startActivity(new Intent(MainActivity.this, CreateGroupUsersActivity.class));
                } else if (currentPage == PAGE_PHOTOBANK && Prefs.getInstance().isPhotobankEnabled()) {
                    startActivity(new Intent(MainActivity.this, ChooseMembersActivity.class));
                }
            }
        });

        recyclerViewSearch = findViewById(R.id.recyclerViewSearch);
        recyclerViewSearch.setLayoutManager(new LinearLayoutManager(this));

        viewPager = findViewById(R.id.viewPager);
        // A limit of 3 with four pages keeps every page attached whichever one is shown, so
        // swiping never tears down the company page that companyFragment points to.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new PagesAdapter());
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (position == PAGE_CHATS || (position == PAGE_PHOTOBANK && Prefs.getInstance().isPhotobankEnabled())) {
                    fab.show();
                } else {
                    fab.hide();
                }
                // Opening the company tab clears the news mark: companyNews(false) saves false and
                // resets the tab text.
                if (position == PAGE_COMPANY) {
                    companyNews(false);
                }
            }
        });
        viewPager.setCurrentItem(PAGE_CHATS);
        // Passing the saved flag back through companyNews restores the mark on the tab after a
        // restart; because currentPage is PAGE_CHATS here, a saved true stays true.
        companyNews(Prefs.getInstance().getPref(Prefs.NEWS_COMPANY, false));
    }

    /**
     * Marks the company tab while it has news the user has not looked at.
     */
    public void companyNews(boolean news) {
        // The flag is stored as true only when news arrives while another tab is shown. For
        // example, news=true on the chats page saves true and the tab shows the title plus " •",
        // while the same call on the company page saves false.
        Prefs.getInstance().save(Prefs.NEWS_COMPANY, news && currentPage != PAGE_COMPANY);
        TabLayout.Tab tab = tabLayout.getTabAt(PAGE_COMPANY);
        if (tab != null) {
            String title = getString(R.string.tab_company);
            tab.setText(Prefs.getInstance().getPref(Prefs.NEWS_COMPANY, false) ? title + " \u2022" : title);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After joining a company the tab is built again, as it reads the company state on creation.
        if (intent.getBooleanExtra("update", false) && companyFragment != null) {
            // Detach followed by attach destroys and recreates the fragment's view; the commit
            // runs at once and is allowed even after the state has been saved.
            getSupportFragmentManager().beginTransaction().detach(companyFragment).attach(companyFragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CompanyFragment starts SetMentorActivity through this activity, so its result is handed on.
        if (requestCode == 1000 && companyFragment != null) {
            companyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false on submit leaves the SearchView's default handling in place; the
                // list already follows each keystroke through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        return true;
    }

    private void search(String text) {
        // An empty query hides the results list and uncovers the pages again; the old adapter
        // stays set until the next non-empty query replaces it.
        if (text == null || text.isEmpty()) {
            recyclerViewSearch.setVisibility(View.GONE);
            return;
        }
        // SearchAdapter filters the list it is given in place, so it gets a copy.
        List<Dialog> list = new ArrayList<>(realm.where(Dialog.class).sort("time", Sort.DESCENDING).findAll());
        // Every keystroke queries Realm again, newest dialogs first by time, and builds a fresh
        // adapter, so the results reflect the current dialogs.
        final SearchAdapter adapter = new SearchAdapter(list);
        adapter.setOnItemClickListener(new SearchAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Intent intent = new Intent(MainActivity.this,
                        adapter.getDialogType(position) == DialogType.GROUP ? GroupChatActivity.class : PrivateChatActivity.class);
                intent.putExtra("dialogId", adapter.getDialogId(position));
                startActivity(intent);
            }

            @Override
            public void onItemAvatarClick(int position, View v) {
                // Avatar taps open a profile only for private dialogs; for group dialogs they do
                // nothing.
                if (adapter.getDialogType(position) == DialogType.PRIVATE) {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    intent.putExtra("userId", adapter.getUserId(position));
                    startActivity(intent);
                }
            }
        });
        recyclerViewSearch.setAdapter(adapter);
        recyclerViewSearch.setVisibility(View.VISIBLE);
        // Filter.filter runs asynchronously and publishes its result on the UI thread, so the full
        // list appears first and is narrowed to the text afterwards.
        adapter.getFilter().filter(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_PHOTOBANK:
                    return new PhotobankFragment();
                case PAGE_CHATS:
                    return new HomeFragment();
                case PAGE_CONTACTS:
                    return new ContactsFragment();
                default:
                    // Position 3, the company page, also records the new fragment so that
                    // onNewIntent and onActivityResult can reach it.
                    return companyFragment = new CompanyFragment();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull android.view.ViewGroup container, int position) {
            // After the activity is recreated, the FragmentManager returns the restored fragment
            // here without calling getItem, so companyFragment is set again from this result.
            Object fragment = super.instantiateItem(container, position);
            if (position == PAGE_COMPANY) {
                companyFragment = (CompanyFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_PHOTOBANK:
                    return getString(R.string.tab_photobank);
                case PAGE_CHATS:
                    return getString(R.string.tab_chats);
                case PAGE_CONTACTS:
                    return getString(R.string.tab_contacts);
                default:
                    return getString(R.string.tab_company);
            }
        }
    }
}
