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
import app.model.MessageRoute;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;

/**
 * For tests: a fresh stand-in backend with one user signed in through the app's own client.
 */
public class SignedInUser {

    public static StandInBackend start(String phone) throws Exception {
        StandInBackend backend = StandInBackend.start(0);
        System.setProperty("kuaibao.api", "http://localhost:" + backend.port() + "/");
        signIn(backend, phone);
        return backend;
    }

    /**
     * Signs phone in on its device "device-" + phone; returns its access key.
     */
    public static String signIn(StandInBackend backend, String phone) {
        ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)).blockingFirst();
        AppHelper.saveLoginUser(ApiClient.apiService.login(
                new AuthRequest(phone, "device-" + phone, backend.verifyCode(phone))).blockingFirst());
        return UserProfile.cachedName;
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
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the main looper until done holds, for 10 s at most.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
