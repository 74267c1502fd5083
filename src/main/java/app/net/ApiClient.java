/*
 * Builds the Retrofit ApiService used across the app, and the schedulers that run its work on the
 * io pool and deliver its answers on the main thread. Requests pass two interceptors. The outer
 * one redirects calls for WeChat's API host when kuaibao.wechat is set; the inner one rewrites
 * every call's scheme, host and port from baseUrl() and adds the Authorization header. Answers
 * pass through EnvelopeConverterFactory, which unwraps the envelope and hands only data to the
 * Gson converter, where TokenResponse is read by its own deserializer.
 */
package app.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import app.model.UserProfile;
import app.thumb.upload.TokenResponse;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend client. Every answer is an envelope {"code":0,"msg":"","data":...}: code 0 hands on
 * data, any other code fails the call with an ApiException carrying it.
 */
public class ApiClient {
    /**
     * The backend address is the system property kuaibao.api, read on every call.
     */
    public static String baseUrl() {
        // A built-in default applies when the property is unset.
        return System.getProperty("kuaibao.api", "http://localhost:8810/");
    }

    /**
     * Shared by the envelope parser and the Gson converter, so both use the TokenResponse adapter.
     */
    static final Gson gson = new GsonBuilder()
            // TokenResponse reads its own keys ("ep@", "imgu", ...) from a JSONObject.
            .registerTypeAdapter(TokenResponse.class, new JsonDeserializer<TokenResponse>() {
                @Override
                public TokenResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                    try {
                        // The element is written back to JSON text and reparsed by org.json; a
                        // JSONException becomes a JsonParseException, which fails the call.
                        return new TokenResponse(new JSONObject(json.toString()));
                    } catch (JSONException e) {
                        throw new JsonParseException(e);
                    }
                }
            })
            .create();

    /**
     * WeChat's sign-in service is asked at the system property kuaibao.wechat when it is set (its
     * stand-in on this machine).
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Read on every request, so setting or clearing the property takes effect on the next
            // call.
            String wechat = System.getProperty("kuaibao.wechat");
            if (wechat != null && request.url().host().equals("api.weixin.qq.com")) {
                HttpUrl base = HttpUrl.get(wechat);
                // Only the scheme, host and port change; the path and query stay.
                request = request.newBuilder().url(request.url().newBuilder()
                        .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
            }
            return chain.proceed(request);
        }
    }).build();

    /**
     * Retrofit keeps the base url it is built with, but the interceptor below rewrites each
     * request, so later changes to kuaibao.api still apply. EnvelopeConverterFactory is added
     * before Gson's, so it is asked first and hands data on through nextResponseBodyConverter.
     */
    public static final ApiService apiService = new Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(httpClient.newBuilder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    // Follows the current setting and sends the signed-in user's access key.
                    HttpUrl base = HttpUrl.get(baseUrl());
                    Request request = chain.request();
                    Request.Builder builder = request.newBuilder().url(request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build());
                    // A null or empty key sends no header.
                    if (UserProfile.accessKey != null && !UserProfile.accessKey.isEmpty()) {
                        builder.header("Authorization", UserProfile.accessKey);
                    }
                    return chain.proceed(builder.build());
                }
            }).build())
            .addConverterFactory(new EnvelopeConverterFactory())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService.class);

    /**
     * Another name for apiService, the same object.
     */
    public static final ApiService service = apiService;

    public static <T> Observable<T> applySchedulers(Observable<T> observable) {
        // The subscription runs on the io pool, and results are delivered on the Android main
        // thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as applySchedulers.
     */
    public static <T> Observable<T> schedule(Observable<T> observable) {
        return applySchedulers(observable);
    }

    /**
     * A call the backend answered with a non-zero code.
     */
    public static class ApiException extends IOException {
        /**
         * The envelope's non-zero code when the converter throws this.
         */
        public final int code;

        public ApiException(int code, String msg) {
            // The message is the code, a colon and msg: code 5 with msg "busy" gives "5: busy".
            super(code + ": " + msg);
            this.code = code;
        }
    }

    static class EnvelopeConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The converter for the declared type from the factories after this one, here Gson's.
            final Converter<ResponseBody, ?> dataConverter = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    JsonObject envelope;
                    try {
                        // The body is closed in finally, whether or not parsing succeeds.
                        envelope = gson.fromJson(body.charStream(), JsonObject.class);
                    } finally {
                        body.close();
                    }
                    int code = envelope.get("code").getAsInt();
                    if (code != 0) {
                        JsonElement msg = envelope.get("msg");
                        // A missing or JSON-null msg becomes empty text.
                        throw new ApiException(code, msg == null || msg.isJsonNull() ? "" : msg.getAsString());
                    }
                    JsonElement data = envelope.get("data");
                    // Missing or null data yields null instead of a converted value.
                    if (data == null || data.isJsonNull()) {
                        return null;
                    }
                    // data is serialized again into a fresh body with the original content type,
                    // then converted to the declared type.
                    return dataConverter.convert(ResponseBody.create(body.contentType(), data.toString()));
                }
            };
        }
    }
}
