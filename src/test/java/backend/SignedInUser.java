package backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.model.AuthRequest;
import app.model.MessageRoute;
import app.net.ApiClient;
import app.util.AppHelper;

/**
 * For tests: a fresh stand-in backend with one user signed in through the app's own client.
 */
public class SignedInUser {

    public static StandInBackend start(String phone) throws Exception {
        StandInBackend backend = StandInBackend.start(0);
        System.setProperty("kuaibao.api", "http://localhost:" + backend.port() + "/");
        ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)).blockingFirst();
        AppHelper.saveLoginUser(ApiClient.apiService.login(
                new AuthRequest(phone, "device-" + phone, backend.verifyCode(phone))).blockingFirst());
        return backend;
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
