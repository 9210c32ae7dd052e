/*
 * Drives phone-number sign-in. The user enters or picks a country code and a number, Firebase
 * phone verification starts, and the screen switches from the number view to the code view once a
 * code is sent. An instant or auto-retrieved verification either signs in directly or fills in the
 * code field. A typed code is turned into a credential using the stored verification ID. A
 * successful sign-in fetches a fresh ID token and passes it, together with the number, to the
 * registration screen. The flags below are shared between the button handlers and the verification
 * callbacks.
 */
package com.pelsarix.android.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.pelsarix.android.R;
import com.pelsarix.android.model.Country;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.android.utils.Toaster;

import java.util.concurrent.TimeUnit;

public class ConfirmActivity extends AppCompatActivity {

    private final String TAG = "ConfirmActivity";

    @BindView(R.id.viewNumber)
    View viewNumber;

    @BindView(R.id.btnCountry)
    TextView btnCountry;

    @BindView(R.id.editCountryCode)
    EditText editCountryCode;

    @BindView(R.id.editPhone)
    EditText editPhone;

    @BindView(R.id.viewCode)
    View viewCode;

    @BindView(R.id.editCode)
    EditText editCode;

    @BindView(R.id.textRetry)
    View textRetry;

    @BindView(R.id.textPhone)
    TextView textPhone;

    @BindView(R.id.btnConfirmCode)
    Button btnConfirmCode;

    /**
     * Created on first use and then reused; cancel only hides it, so every later show displays the
     * same dialog again.
     */
    private ProgressDialog progressDialog;
    /**
     * Built in onCreate and passed to every verifyPhoneNumber call, so it exists before Continue
     * can be pressed.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    /**
     * Set by onCodeSent and later combined with a typed code to build the credential.
     */
    private String verificationId;
    /**
     * True once a code has been sent for the current verification; it decides whether an instant
     * verification signs in at once or only fills in the code field.
     */
    private boolean codeSent;
    /**
     * Lets the delayed runnable in onCodeSent skip switching views when verification has already
     * completed in the meantime.
     */
    private boolean verificationCompleted;
    /**
     * Number of codes submitted in the current verification; onClickContinue resets it to 0.
     */
    private int codeCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        ButterKnife.bind(this);

        initView();

        // The callbacks below set and read the same flags as the click handlers, so their state
        // spans the whole verification.
        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // If instant verification, credential on the basis of the phone number
                // can be provided without sending the code.
                verificationCompleted = true;
                MyLog.e(ConfirmActivity.this, "onVerificationCompleted:" + credential);
                MyLog.e(ConfirmActivity.this, "codeSent:" + codeSent);
                MyLog.e(ConfirmActivity.this, "onVerificationCompleted:" + credential.getSmsCode());

                // Once a code has been sent, the retrieved code is filled in and the user confirms
                // it with the button. Before that, sign-in happens straight away, and the progress
                // dialog from onClickContinue stays open until it finishes.
                if (codeSent) {
                    hideProgressDialog();
                    showCodeView();
                    editCode.setText(credential.getSmsCode());
                } else {
                    signInWithCredential(credential);
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                MyLog.e(TAG, "onVerificationFailed:" + e.getMessage());

                // Only the dialog is closed; the number view stays so the user can correct the
                // number and press Continue again.
                hideProgressDialog();
                Crashlytics.log(e.getMessage());
            }



            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                MyLog.e(TAG, "onCodeSent");
                codeSent = true;
                ConfirmActivity.this.verificationId = verificationId;

