/*
 * Returns one shared Retrofit client, rebuilt only when the api.base.url property names a
 * different server than the cached one; Gson parses bodies, and callbacks are posted to the main
 * looper.
 */
package com.obnera.cachkiemtien.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.Executor;

/**
 * Builds the Retrofit client for the API server. The server's address is the system property
 * api.base.url, by default the stubs/ server on this machine.
 */
public class ApiClient {

    private static final String DEFAULT_BASE_URL = "http://localhost:8000/";
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        // Read on every call, so a test that sets the property before the first request gets a
        // client for its own server; a malformed value makes HttpUrl.get throw.
        HttpUrl baseUrl = HttpUrl.get(System.getProperty("api.base.url", DEFAULT_BASE_URL));
        if (retrofit == null || !retrofit.baseUrl().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks touch views, so they run on the main thread, as on a device.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
