/*
 * Implements OkHttp's Authenticator hook: when a request is answered with an authentication
 * challenge, it renews the access token with the stored refresh token and returns a copy of the
 * request carrying the new token. Returning null makes OkHttp stop and pass the failed response
 * back to the caller.
 */
package com.pelsarix.android.api;

import android.support.annotation.NonNull;

import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.AuthResult;
import com.pelsarix.android.utils.MyLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyAuthenticator implements Authenticator {

    @Nullable
    @Override
    public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
        MyLog.e("MyAuthenticator", "authenticate");
        // responseCount counts this response plus its priorResponse chain, so a value of 2 means a
        // retry with a renewed token was already rejected.
        if (responseCount(response) >= 2) {
            // If both the original call and the call with refreshed token failed,
            // it will probably keep failing, so don't try again.
            return null;
        }

        // A separate Retrofit built without a custom client, so the refresh call itself does not
        // pass through this authenticator.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UserConfig.BASE_URL_V2)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        PagerApi authService = retrofit.create(PagerApi.class);

        Map<String, String> map = new HashMap<>();
        map.put("refreshToken", UserConfig.refreshToken);
        retrofit2.Call<AuthResult> updateCall = authService.refreshToken(map);
        // A blocking execute is used because OkHttp calls authenticate synchronously on the thread
        // running the failed request.
        retrofit2.Response<AuthResult> updateResponse = updateCall.execute();
        if (updateResponse.isSuccessful()) {
            AuthResult auth = updateResponse.body();
            if (auth != null) {
                MyLog.e("MyAuthenticator", "TOKEN IS REFRESHED");
                UserConfig.saveToken(auth.getAuthToken());
                return response.request().newBuilder()
                        .header("x-access-token", UserConfig.token)
                        .build();
            } else {
                return null;
            }
        }

        return null;

    }

    private int responseCount(Response response) {
        int result = 1;
        // Example: the original request gets a 401, the retry gets a 401 too; the second response
        // has one prior, so the result is 2.
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
