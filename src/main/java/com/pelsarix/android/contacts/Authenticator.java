/*
 * Account authenticator whose only working call is getAuthToken. That call returns a token already
 * cached in AccountManager for the "full_access" type and never fetches a new one. Editing
 * properties, adding accounts, confirming credentials and updating credentials all return the same
 * unsupported-operation error bundle, and hasFeatures always reports false.
 */
package com.pelsarix.android.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the "com.pelsarix" account type, bound through AuthenticatorService. Accounts
 * are only created by MyAccount.createAccount, which stores the token under "full_access"; this
 * hands that token back and supports nothing else.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public static final String TOKEN_TYPE = "full_access";

    /**
     * Kept so getAuthToken can reach AccountManager.
     */
    private Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return unsupported();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return unsupported();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return unsupported();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        // Any other token type, including null, is rejected with a bad-arguments error before the
        // token store is read.
        if (!TOKEN_TYPE.equals(authTokenType)) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // peekAuthToken only reads the cached token and does not call back into this
        // authenticator.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        // When no token is stored, for example after it has been invalidated, the result is a
        // bad-authentication error rather than a prompt for credentials.
        if (token == null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "no token stored");
            return result;
        }
        // A successful result carries the account name, the account type and the token, the keys
        // AccountManager reads from a getAuthToken result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For the supported type the label is the type string itself; for any other type it is
        // null.
        return TOKEN_TYPE.equals(authTokenType) ? authTokenType : null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return unsupported();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No features are supported, so every request gets false, even one with an empty feature
        // list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * A single error bundle shared by every operation this account type does not offer.
     */
    private Bundle unsupported() {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "unsupported");
        return result;
    }
}