                // After 2000 ms the code view is shown, unless onVerificationCompleted already ran
                // in that window; in that case it has shown the view itself with the code filled
                // in.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!verificationCompleted) {
                            hideProgressDialog();
                            showCodeView();
                        }
                    }
                }, 2000);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                // The SMS verification code has not been received in 60 seconds
                MyLog.e(TAG, "onCodeAutoRetrievalTimeOut:" + verificationId);

                hideProgressDialog();
                showInitView();
                // This has to follow showInitView, which makes the retry hint invisible.
                textRetry.setVisibility(View.VISIBLE);
            }
        };
    }



    private void initView() {
        viewNumber.setVisibility(View.VISIBLE);

        // The extras come from the launching screen. With no name a prompt is shown; with no code
        // the field stays empty, and onClickContinue then refuses to continue.
        String countryName = getIntent().getStringExtra("countryName");
        if (TextUtils.isEmpty(countryName)) {
            btnCountry.setText("Выберите страну");
        } else {
            btnCountry.setText(countryName);
        }

        String countryCode = getIntent().getStringExtra("countryCode");
        if (TextUtils.isEmpty(countryCode)) {
            editCountryCode.setText("");
        } else {
            editCountryCode.setText("+" + countryCode);
        }
    }


    public void onClickCountry(View view) {
        Intent intent = new Intent(this, CountriesActivity.class);
        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the fields unchanged. A chosen code gets the same "+" form that
        // initView uses.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Country country = (Country) data.getSerializableExtra("country");
            btnCountry.setText(country.getCountry());
            editCountryCode.setText("+" + country.getCode());
        }
    }


    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage("Проверка");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }


    public void onClickContinue(View view) {
        // Nothing changes and no verification starts while offline.
        if (!NetworkUtils.isConnectedWithToast(this)) return;

        String countryCode = editCountryCode.getText().toString();
        String number = editPhone.getText().toString().trim();

        if (TextUtils.isEmpty(countryCode)) {
            editPhone.setError("Выберите страну");
            return;
        }
        // A code typed without "+" gets it, as startRegisterActivity strips the first character.
        if (countryCode.charAt(0) != '+') {
            countryCode = "+" + countryCode;
            editCountryCode.setText(countryCode);
        }

        if (TextUtils.isEmpty(number)) {
            editPhone.setError("Введите номер телефона");
            return;
        }

        // A leading zero is dropped, but a lone "0" is kept. startRegisterActivity repeats this
        // rule so both build the same number.
        if (number.length() > 1 && number.charAt(0) == '0') {
            number = number.substring(1);
        }

        // Example: code "+7" with number "09123" gives "+79123".
        final String phoneNumber = countryCode + number;
        MyLog.e(TAG, "phoneNumber: " + phoneNumber);
        textPhone.setText(phoneNumber);

        // Only numbers that pass PhoneNumberUtils' global-number check are verified; anything else
        // gets an error on the phone field.
        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            // A new verification: its own code view switch and its own attempts.
            codeSent = verificationCompleted = false;
            codeCount = 0;
            showProgressDialog();
            // Verification starts 1000 ms later while the progress dialog is already showing. The
            // 60-second timeout ends in onCodeAutoRetrievalTimeOut.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(
                            phoneNumber,        // Phone number to verify
                            60,                 // Timeout duration
                            TimeUnit.SECONDS,   // Unit of timeout
                            ConfirmActivity.this,         // Activity (for callback binding)
                            callbacks);         // OnVerificationStateChangedCallbacks
                }
            }, 1000);

        } else {
            editPhone.setError("Номер введен неправильно");
        }
    }


    private void showCodeView() {
        viewNumber.setVisibility(View.GONE);
        viewCode.setVisibility(View.VISIBLE);

        editCode.requestFocus();
    }

    private void showInitView() {
        viewCode.setVisibility(View.GONE);
        viewNumber.setVisibility(View.VISIBLE);
        textRetry.setVisibility(View.INVISIBLE);
    }

    public void onClickConfirmCode(View view) {
        String code = editCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            editCode.setError("Не может быть пустым");
            return;
        }

        // The check comes before the increment, so with counts 0 through 10 eleven codes can be
        // submitted. The twelfth press returns to the number view without trying.
        if (codeCount > 10) {
            showInitView();
            return;
        }
        codeCount++;

        showProgressDialog();
        // Stays disabled until the sign-in result enables it again or the screen finishes, so one
        // code is not submitted twice.
        btnConfirmCode.setEnabled(false);

        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }



    private void signInWithCredential(PhoneAuthCredential credential) {
        MyLog.e(TAG, "signInWithCredential");

        // Shared by typed codes and instant verification. In both cases the progress dialog is
        // open, and every outcome below closes it.
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull final Task<AuthResult> task) {
                    MyLog.e(TAG, "signInWithCredential: " + task.getException());
                    if (task.isSuccessful()) {
                        // getIdToken(true) forces a freshly fetched token instead of a cached one
                        // before it is passed on.
                        task.getResult().getUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                hideProgressDialog();
                                if (task.isSuccessful()) {
                                    startRegisterActivity(task.getResult().getToken());
                                } else {
                                    // The fresh token could not be had (e.g. no network).
                                    Toaster.show(ConfirmActivity.this, "Ошибка: " + task.getException().getMessage());
                                    btnConfirmCode.setEnabled(true);
                                }
                            }
                        });
                    } else {
                        // Any failed sign-in, whatever its cause, is reported as a wrong code, and
                        // the confirm button is enabled again.
                        editCode.setError("Не правильный код!");
                        btnConfirmCode.setEnabled(true);
                        hideProgressDialog();
                    }
                }
            });
    }


    private void startRegisterActivity(String firebaseIdToken) {
        String countryCode = editCountryCode.getText().toString();
        // Saved without the leading "+", which onClickContinue ensures is present.
        Prefs.getInstance().saveCountryCode(countryCode.substring(1));

        // Same number as was verified: without a leading zero
        String number = editPhone.getText().toString().trim();
        if (number.length() > 1 && number.charAt(0) == '0') {
            number = number.substring(1);
        }
        // Example: "+7" with "09123" gives "+79123", which is passed as "79123" once substring(1)
        // drops the "+".
        String phone = editCountryCode.getText().toString() + number;
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("phoneNumber", phone.substring(1));
        intent.putExtra("firebaseIdToken", firebaseIdToken);
        startActivity(intent);
        // Finishing removes this screen, so back does not return to a completed verification.
        finish();
    }

    public void onClickChangeNumber(View view) {
        // Only the views change; the verification flags stay as they are until the next Continue
        // resets them.
        showInitView();
    }
}
