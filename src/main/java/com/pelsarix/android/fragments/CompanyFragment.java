/*
 * Renders the company tab: without a company it offers to add one; with one it shows the sheet
 * entry, a live request count, the STR count, a health-bot entry and a mentor button whose action
 * follows the stored mentor status. A Realm instance lives from onCreateView to onDestroyView and
 * backs the request query, whose change listener keeps the count current. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, refreshes the request count, the
 * host's company badge and the mentor view. The mentor view is also rebuilt when a SET_MENTOR
 * result comes back.
 */
package com.pelsarix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.BotHealthActivity;
import com.pelsarix.android.bot.BotsManager;
import com.pelsarix.android.company.AddCompanyActivity;
import com.pelsarix.android.company.CompanyManager;
import com.pelsarix.android.company.MyStrActivity;
import com.pelsarix.android.company.RequestsActivity;
import com.pelsarix.android.company.SetMentorActivity;
import com.pelsarix.android.enums.MentorStatus;
import com.pelsarix.android.model.table.Request;
import com.pelsarix.android.sheet.SheetActivity;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class CompanyFragment extends Fragment {

  /**
   * Request code for SetMentorActivity; the request is started through the host activity, so
   * onActivityResult here sees it only if the activity passes the result on.
   */
  private final int SET_MENTOR = 1000;
  /**
   * Opened in onCreateView and closed in onDestroyView; results read from it are usable only in
   * between.
   */
  private Realm realm;
  /**
   * Held for the view's lifetime, so its change listener keeps firing.
   */
  private RealmResults<Request> requests;
  private final String TAG = "CompanyFragment";
  @BindView(R.id.viewNoCompany)
  View viewNoCompany;
  @BindView(R.id.viewCompany)
  View viewCompany;

  @BindView(R.id.btnAdd)
  Button btnAddCompany;
  @BindView(R.id.viewMyStr)
  View viewMyStr;
  @BindView(R.id.viewRequests)
  View viewRequests;
  @BindView(R.id.viewSetMentor)
  View viewSetMentor;
  @BindView(R.id.btnSetMentor)
  Button btnSetMentor;
  @BindView(R.id.textRequestsCount)
  TextView textRequestsCount;
  @BindView(R.id.textStrCount)
  TextView textStrCount;


  /**
   * Stores the hide flag so initSetMentorView keeps the accepted-mentor notice hidden on every
   * later refresh.
   */
  private View.OnClickListener onHideMentorClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Prefs.getInstance().save("hide_mentor_status", true);
      viewSetMentor.setVisibility(View.GONE);
    }
  };

  /**
   * Opens mentor selection only when the connectivity check passes.
   */
  private View.OnClickListener onSetMentorClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (NetworkUtils.isConnectedWithToast(getContext())) {
        getActivity().startActivityForResult(new Intent(getContext(), SetMentorActivity.class), SET_MENTOR);
      }
    }
  };

  /**
   * Asks for confirmation first; the negative button has no listener and just closes the dialog,
   * so deleteMentor runs only on OK.
   */
  private View.OnClickListener onDeleteMentorClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (NetworkUtils.isConnectedWithToast(getContext())) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Отменить запрос этому наставнику?");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            CompanyManager.getInstance().deleteMentor();
          }
        });
        builder.create().show();
      }
    }
  };

  private View.OnClickListener onMyStrClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      startActivity(new Intent(getContext(), MyStrActivity.class));
    }
  };

  private View.OnClickListener onRequestClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      startActivity(new Intent(getContext(), RequestsActivity.class));
    }
  };

  /**
   * Clearing the flag here keeps the new-sheet badge from returning the next time the view is
   * created.
   */
  private View.OnClickListener onSheetClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      startActivity(new Intent(getContext(), SheetActivity.class));
      Prefs.getInstance().setNewSheet(false);
      viewSheetNew.setVisibility(View.GONE);
    }
  };

  /**
   * Reacts to "news_company" broadcasts. A missing or zero count extra falls back to 0 and leaves
   * the request row as it is rather than hiding it, while a count of 3 shows "3". It then flags
   * company news on the host, which must be a MainActivity for the cast, and rereads the mentor
   * status.
   */
  private class NewsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getIntExtra("count", 0) > 0) {
        showViewRequests(intent.getIntExtra("count", 0));
      }
      if (getActivity() != null) {
        ((MainActivity) getActivity()).companyNews(true);
      }
      initSetMentorView();
    }
  }

  private NewsReceiver newsReceiver;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps one receiver instance so onDestroy unregisters exactly the object that was registered.
    if (newsReceiver == null) {
      newsReceiver = new NewsReceiver();
    }
    // Registered for the fragment's whole life, not only while its view exists, through the
    // application context.
    LocalBroadcastManager.getInstance(App.applicationContext).registerReceiver(newsReceiver,
        new IntentFilter("news_company"));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(App.applicationContext).unregisterReceiver(newsReceiver);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Opened before the branch below because showCompany queries it.
    realm = Realm.getDefaultInstance();
    View view = inflater.inflate(R.layout.fragment_team, container, false);
    ButterKnife.bind(this, view);
    // Decided once per view creation; a change in company state shows only after the view is
    // rebuilt.
    if (!UserConfig.isCompanyEnabled()) {
      showNoCompany();
    } else {
      showCompany();
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Once closed, the requests results and their change listener can no longer be used.
    realm.close();
  }

  private void showNoCompany() {
    viewCompany.setVisibility(View.GONE);
    viewNoCompany.setVisibility(View.VISIBLE);
    btnAddCompany.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(getContext(), AddCompanyActivity.class);
        startActivity(i);
      }
    });
  }

  /**
   * Needs UserConfig.currentUser to be non-null, since the STR count is read from it below.
   */
  private void showCompany() {
    showSheet();
    viewCompany.setVisibility(View.VISIBLE);
    viewNoCompany.setVisibility(View.GONE);
    requests = realm.where(Request.class).findAll();
    requests.addChangeListener(new RealmChangeListener<RealmResults<Request>>() {
      @Override
      public void onChange(@NonNull RealmResults<Request> requests) {
        MyLog.e(TAG, "requests: onChange");
        showViewRequests(requests.size());
      }
    });
    // The listener fires only on later changes, so the current count is shown once here; two
    // stored requests show "2" straight away.
    showViewRequests(requests.size());
    viewMyStr.setOnClickListener(onMyStrClick);
    // The review bot belongs to the company; it is there once the company's bots are stored.
    viewCompany.findViewById(R.id.viewHealthBot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (BotsManager.getInstance().getHealthBot() != null) {
          startActivity(new Intent(getContext(), BotHealthActivity.class));
        }
      }
    });
    textStrCount.setText(String.valueOf(UserConfig.currentUser.getStrCount()));
    initSetMentorView();
  }

  @BindView(R.id.viewSheet)
  View viewSheet;

  @BindView(R.id.viewSheetNew)
  View viewSheetNew;

  private void showSheet() {
    viewSheet.setVisibility(View.VISIBLE);
    viewSheet.setOnClickListener(onSheetClick);
    if (Prefs.getInstance().isNewSheet()) {
      // onSheetClick hides the badge and clears the flag; a later showSheet call also hides it.
      viewSheetNew.setVisibility(View.VISIBLE);
    } else {
      viewSheetNew.setVisibility(View.GONE);
    }
  }

  /**
   * A count of 0 or less hides the whole row; a positive count fills the badge and enables the
   * click.
   */
  private void showViewRequests(int count) {
    if (count > 0) {
      textRequestsCount.setVisibility(View.VISIBLE);
      textRequestsCount.setText(String.valueOf(count));
      viewRequests.setVisibility(View.VISIBLE);
      viewRequests.setOnClickListener(onRequestClick);
    } else {
      viewRequests.setVisibility(View.GONE);
    }
  }

  /**
   * Strings are compared by value. NULL and REJECTED both offer to pick a mentor, PENDING offers
   * to cancel the request, and ACCEPTED shows a dismissable notice until hidden; any other value
   * leaves the view and its listener untouched, and a null status throws NullPointerException.
   */
  private void initSetMentorView() {
    switch (UserConfig.getMentorStatus()) {
      case MentorStatus.NULL:
        viewSetMentor.setVisibility(View.VISIBLE);
        btnSetMentor.setOnClickListener(onSetMentorClick);
        btnSetMentor.setText(R.string.set_mentor);
        break;
      case MentorStatus.PENDING:
        viewSetMentor.setVisibility(View.VISIBLE);
        btnSetMentor.setOnClickListener(onDeleteMentorClick);
        btnSetMentor.setText(R.string.mentor_pending);
        break;
      case MentorStatus.ACCEPTED:
        boolean isHideMentor = Prefs.getInstance().getPref("hide_mentor_status", false);
        if (isHideMentor) {
          viewSetMentor.setVisibility(View.GONE);
        } else {
          viewSetMentor.setVisibility(View.VISIBLE);
          btnSetMentor.setOnClickListener(onHideMentorClick);
          btnSetMentor.setText(R.string.mentor_accepted);
        }
        break;
      case MentorStatus.REJECTED:
        viewSetMentor.setVisibility(View.VISIBLE);
        btnSetMentor.setOnClickListener(onSetMentorClick);
        btnSetMentor.setText(R.string.set_mentor);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    MyLog.e(TAG, "onActivityResultFragment " + requestCode);
    // Only the SET_MENTOR request rebuilds the mentor view; other codes are just logged.
    if (requestCode == SET_MENTOR) {
      initSetMentorView();
    }
  }

}
