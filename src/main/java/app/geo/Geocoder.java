package app.geo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.base.TaskQueue;
import app.json.JsonUtil;
import app.model.AddressInfo;
import app.net.ApiClient;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds places by text and the address of a point through the geocoding service whose address is
 * the system property kuaibao.geocoder (by default the backend's geo/). Answers reach the owner on
 * the main thread, in the language of the given locale.
 */
public class Geocoder {
    public static String baseUrl() {
        return System.getProperty("kuaibao.geocoder", ApiClient.baseUrl() + "geo/");
    }

    public final SiteCallback owner;
    public final Locale locale;
    /**
     * Slot 0 holds the running search, slot 1 the running address lookup; a new one replaces the
     * old.
     */
    public final TaskQueue requests = new TaskQueue(2);

    public Geocoder(SiteCallback owner, Locale locale) {
        this.owner = owner;
        this.locale = locale;
    }

    public void search(String query, Object data) {
        lookup(0, HttpUrl.get(baseUrl()).newBuilder().addPathSegment("search")
                .addQueryParameter("q", query), data);
    }

    public void reverseGeocode(double latitude, double longitude, Object data) {
        lookup(1, HttpUrl.get(baseUrl()).newBuilder().addPathSegment("reverse")
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lnt", String.valueOf(longitude)), data);
    }

    void lookup(final int code, HttpUrl.Builder url, final Object data) {
        final HttpUrl request = url.addQueryParameter("lang", locale.toLanguageTag()).build();
        requests.put(code, Observable.fromCallable(new Callable<List<AddressInfo>>() {
            @Override
            public List<AddressInfo> call() throws Exception {
                try (Response response = ApiClient.httpClient.newCall(new Request.Builder().url(request).build()).execute()) {
                    return Arrays.asList(JsonUtil.gson.fromJson(response.body().charStream(), AddressInfo[].class));
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AddressInfo>>() {
            @Override
            public void accept(List<AddressInfo> places) {
                if (places.isEmpty()) {
                    owner.onGeocodeResult(code, null, data);
                }
                for (AddressInfo place : places) {
                    owner.onGeocodeResult(code, place, data);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                owner.onGeocodeResult(-1, null, data);
            }
        }));
    }
}
