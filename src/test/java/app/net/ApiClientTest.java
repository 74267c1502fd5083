/*
 * Runs ApiClient calls against one backend shared by both tests. Each call goes through the app's
 * own applySchedulers and AuthObserver path, and the main looper is pumped until the answer
 * arrives. The tests cover sign-in by SMS code, where only the sent code is accepted, and joining
 * a group, where only the key from requestCareCode works. UserProfile.accessKey is static, so each
 * signIn switches the caller for every call after it.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.AuthRequest;
import app.model.AuthToken;
import app.model.CareSettings;
import app.model.GroupInfo;
import app.model.MessageRoute;
import app.model.ResponseStatus;
import app.model.UserProfile;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Started once before both tests and stopped once after them, so the tests share its users and
     * groups.
     */
    static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Runs a call as the app does (applySchedulers + AuthObserver): {code, data}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object[] call(Observable call) throws InterruptedException {
        // Slot 0 receives the code and slot 1 the data. Slot 0 staying null means no answer came.
        final Object[] result = new Object[2];
        ApiClient.applySchedulers(call).subscribe(new AuthObserver() {
            @Override
            public void onResult(int code, Object data) {
                result[0] = code;
                result[1] = data;
            }
        });
        // Idles the main looper every 10 ms, so the answer AuthObserver receives gets delivered.
        // After 10 s it gives up and returns with result[0] still null.
        for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    /**
     * Asks for a code, logs in with the code the backend records for this phone, and makes the
     * token's access key the one every later call uses.
     */
    static AuthToken signIn(String phone) throws InterruptedException {
        call(ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)));
        AuthToken token = (AuthToken) call(ApiClient.apiService.login(
                new AuthRequest(phone, "device-" + phone, backend.verifyCode(phone))))[1];
        UserProfile.accessKey = token.access_key;
        return token;
    }

    @Test
    public void signInTakesOnlyTheCodeSentAndItsTokenNamesTheUser() throws Exception {
        String phone = "+86-13800000001";
        assertEquals(0, call(ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)))[0]);
        String code = backend.verifyCode(phone);
        // Picks a six-digit code that always differs from the real one: if the real code is 000000
        // the wrong one is 111111, otherwise it is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";

        Object[] rejected = call(ApiClient.apiService.login(new AuthRequest(phone, "device-1", wrong)));
        // A wrong code gives code -4 and no data.
        assertEquals(-4, rejected[0]);
        assertNull(rejected[1]);

        Object[] accepted = call(ApiClient.apiService.login(new AuthRequest(phone, "device-1", code)));
        assertEquals(0, accepted[0]);
        AuthToken token = (AuthToken) accepted[1];
        UserProfile.accessKey = token.access_key;
        // With the key just set, getVipInfo called with an empty uid must answer with the
        // signed-in user, whose uid matches the token's userId.
        UserProfile self = (UserProfile) call(ApiClient.apiService.getVipInfo("", -1L))[1];
        assertEquals(token.userId, self.uid);
    }

    @Test
    public void aCreatedGroupIsJoinedByItsKeyOnly() throws Exception {
        signIn("+86-13800000002");
        GroupInfo group = (GroupInfo) call(ApiClient.apiService.createGroup(new GroupInfo("home")))[1];
        // The care code is requested while the group's creator is still signed in, and its code
        // field is the key used for joining.
        ResponseStatus key = (ResponseStatus) call(ApiClient.service.requestCareCode(group.id, new CareSettings(false)))[1];

        // From here on every call runs as the joiner, because signIn replaced the static access
        // key.
        AuthToken joiner = signIn("+86-13800000003");
        assertEquals(-4, call(ApiClient.apiService.joinGroup("not-a-key"))[0]);
        GroupInfo joined = (GroupInfo) call(ApiClient.apiService.joinGroup(key.code))[1];
        assertEquals(group.id, joined.id);
        assertTrue(joined.indexOfMember(joiner.userId) >= 0);
    }
}
