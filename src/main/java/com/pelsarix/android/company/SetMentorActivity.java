/*
 * Lets the current user choose a mentor from the users UsersManager supplies, or invite one
 * through a share chooser. If the list is not empty, tapping row 0 opens the invitation and any
 * other row sends a setMentor request for the current user's company. If the list is empty, a
 * no-mentor view is shown instead. On 200 the mentor status becomes PENDING, a "news_company"
 * local broadcast is sent, and a second later a toast appears and the screen closes. Any other
 * code reads a reason from the error body, shows it a second later and closes the screen. A
 * transport failure hides the progress bar and keeps the screen open.
 */
package com.pelsarix.android.company;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.enums.MentorStatus;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetMentorActivity extends AppCompatActivity {

    private final String TAG = "SetMentorActivity";
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private SetMentorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mentor);
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<User> users = UsersManager.getInstance().getUsersToSetMentor();
        // With no users the list is never set up and adapter stays null. The no-mentor view is the
        // only content shown.
        if (users.size() > 0) {

            RecyclerView recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());   //чтобы одновление анимировалось
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
            adapter = new SetMentorAdapter(users);
            recyclerView.setAdapter(adapter);

            adapter.setOnItemClickListener(new SetMentorAdapter.ClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Position 0 always starts an invitation instead of setting a mentor, so
                    // adapter.getUser(0) is never sent from here.
                    if (position == 0) {
                        sendInvitation();
                    } else {
                        setMentor(adapter.getUser(position));
                    }
                }
            });
        } else {
            findViewById(R.id.viewNoMentor).setVisibility(View.VISIBLE);
        }
    }

    /**
     * It is public and takes a View, which is the signature a layout onClick attribute needs. It
     * shares sendInvitation with the row-0 tap.
     */
    public void onClickInviteMentor(View view) {
        sendInvitation();
    }

    private void sendInvitation() {
        // An implicit ACTION_SEND with plain text. Wrapping it in createChooser makes the user
        // pick the sending app every time.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.invite_mentor_text));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.invite_mentor_via)));
    }

    private void setMentor(final User mentor) {
        progressBar.setVisibility(View.VISIBLE);
        // Requires UserConfig.currentUser and its company to be non-null when a row is tapped.
        String companyId = UserConfig.currentUser.getCompany().getId();
        MyLog.e(TAG, "companyId = " + companyId);
        MyLog.e(TAG, "mentor = " + mentor.toString());

        App.getApi().setMentor(companyId, mentor.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "response = " + response.code());
                switch (response.code()) {
                    case 200 :
                        UserConfig.setMentorStatus(MentorStatus.PENDING);
                        Intent intent = new Intent("news_company");
                        // LocalBroadcastManager delivers "news_company" only to receivers
                        // registered in this app process.
                        LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);

                        // Retrofit on Android calls back on the main thread, so this Handler posts
                        // there. The 1000 ms delay comes before the toast and finish.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SetMentorActivity.this, R.string.mentor_pending, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }, 1000);
                        break;

                    // A 400 falls through to default, so it gets the same handling as any other
                    // non-200 code.
                    case 400:
                    default:
                        // The reason is read immediately, not inside the delayed runnable, so the
                        // runnable only uses the resulting string.
                        final String reason = ApiUtils.getReason(response.errorBody());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // "mentorNotMember" gets its own message; any other reason is
                                // shown raw after "Ошибка: ".
                                if (reason.equals("mentorNotMember")) {
                                    Toast.makeText(SetMentorActivity.this, "Наставник еще не в компании", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetMentorActivity.this, "Ошибка: "+reason, Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        }, 1000);
                        break;
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                MyLog.e(TAG, "onFailure = " + t.getMessage());
                // Only the failure path keeps the activity open, so it hides the progress bar here
                // to let the user try again. The response paths close the screen instead.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SetMentorActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
