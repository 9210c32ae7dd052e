/*
 * Shows one company's ranks in a list and acts on the rank the user taps, in one of two modes set
 * by the launching intent. onCreate reads the "update" flag and the "companyId" extra, builds the
 * list around the shared `list` field, then loads ranks asynchronously; the callback refills that
 * same list and notifies the adapter. In update mode a tap sends the chosen rank to the server,
 * and on 200 the activity saves it, returns RESULT_OK and closes. Otherwise the tap saves the rank
 * and opens JoinToCompanyActivity with the company and rank ids. An empty result, an error code or
 * a transport failure replaces the list with a text message.
 */
package com.pelsarix.android.company;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.RankList;
import com.pelsarix.android.model.table.Rank;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RankActivity extends AppCompatActivity {

    private final String TAG = "RankActivity";

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.textView)
    TextView textView;

    private RankAdapter adapter;
    private String companyId;
    /**
     * True when the launching intent carries "update"; it decides whether a tap changes the rank
     * on the server or starts joining the company with it.
     */
    private boolean update;
    /**
     * The adapter holds this same instance, so getRanks must change it in place with clear and
     * addAll. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<Rank> list = new ArrayList<>();
    /**
     * Each updateRank call creates a new one, and that call's callbacks hide it.
     */
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        // Binding must happen before initView, which uses recyclerView, and before showText, which
        // uses textView.
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to false, so a launch without the extra makes a tap open the join screen. If
        // "companyId" is absent it is null and is passed as-is to both API calls.
        update = getIntent().getBooleanExtra("update", false);
        companyId = getIntent().getStringExtra("companyId");

        initView();
        // Loading starts only after initView, so the adapter exists when the callback calls
        // notifyDataSetChanged.
        getRanks();
    }

    private void initView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());   //чтобы одновление анимировалось
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        adapter = new RankAdapter(list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RankAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes `list` directly, which is the list the adapter binds rows
                // from.
                if(update) {
                    updateRank(list.get(position));
                } else {
                    Intent intent = new Intent(RankActivity.this, JoinToCompanyActivity.class);
                    intent.putExtra("companyId", companyId);
                    intent.putExtra("rankId", list.get(position).getId());
                    // The rank is saved locally before the join screen starts, not after it
                    // returns.
                    UserConfig.saveRank(list.get(position));
                    startActivity(intent);
                }
            }
        });
    }

    private void getRanks() {
        App.getApi().getRanks(companyId)
                .enqueue(new Callback<RankList>() {
                    @Override
                    public void onResponse(@NonNull Call<RankList> call, @NonNull Response<RankList> response) {
                        MyLog.e(TAG, "RankList code = " + response.code());
                        // A 200 with a body replaces the list contents. A 200 with a null body
                        // changes nothing. A 204 and every other code hide the list and show a
                        // message instead.
                        switch (response.code()) {
                            case 200 :
                                RankList rankList = response.body();
                                if(rankList!=null) {
                                    MyLog.e(TAG, "RankList body = " + rankList.getRanks().toString());
                                    list.clear();
                                    list.addAll(rankList.getRanks());
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            case 204 :
                                showText("No Ranks");
                                break;
                            default:
                                showText("Error:" + response.message());
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<RankList> call, @NonNull Throwable t) {
                        // Transport failures, with no HTTP response, end up here and show the
                        // throwable's message.
                        showText("Error: " + t.getMessage());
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

    /**
     * Switches from the list to the message view. getRanks uses it for its empty, error and
     * failure outcomes.
     */
    private void showText(String text) {
        recyclerView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    private void updateRank(final Rank rank) {
        // Stops before showing progress or sending anything when NetworkUtils reports no
        // connection.
        if(!NetworkUtils.isConnectedWithToast(this)) return;
        progressView = new ProgressView(this);
        progressView.show();
        App.getApi().setRank(companyId, rank.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "setRank code = " + response.code());
                // Only 200 saves the rank and closes the screen. A 204 or any other code hides the
                // progress view and leaves the list open, so the user can pick again.
                switch (response.code()) {
                    case 200:
                        UserConfig.saveRank(rank);
                        progressView.hide();
                        // RESULT_OK lets the activity that started this one know the rank was
                        // changed.
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 204:
                        progressView.hide();
                        Toast.makeText(RankActivity.this, "Не удалось обновить квалификацию.", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        progressView.hide();
                        Toast.makeText(RankActivity.this, "Не удалось обновить квалификацию: "
                                + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progressView.hide();
                Toast.makeText(RankActivity.this, "Не удалось обновить квалификацию: "
                        + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
