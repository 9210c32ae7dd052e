/*
 * Builds Retrofit instances for the v2 base URL with Gson conversion and callbacks delivered on
 * the UI thread. createServiceWithAuth adds an OkHttp client that attaches the current token and
 * hands 401 answers to MyAuthenticator; createService and getApi use Retrofit's default client
 * without either.
 */
package com.pelsarix.android;

import android.support.annotation.NonNull;

import com.pelsarix.android.api.MyAuthenticator;
import com.pelsarix.android.api.PagerApi;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitBuilder {

    /** Retrofit picks the main thread only on Dalvik; answers touch views, so they are posted there on any host. */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override public void execute(@NonNull Runnable runnable) {
            AndroidUtils.runOnUIThread(runnable);
        }};

    public Retrofit createServiceWithAuth() {

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        // The token is read on each request, so one set after the client is built
                        // is still sent; while it is null the header is left out.
                        if (UserConfig.token != null) builder.addHeader("x-access-token", UserConfig.token);
                        return chain.proceed(builder.build());
                    }})
                .authenticator(new MyAuthenticator())
                .build();

        return new Retrofit.Builder()
                .baseUrl(UserConfig.BASE_URL_V2)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build();
    }

    public Retrofit createService() {
        return new Retrofit.Builder()
                .baseUrl(UserConfig.BASE_URL_V2)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build();
    }

    /**
     * A new Retrofit and API proxy are built on every call.
     */
    public PagerApi getApi() {
        return createService().create(PagerApi.class);
    }
}
