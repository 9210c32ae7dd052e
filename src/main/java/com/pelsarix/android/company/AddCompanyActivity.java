/*
 * Shows a list of companies fetched once when the activity is created, and opens RankActivity with
 * the tapped company's id. onCreate attaches the inner adapter before getCompanies runs, because
 * the adapter reads the shared list field that the request callback fills. An empty, no-content,
 * failed or unreachable reply hides the list and shows the text view instead.
 */
package com.pelsarix.android.company;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.CompanyList;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the companies from the server. A tap opens RankActivity in join mode for that company;
 * JoinToCompanyActivity follows once a rank is picked.
 */
public class AddCompanyActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView textView;
    /**
     * Backing list shared by the adapter and the request callback. It is only refilled in place,
     * so the adapter always sees the same object.
     */
    private List<Company> list = new ArrayList<>();
    private CompanyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_company);
        recyclerView = findViewById(R.id.recyclerView);
        textView = findViewById(R.id.textView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // The adapter must exist before getCompanies is called, since the reply reaches the screen
        // through its notifyDataSetChanged.
        adapter = new CompanyAdapter();
        recyclerView.setAdapter(adapter);
        getCompanies();
    }

    private void getCompanies() {
        App.getApi().getCompanies().enqueue(new Callback<CompanyList>() {
            @Override
            public void onResponse(@NonNull Call<CompanyList> call, @NonNull Response<CompanyList> response) {
                CompanyList companyList = response.body();
                // Rows appear only for a 200 reply with a non-empty company list. A 200 reply with
                // an empty list, or a 204 reply with no body, falls to the next branch and shows
                // the no-companies text.
                if (response.code() == 200 && companyList != null && companyList.getCompanies() != null
                        && companyList.getCompanies().size() > 0) {
                    list.clear();
                    list.addAll(companyList.getCompanies());
                    adapter.notifyDataSetChanged();
                } else if (response.code() == 200 || response.code() == 204) {
                    showText(getString(R.string.no_companies));
                } else {
                    // Any other status shows the HTTP reason phrase taken from the response.
                    showText("Error: " + response.message());
                }
            }

            @Override
            public void onFailure(@NonNull Call<CompanyList> call, @NonNull Throwable t) {
                // A transport failure, such as having no connection, shows the no-internet text
                // whatever its cause.
                showText(getString(R.string.no_internet));
            }
        });
    }

    /**
     * Hides the list and shows the message. Nothing in this class shows the list again, so the
     * screen stays on the text from then on.
     */
    private void showText(String text) {
        recyclerView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    private void onCompanyClick(Company company) {
        Intent intent = new Intent(this, RankActivity.class);
        // Only the id is passed to RankActivity, not the Company object.
        intent.putExtra("companyId", company.getId());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up in the action bar closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Declared as an inner class so it can read the activity's list directly and call
     * onCompanyClick. It reuses the contact row layout.
     */
    private class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Company company = list.get(position);
            holder.textName.setText(company.getName());
            // With no logo, no image request is made. Otherwise the logo path is appended to
            // UserConfig.AVATAR_URL to form the address Glide loads.
            if (company.getLogo() != null) {
                Glide.with(AddCompanyActivity.this).load(UserConfig.AVATAR_URL + company.getLogo()).into(holder.imageAvatar);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textName;
            private ImageView imageAvatar;

            ViewHolder(View view) {
                super(view);
                textName = view.findViewById(R.id.textName);
                imageAvatar = view.findViewById(R.id.imageAvatar);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind time.
                        // NO_POSITION, which marks a row that is being removed or is not yet laid
                        // out, is ignored so list.get is never called with -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) onCompanyClick(list.get(position));
                    }
                });
            }
        }
    }
}
