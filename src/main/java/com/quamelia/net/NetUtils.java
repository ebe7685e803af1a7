/*
 * Server address lookup, plus a blocking GET helper on one shared OkHttpClient that waits up to 10
 * seconds to connect and 15 to read.
 */
package com.quamelia.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    // the vendor's web server; the system property quamelia.baseUrl points the app at another one
    public String getBaseURL() {
        // Callers append paths without a leading slash, so another base URL must end in a slash.
        return System.getProperty("quamelia.baseUrl", "https://apps.vendor.example/");
    }

    public static String executeGetRequest(String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // Null covers every failure alike: a non-2xx status, a timeout or any other exception.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
