/*
 * Builds Retrofit RestAdapters and ApiService proxies for three kinds of endpoint: the wsbfa
 * client folder, with or without its plists subfolder; the bare base URL; and any URL the caller
 * gives. Each private constructor fills only one of the three adapter fields, and each static
 * getter reads only the field its constructor filled. The client and base-URL services are cached
 * in static fields after the first call. The generic service is built anew on every call.
 */
package com.quamelia.net;

import java.io.File;

import retrofit.RestAdapter;

public class ApiServiceAdapter {
    private static ApiService apiService;
    private static ApiService apiGenericService;
    private static ApiService apiServiceWithoutClient;
    private RestAdapter adapter;
    private RestAdapter adapterGeneric;
    private RestAdapter adapterWithoutClient;

    /**
     * Sets only adapterGeneric, so the other two adapters stay null on an instance made this way.
     */
    private ApiServiceAdapter(String url, String queryParam) {
        adapterGeneric = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }    
    
    private ApiServiceAdapter() {
        adapterWithoutClient = new RestAdapter.Builder()
                .setEndpoint(new NetUtils().getBaseURL())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    private ApiServiceAdapter(String clientId, boolean plists) {
        if (plists) {
            adapter = new RestAdapter.Builder()
                    .setEndpoint(new NetUtils().getBaseURL() + "clients" + File.separator + clientId + "/plists")
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
        } else {
            adapter = new RestAdapter.Builder()
                    .setEndpoint(new NetUtils().getBaseURL() + "clients" + File.separator + clientId)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();
        }
    }

    public static ApiService getInstance(boolean plists) {
        if (apiService == null) {
            // The flag counts only on the first call: after getInstance(true), a later
            // getInstance(false) still returns the service for clients/wsbfa/plists.
            apiService = new ApiServiceAdapter("wsbfa", plists).adapter.create(ApiService.class);
        }

        return apiService;
    }
    
    public static ApiService getInstanceWithoutClient() {
        if (apiServiceWithoutClient == null) {
            apiServiceWithoutClient = new ApiServiceAdapter().adapterWithoutClient.create(ApiService.class);
        }

        return apiServiceWithoutClient;
    } 
    
    public static ApiService getInstanceGeneric(String url) {
        // Nothing is cached here, so each call builds a new RestAdapter and proxy for the given
        // URL.
        return new ApiServiceAdapter(url, null).adapterGeneric.create(ApiService.class);
    }     
    
}
