/*
 * Browses a user hierarchy level by level. The top RecyclerView is a breadcrumb of mentors that
 * starts with the current user. The lower one lists the users whose mentorId matches the
 * breadcrumb's last entry. The current user's own children come from Realm. Tapping a child's
 * count loads that child's children, from the server unless loaded before, adds them to one shared
 * childrenList and filters the list down to that mentor. Back removes one breadcrumb level and
 * filters again, and reaching the root reloads from Realm.
 */
package com.pelsarix.android.company;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.enums.UserStatus;
import com.pelsarix.android.model.UserList;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyStrActivity extends AppCompatActivity {
	private final int PROFILE_REQUEST = 100;
	private final String TAG = "MyStrActivity";
	@BindView(R.id.recyclerView) RecyclerView recyclerView;
	@BindView(R.id.recyclerViewMentors) RecyclerView recyclerViewMentors;
	/**
	 * Breadcrumb shown by mentorAdapter; index 0 is the current user and Back never removes it.
	 */
	private List<User> mentorList;
	/**
	 * Ids whose children are already in childrenList. A second visit to one of them skips the
	 * network and only filters.
	 */
	private List<String> mentorsId;
	private MentorAdapter mentorAdapter;
	private MyStrAdapter strAdapter;
	/**
	 * Same object the MyStrAdapter filters over, so every level appended here stays reachable by
	 * filtering.
	 */
	private ArrayList<User> childrenList;
	private User currentMentor;
	/**
	 * Blocks a second drill-down while one is in progress, so repeated taps on counts send no
	 * parallel requests.
	 */
	private boolean isGettingChildren;
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_str);
		ButterKnife.bind(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		initMentor();
		initStr();
	}

	private void initMentor() {
		mentorList = new ArrayList<>();
		mentorList.add(UserConfig.currentUser);
		mentorsId = new ArrayList<>();
		mentorsId.add(UserConfig.currentUser.getId());
		currentMentor = UserConfig.currentUser;
		recyclerViewMentors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		mentorAdapter = new MentorAdapter(mentorList);
		recyclerViewMentors.setAdapter(mentorAdapter);

		mentorAdapter.setOnItemClickListener(new MentorAdapter.ClickListener() {
			@Override
			public void onItemClick(int position) {
				// Opens the user's own profile only at the root, where the breadcrumb holds just
				// the current user.
				if (mentorList.size() == 1 && position == 0) {
					startActivityForResult(new Intent(MyStrActivity.this, ProfileActivity.class), PROFILE_REQUEST);
				}
			}
		});
	}

	private void initStr() {
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// initStr runs again after the profile changes; the divider is added once.
		if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
		childrenList = new ArrayList<>();
		Realm realm = Realm.getDefaultInstance();
		// Only direct children of the current user are loaded here; deeper levels are added by
		// addToList.
		childrenList.addAll(realm.where(User.class).equalTo("mentorId", UserConfig.currentUser.getId()).findAll());
		realm.close();
		strAdapter = new MyStrAdapter(childrenList);
		recyclerView.setAdapter(strAdapter);

		strAdapter.setOnItemClickListener(new MyStrAdapter.ClickListener() {
			@Override
			public void onItemClick(int position) {
				// Positions refer to the adapter's filtered list, so getUser returns the user
				// actually shown at that row.
				Intent intent = new Intent(MyStrActivity.this, ProfileActivity.class);
				intent.putExtra("userId", strAdapter.getUser(position).getId());
				startActivity(intent);
			}
		});

		strAdapter.setCountClickListener(new MyStrAdapter.CountClickListener() {
			@Override
			public void onCountClick(int position) {
				if (!isGettingChildren) {
					isGettingChildren = true;

					User user = strAdapter.getUser(position);
					getChildren(user);
				}
			}
		});
	}

	/**
	 * Three routes: an already loaded id only pushes the breadcrumb and filters; the current
	 * user's id reads from Realm; any other id is requested from the server and saved before being
	 * shown.
	 */
	private void getChildren(final User user) {
		MyLog.e(TAG, "userId: " + user.getId());
		if (mentorsId.contains(user.getId())) {
			currentMentor = user;
			mentorList.add(user);
			mentorAdapter.notifyDataSetChanged();
			recyclerViewMentors.smoothScrollToPosition(mentorList.size() - 1);

			// Filter with the mentor id, so only that user's children show, e.g. the children of B
			// after drilling from the root to A and then to B.
			strAdapter.getFilter().filter(currentMentor.getId());
			MyLog.e(TAG, "getChildren: contains");
			isGettingChildren = false;
			return;
		}

		// Own children come from the local database, others are requested from the server
		if (user.getId().equals(UserConfig.currentUser.getId())) {
			addToList(user, Realm.getDefaultInstance().where(User.class).equalTo("mentorId", user.getId()).findAll());
		} else {
			App.getApi().getChildren(user.getId()).enqueue(new Callback<UserList>() {
				@Override
				public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
					MyLog.e(TAG, "getChildren: " + response.code());
					MyLog.e(TAG, "getChildren: " + response.message());
					// Only a 200 with a body changes anything; for other statuses the server's
					// "reason" field is only logged and the screen stays at its current level.
					if (response.code() == 200) {
						UserList userList = response.body();
						if (userList != null) {
							MyLog.e(TAG, "getChildren: " + userList.getUsers());
							List<User> usersList = userList.getUsers();
							updateChildren(usersList);
							addToList(user, usersList);
						}
					} else if (response.errorBody() != null) {
						try {
							String reason = new JSONObject(response.errorBody().string()).getString("reason");
							MyLog.e(TAG, "responseBody = " + reason);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after both the success and error branches, so the next count tap is
					// accepted.
					isGettingChildren = false;
				}

				@Override
				public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
					MyLog.e(TAG, "onFailure: " + t.getMessage());
					Toast.makeText(MyStrActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
					isGettingChildren = false;
				}
			});
		}
	}

	/**
	 * Merges server users with local records before saving. Fields kept only on the device (local
	 * name, login, status) are copied from an existing record so the save does not overwrite them.
	 * New users get their server name as local name and UNKNOWN status. Every user is given the
	 * current user's company.
	 */
	private void updateChildren(List<User> usersList) {
		Realm realm = Realm.getDefaultInstance();
		for (User user : usersList) {
			User local = realm.where(User.class).equalTo("id", user.getId()).findFirst();
			if (local != null) {
				user.setNameLocal(local.getNameLocal());
				user.setLogin(local.getLogin());
				user.setUserStatus(local.getUserStatus());
			} else {
				user.setNameLocal(user.getName());
				user.setUserStatus(UserStatus.UNKNOWN);
			}
			user.setCompany(UserConfig.currentUser.getCompany());
		}
		realm.beginTransaction();
		// Saves the whole list in one transaction; records whose primary key already exists are
		// updated rather than duplicated.
		realm.copyToRealmOrUpdate(usersList);
		realm.commitTransaction();
		realm.close();

		// Uses the menu saved in onCreateOptionsMenu; the add action is hidden while another
		// user's level is shown and shown again by onBackPressed at the root.
		menu.findItem(R.id.action_add).setVisible(false);
	}

	/**
	 * Makes user the current mentor, records its id as loaded and adds usersList to childrenList,
	 * which keeps every loaded level for Back. The current user is not appended because it is
	 * already first in the chain.
	 */
	private void addToList(User user, List<User> usersList) {
		currentMentor = user;
		if (!user.getId().equals(UserConfig.currentUser.getId())) {
			mentorList.add(user);
			mentorAdapter.notifyDataSetChanged();
			recyclerViewMentors.smoothScrollToPosition(mentorList.size() - 1);
		}

		mentorsId.add(user.getId());
		// Earlier levels stay in the list, so Back can show them again by filtering only.
		childrenList.addAll(usersList);
		strAdapter.getFilter().filter(currentMentor.getId());
	}

	@Override
	public void onBackPressed() {
		// Example: breadcrumb [me, A, B]. Back leaves [me, A] and filters by A. Back again leaves
		// [me] and rebuilds the root. With only [me], the activity closes as usual.
		if (mentorList.size() > 1) {
			mentorList.remove(mentorList.size() - 1);
			mentorAdapter.notifyDataSetChanged();

			currentMentor = mentorList.get(mentorList.size() - 1);
			if (currentMentor.getId().equals(UserConfig.currentUser.getId())) {
				// An empty constraint shows the adapter's whole source list, which is
				// childrenList, refilled below with just the current user's direct children.
				strAdapter.getFilter().filter("");
				mentorsId.clear();
				mentorsId.add(UserConfig.currentUser.getId());
				childrenList.clear();
				childrenList.addAll(Realm.getDefaultInstance().where(User.class).equalTo("mentorId", UserConfig.currentUser.getId()).findAll());
				strAdapter.notifyDataSetChanged();
				menu.findItem(R.id.action_add).setVisible(true);
			} else {
				// A middle level's children are still in childrenList, so filtering alone brings
				// them back.
				strAdapter.getFilter().filter(currentMentor.getId());
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the own-profile screen with RESULT_OK rebuilds both lists and adapters
		// from scratch and resets the breadcrumb to the current user.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PROFILE_REQUEST:
					initMentor();
					initStr();
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Opens the invite screen; this item is visible only at the root level.
			case R.id.action_add:
				startActivity(new Intent(this, InviteStrActivity.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_my_str, menu);
		this.menu = menu;
		return true;
	}
}
