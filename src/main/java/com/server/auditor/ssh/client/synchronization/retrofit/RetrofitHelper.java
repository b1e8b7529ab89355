/*
 * Builds Retrofit clients for the sync REST API. Each public factory gives OkHttp an interceptor
 * that copies every outgoing request and adds device headers from a new MobileDevice. Depending on
 * the factory, it also adds an Authorization header, either Basic from username and password or
 * ApiKey from a stored key, plus an optional push token. The client then gets 60-second read and
 * connect timeouts and is bound to a Retrofit builder with a Gson converter. The two Gson setups
 * differ only in whether null fields are written as JSON null or left out.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    /**
     * Header names used by the interceptors below; the push token header is sent only by the
     * username-and-password factory.
     */
    private static final String sAuthorizationHeader = "Authorization";
    private static final String sXDeviceTokenHeader = "X-SA-DEVICE-TOKEN";
    private static final String sXDeviceType = "X-SA-DEVICE-TYPE";
    private static final String sXDeviceOsVersion = "X-SA-DEVICE-OS-VERSION";
    private static final String sXDeviceAppVersion = "X-SA-DEVICE-APP-VERSION";
    private static final String sXDevicePushToken = "X-SA-DEVICE-PUSH-TOKEN";
    private static final String BASIC_FORMAT = "Basic %s";
    private static final String API_KEY_FORMAT = "ApiKey %s";

    /**
     * In seconds, and applied to read and connect but not to write.
     */
    private static final int TIMEOUT = 60;

    /**
     * Uses Retrofit's default client, so requests carry no device or auth headers and no custom
     * timeouts.
     */
    public static Retrofit getRetrofit() {
        return getRetrofitBuilder().build();
    }

    /**
     * Sends device headers only, with no Authorization header.
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        buildHttpClientTimeout(httpClient);
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder newRequestBuilder = request.newBuilder();
                newRequestBuilder.method(request.method(), request.body());
                addDeviceHeaders(newRequestBuilder);
                return chain.proceed(newRequestBuilder.build());
            }
        });

        addLoggingInterceptors(httpClient);
        return createRetrofitInterface(httpClient);
    }

    public static SyncRestInterface getAuthSyncRestInterface(final String username, final String password, final String pushToken) {
        // For example, user "user" with password "pw" gives "user:pw", encoded as "Basic
        // dXNlcjpwdw=="; NO_WRAP keeps Base64 from adding a line break, which is not allowed in a
        // header value.
        final String basicAuth = String.format(BASIC_FORMAT, Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // addHeader appends, so an Authorization header already on the request stays next
                // to this one.
                Request.Builder newRequestBuilder = request.newBuilder()
                        .addHeader(sAuthorizationHeader, basicAuth)
                        .method(request.method(), request.body());
                // The push token header is added only when a token was given, since OkHttp rejects
                // a null header value.
                if (pushToken != null) {
                    newRequestBuilder.addHeader(sXDevicePushToken, pushToken);
                }
                addDeviceHeaders(newRequestBuilder);
                return chain.proceed(newRequestBuilder.build());
            }
        });
        addLoggingInterceptors(httpClient);
        return createRetrofitInterface(httpClient);
    }

    public static SyncRestInterface getAuthSyncRestInterface(final ApiKey apiKey) {
        // Built once per factory call; apiKey must not be null, and its authorization string
        // follows "ApiKey ".
        final String apiKeyAuth = String.format(API_KEY_FORMAT, apiKey.getAuthorization());
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder newRequestBuilder = request.newBuilder()
                        .addHeader(sAuthorizationHeader, apiKeyAuth)
                        .method(request.method(), request.body());
                addDeviceHeaders(newRequestBuilder);
                return chain.proceed(newRequestBuilder.build());
            }
        });
        addLoggingInterceptors(httpClient);
        return createRetrofitInterface(httpClient);
    }

    /**
     * Sends the same headers as the ApiKey factory above; the only difference is that Gson leaves
     * null fields out of request bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(final ApiKey apiKey) {
        final String apiKeyAuth = String.format(API_KEY_FORMAT, apiKey.getAuthorization());
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder newRequestBuilder = request.newBuilder()
                        .addHeader(sAuthorizationHeader, apiKeyAuth)
                        .method(request.method(), request.body());
                addDeviceHeaders(newRequestBuilder);
                return chain.proceed(newRequestBuilder.build());
            }
        });
        addLoggingInterceptors(httpClient);

        return createRetrofitInterfaceWithoutSerializeNulls(httpClient);
    }

    /**
     * Applies the timeouts and builds the client, which Retrofit then uses for every call on the
     * returned interface.
     */
    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder httpClient) {
        OkHttpClient client = buildHttpClientTimeout(httpClient);

        Retrofit.Builder builder = getRetrofitBuilder();
        builder.client(client);
        return builder.build().create(SyncRestInterface.class);
    }

    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder httpClient) {
        OkHttpClient client = buildHttpClientTimeout(httpClient);

        Retrofit.Builder builder = getRetrofitBuilderWithoutSerializeNulls();
        builder.client(client);
        return builder.build().create(SyncRestInterface.class);
    }

    private static void addLoggingInterceptors(OkHttpClient.Builder httpClient) {
    }

    /**
     * header replaces any existing value of the same name, so each device header appears once. A
     * new MobileDevice is made per request, so the values are read when the request is sent.
     */
    private static void addDeviceHeaders(Request.Builder request) {
        MobileDevice mobileDevice = new MobileDevice();
        request.header(sXDeviceTokenHeader, mobileDevice.getToken());
        request.header(sXDeviceOsVersion, mobileDevice.getOsVersion());
        request.header(sXDeviceType, mobileDevice.getType());
        request.header(sXDeviceAppVersion, mobileDevice.getAppVersion());
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        GsonBuilder gson = new GsonBuilder();
        // serializeNulls makes Gson write null fields as explicit JSON nulls rather than leaving
        // them out of the body.
        gson.serializeNulls();
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson.create()));
    }

    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gson = new GsonBuilder();
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson.create()));
    }

    /**
     * Sets only read and connect timeouts before building, so the write timeout stays at OkHttp's
     * default.
     */
    private static OkHttpClient buildHttpClientTimeout(OkHttpClient.Builder httpClient) {
        return httpClient
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
    }
}
