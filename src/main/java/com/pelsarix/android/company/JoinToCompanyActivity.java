/*
 * Joins the current user to a company and shows the outcome on one screen. On creation it sends
 * the join request with the "companyId" and "rankId" intent extras. A success, or a 400 whose
 * reason is "alreadyMember", sets isJoined and moves on to getInfo. With a connection and the
 * contacts permission, getInfo runs a ContactsTask, and showText ends the progress state. From
 * then on the single button either opens MainActivity (when joined) or sends the request again.
 */
package com.pelsarix.android.company;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.contacts.ContactsTask;
import com.pelsarix.android.utils.NetworkUtils;

import okhttp3.ResponseBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinToCompanyActivity extends AppCompatActivity {
	private final String TAG = "JoinToCompanyActivity";
	private final int REQUEST_READ_CONTACTS = 110;
	@BindView(R.id.progressBar) ProgressBar progressBar;
	@BindView(R.id.textView) TextView textView;
	@BindView(R.id.imageView) ImageView imageView;
	@BindView(R.id.button) Button button;
	/**
	 * Set by every join response or failure before showText reads it; decides both the button's
	 * look and what onClick does.
	 */
	private boolean isJoined = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_to_company);
		ButterKnife.bind(this);

		join();
	}

	/**
	 * Puts the screen back into its waiting state first, so a retry from onClick hides the
	 * previous error and button until the new response arrives.
	 */
	private void join() {
		button.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		textView.setText(R.string.company_joining);

		String companyId = getIntent().getStringExtra("companyId");
		String rankId = getIntent().getStringExtra("rankId");
		App.getApi().join(companyId, rankId).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				// 200 and the alreadyMember case take the same path: both count as joined and
				// continue to the contacts step instead of showing text right away.
				switch (response.code()) {
					case 200:
						isJoined = true;
						getInfo();
						break;
					case 400:
						// Being a member already counts as a successful join
						if (ApiUtils.getReason(response.errorBody()).equals("alreadyMember")) {
							isJoined = true;
							getInfo();
						} else {
							isJoined = false;
							showText("Error: " + response.message());
						}
						break;
					// Any other status, such as 500, leaves isJoined false so the button retries
					// the join.
					default:
						isJoined = false;
						showText("Error: " + response.message());
						break;
				}
			}

			// Network-level failures, where no HTTP status exists, are shown with the exception
			// message and also allow a retry.
			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				isJoined = false;
				showText("Error: " + t.getMessage());
			}
		});
	}

	/**
	 * Ends the progress state on every outcome. Only when joined does the button switch to the
	 * continue text and the image appear; otherwise the button keeps its earlier text and clicking
	 * it calls join again.
	 */
	private void showText(String text) {
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
		if (isJoined) {
			button.setText(R.string.continue_text);
			imageView.setVisibility(View.VISIBLE);
		}
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * Joined: marks the company as enabled and goes back to MainActivity. Not joined: sends the
	 * join request again.
	 */
	public void onClick(View view) {
		if (isJoined) {
			UserConfig.enableCompany();
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
			// activities above it, including this one, instead of stacking a new copy; the
			// "update" extra goes with it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("update", true);
			startActivity(intent);
		} else {
			join();
		}
	}

	/**
	 * Both callbacks show the same joined text, so a failed contacts task still lets the user
	 * continue; its error string is not shown.
	 */
	private void startUpdating() {
		new ContactsTask(new ContactsTask.TaskCallback() {
			@Override
			public void onTaskSuccess() {
				showText(getString(R.string.company_joined));
			}

			@Override
			public void onTaskFail(String error) {
				showText(getString(R.string.company_joined));
			}

			@Override
			public void onProgress(String s) {

			}
		}).execute();
	}

	/**
	 * EasyPermissions calls this again once READ_CONTACTS is granted through the request below.
	 * With no connection, the toast from isConnectedWithToast is shown and the joined text with it.
	 */
	@AfterPermissionGranted(REQUEST_READ_CONTACTS)
	private void getInfo() {
		if (NetworkUtils.isConnectedWithToast(this)) {
			if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
				startUpdating();
			} else {
				// If the user grants the permission, getInfo runs again through the annotation. If
				// they deny it, onRequestPermissionsResult shows the joined text so the progress
				// bar does not stay up.
				EasyPermissions.requestPermissions(this, "Требуется разрешение для доступа к контактам",
						REQUEST_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
			}
		} else {
			showText(getString(R.string.company_joined));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result so EasyPermissions can call the annotated getInfo on grant.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		// Without the permission the contacts step is skipped, but the join itself already
		// succeeded, so the joined text is still shown.
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) showText(getString(R.string.company_joined));
	}
}
