/*
 * Test helpers that run the app's own networking against a backend on localhost. startBackend
 * points the client at it through the "kuaibao.api" system property. login asks for a code and
 * exchanges the code the backend recorded for a token, and signIn saves that token the way the app
 * does. call and await run the main looper, so callbacks posted there can complete inside a
 * Robolectric test.
 */
package backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.model.AuthRequest;
import app.model.AuthToken;
import app.model.MessageRoute;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;
import io.reactivex.Observable;

/**
 * For tests: a fresh stand-in backend with one user signed in through the app's own client.
 */
public class SignedInUser {

    public static StandInBackend start(String phone) throws Exception {
        StandInBackend backend = startBackend();
        signIn(backend, phone);
        return backend;
    }

    /**
     * A fresh stand-in backend that the app's client talks to.
     */
    public static StandInBackend startBackend() throws IOException {
        // Port 0 has the backend pick a free port, which the property then carries to the client.
        StandInBackend backend = StandInBackend.start(0);
        System.setProperty("kuaibao.api", "http://localhost:" + backend.port() + "/");
        return backend;
    }

    /**
     * Signs phone in on its device "device-" + phone; returns its access key.
     */
    public static String signIn(StandInBackend backend, String phone) {
        // The device is always "device-" + phone, which Family relies on for the child's device
        // name.
        AppHelper.saveLoginUser(login(backend, phone, "device-" + phone));
        return UserProfile.accessKey;
    }

    /**
     * The token of phone signed in on device with the code the backend sent, not yet saved by the app.
     */
    public static AuthToken login(StandInBackend backend, String phone, String device) {
        ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)).blockingFirst();
        // backend.verifyCode reads back the code the backend kept for phone, so no message needs
        // to be delivered.
        return ApiClient.apiService.login(new AuthRequest(phone, device, backend.verifyCode(phone))).blockingFirst();
    }

    /**
     * The data of a backend call made as the app makes it (applySchedulers and AuthObserver).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object call(Observable request) throws InterruptedException {
        // A one-slot array lets the anonymous observer hand back its data from inside the
        // callback.
        final Object[] result = new Object[1];
        ApiClient.applySchedulers(request).subscribe(new AuthObserver() {
            @Override
            public void onResult(int code, Object data) {
                result[0] = data;
            }
        });
        // A null result never ends the wait, so a call whose data is null fails with a time-out
        // after 10 s.
        await(() -> result[0] != null);
        return result[0];
    }

    /**
     * Posts JSON to path as the user of key, the way a device reports itself; returns the answer.
     */
    public static String post(StandInBackend backend, String key, String path, String json) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + backend.port() + "/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", key);
        try (OutputStream out = post.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an error status, so only a successful answer is
        // returned as text.
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the main looper until done holds, for 10 s at most.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round checks done first, then the deadline, then idles the main looper and sleeps
        // 10 ms. Missing the deadline fails the assertion with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
