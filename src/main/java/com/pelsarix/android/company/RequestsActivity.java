/*
 * Lists the requests stored in the local Realm database and lets the user accept or reject each
 * one from a dialog. A live query result is passed straight to the adapter as its list. Removing a
 * resolved request from Realm is what makes its row disappear, because the change listener then
 * notifies the adapter. Accepting or rejecting posts to the server. On 200 the matching Request is
 * deleted in a Realm transaction and ContactsTask runs. Any other code logs the "reason" field of
 * the error body and shows a try-again toast, and a transport failure shows a no-internet toast.
 */
package com.pelsarix.android.company;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsarix.android.App;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.contacts.ContactsTask;
import com.pelsarix.android.model.table.Request;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestsActivity extends AppCompatActivity {

    private final String TAG = "RequestsActivity";
    private RequestAdapter adapter;
    /**
     * Replaced with a new one on each resolveRequest call, and that call's callbacks hide it.
     */
    private ProgressView progressView;
    private Realm realm;
    private RealmResults<Request> realmResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // RealmResults from this instance are live and update while it stays open. That is what
        // lets the listener below refresh the list. onDestroy removes the listener and closes it.
        realm = Realm.getDefaultInstance();
        realmResults = realm.where(Request.class).findAll();
        realmResults.addChangeListener(new RealmChangeListener<RealmResults<Request>>() {
            @Override
            public void onChange(@NonNull RealmResults<Request> requests) {
                MyLog.e(TAG, "ChangeListener = " + requests.size());
                // Redraws the whole list; notifyDataSetChanged gives no per-item change
                // information.
                adapter.notifyDataSetChanged();
            }
        });

        // RealmResults implements List, so the adapter reads the live result directly and never
        // holds a copy.
        initList(realmResults);
    }

    private void initList(RealmResults<Request> requests) {
        MyLog.e(TAG, "initList new" + requests.size());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());   //чтобы одновление анимировалось
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        adapter = new RequestAdapter(requests);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RequestAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // The request is looked up at tap time, so the dialog shows the item currently at
                // that position.
                showDialog(adapter.getItem(position));
            }
        });
    }

    private void showDialog(final Request request) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_request, null);
        TextView textName = view.findViewById(R.id.textName);
        // The dialog reads the request's user, company and rank, and each must be non-null for the
        // dialog to be built.
        textName.setText(request.getUser().getNameLocal());
        TextView textCompany = view.findViewById(R.id.textCompany);
        textCompany.setText("Компания: "+request.getCompany().getName());
        TextView textRank = view.findViewById(R.id.textRank);
        textRank.setText("Статус: "+request.getRank().getName());
        builder.setView(view);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resolveRequest(request, true);
            }
        });
        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resolveRequest(request, false);
            }
        });
        // A null listener means the button only dismisses the dialog, with no request sent.
        builder.setNeutralButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * decision true calls acceptRequest and false calls rejectRequest. Both branches then handle
     * the response and failures the same way.
     */
    private void resolveRequest(final Request request, final boolean decision) {
        progressView = new ProgressView(this);
        progressView.show();
        MyLog.e(TAG, "caseId: " + request.getId());
        MyLog.e(TAG, "decision: " + decision);
        if (decision) {
            App.getApi().acceptRequest(request.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    MyLog.e(TAG, "resolveRequest code = " + response.code());
                    MyLog.e(TAG, "resolveRequest msg = " + response.message());
                    // Hidden before the code check, so the spinner goes away on every server
                    // reply, success or not.
                    progressView.hide();
                    if (response.code() == 200) {
                        // The delete runs in its own Realm instance, which is closed right after
                        // the transaction. The committed change reaches realmResults, and so the
                        // adapter, through the change listener.
                        Realm deleteRealm = Realm.getDefaultInstance();
                        deleteRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                // Deletes every stored Request with this id. If none match,
                                // nothing is deleted and the list stays as it is.
                                realm.where(Request.class)
                                        .equalTo("id", request.getId())
                                        .findAll()
                                        .deleteAllFromRealm();
                            }
                        });
                        deleteRealm.close();

                        new ContactsTask().execute();
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                // The error body is a one-shot stream read here as JSON. A body
                                // that is not JSON, or that has no "reason" key, raises
                                // JSONException, which is only printed. The try-again toast shows
                                // in every case.
                                JSONObject jObject = new JSONObject(response.errorBody().string());
                                String reason = jObject.getString("reason");
                                MyLog.e(TAG, "responseBody = " + reason);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(RequestsActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable e) {
                    // Reached only on transport failure, with no HTTP response, so the no-internet
                    // toast is shown.
                    MyLog.e(TAG, "onFailure code = " + e.getMessage());
                    progressView.hide();
                    Toast.makeText(RequestsActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Same flow as accept, but it calls the reject endpoint.
            App.getApi().rejectRequest(request.getId()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    MyLog.e(TAG, "resolveRequest code = " + response.code());
                    MyLog.e(TAG, "resolveRequest msg = " + response.message());
                    progressView.hide();
                    if (response.code() == 200) {
                        // Deletes the matching requests the same way as the accept branch, through
                        // the default Realm instance.
                        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                realm.where(Request.class)
                                        .equalTo("id", request.getId())
                                        .findAll()
                                        .deleteAllFromRealm();
                            }
                        });

                        new ContactsTask().execute();
                    } else {
                        if (response.errorBody() != null) {
                            try {
                                JSONObject jObject = new JSONObject(response.errorBody().string());
                                String reason = jObject.getString("reason");
                                MyLog.e(TAG, "responseBody = " + reason);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(RequestsActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable e) {
                    MyLog.e(TAG, "onFailure code = " + e.getMessage());
                    progressView.hide();
                    Toast.makeText(RequestsActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the Realm is closed, so no change callback can arrive on
        // a closed instance.
        realmResults.removeAllChangeListeners();
        realm.close();
        super.onDestroy();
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
