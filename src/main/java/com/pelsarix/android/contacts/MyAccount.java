package com.pelsarix.android.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.pelsarix.android.utils.MyLog;

import java.io.IOException;

public class MyAccount {

    private AccountManager accountManager;
    private Activity activity;

    public MyAccount(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds an account of type "com.pelsarix" and stores the token under the "full_access" token type.
     */
    public void createAccount(String login, String password, String token) {
        final Account account = new Account(login, "com.pelsarix");
        accountManager = AccountManager.get(activity);
        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, Authenticator.TOKEN_TYPE, token);
    }

    /**
     * Uses the first "com.pelsarix" account. getResult() blocks, so call this off the main thread.
     * Returns null when there is no such account, and on cancel, I/O or authenticator errors.
     */
    public String getToken() {
        try {
            accountManager = AccountManager.get(activity);
            Account[] accounts = accountManager.getAccountsByType("com.pelsarix");
            // No account yet: no token.
            if (accounts.length == 0) return null;
            Account account = accounts[0];
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, Authenticator.TOKEN_TYPE, null, activity, null, null);
            Bundle bundle = future.getResult();
            MyLog.e("MyAccount", "token received");
            return bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }
        return null;
    }
}
