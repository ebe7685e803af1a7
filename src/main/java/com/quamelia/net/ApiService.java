/*
 * Retrofit calls to the web server, both answered asynchronously through a Callback: getFile
 * fetches a path beneath the base address, and registerDevice posts a token, app id, version and
 * device id as form fields.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ApiService {
    @GET("/{file}")
    void getFile(@Path("file") String file, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/registerDevice")
    void registerDevice(@Field("token") String token, @Field("appId") String appId, @Field("version") String version,
                        @Field("deviceId") String deviceId, Callback<Response> callback);
}
