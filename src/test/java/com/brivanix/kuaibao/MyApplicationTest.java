/*
 * Checks the start-up work of the manifest's MyApplication under Robolectric: it must publish
 * itself as AppContext.context, fix the channel and transfer authority, and rebuild the signed-in
 * session from the "cookie" preference. The restart test saves a real AuthToken from the
 * StandInBackend as JSON, wipes every in-memory session holder, calls onCreate again, and then
 * waits for the user's own profile to arrive in ContactRepository. The second restart test stores
 * text that is not token JSON and expects the session to stay signed out.
 */
package com.brivanix.kuaibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.brivanix.kuaibao.auth.LoginActivityTest.waitUntil;

import android.app.Application;

import app.core.AppContext;
import app.json.JsonUtil;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.model.AuthToken;
import app.model.UserProfile;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;
import app.download.model.TransferManager;
import app.security.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void theManifestsApplicationDoesItsStartWork() {
        // Robolectric creates the application class named in the manifest, so the instance check
        // proves the manifest points at MyApplication.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertSame(app, AppContext.context);
        // the test APK carries no signing block, so the default channel stands
        assertEquals("a00002", AppSettings.channel);
        // The authority is derived from the package name plus ".transfer", so it follows the test
        // package rather than a fixed string.
        assertEquals(app.getPackageName() + ".transfer", TransferManager.authority);
    }

    @Test
    public void aRestartRestoresTheSessionFromTheCookieAndLoadsItsProfile() throws Exception {
        // SignedInUser.login registers the phone with the backend and returns the token that a
        // real sign-in would produce.
        StandInBackend backend = SignedInUser.startBackend();
        String phone = "+86-13800000031";
        AuthToken token = SignedInUser.login(backend, phone, "device");
        Application app = RuntimeEnvironment.getApplication();
        // The same preference file and key that LoginActivityTest reads after a sign-in, so this
        // stands for a previous run's saved session.
        AppUtils.putStringPref(app, "pref_app", "cookie", JsonUtil.toJson(token));

        // the process starts again with nothing in memory
        UserProfile.currentUid = "";
        UserProfile.accessKey = "";
        UserCache.token = null;
        ContactRepository.clear();
        // onCreate is run a second time by hand, on the already created application, so only the
        // static state cleared above tells the restart apart.
        app.onCreate();
        assertEquals(token.userId, UserProfile.currentUid);
        // Only access_key is compared because the restored UserCache.token is parsed anew from
        // JSON and is not the same object.
        assertEquals(token.access_key, UserCache.token.access_key);
        // the restored key is good for the backend: the own profile comes back
        waitUntil(() -> phone.equals(ContactRepository.getProfile(token.userId).name));
        // The backend is stopped only after the profile has arrived, because the profile request
        // needs it running.
        backend.stop();
    }

    @Test
    public void aCookieThatIsNotATokenStartsSignedOut() {
        Application app = RuntimeEnvironment.getApplication();
        // "not a token" cannot parse into an AuthToken, so the restore path must give up without
        // throwing.
        AppUtils.putStringPref(app, "pref_app", "cookie", "not a token");
        UserProfile.currentUid = "";
        UserCache.token = null;
        app.onCreate();
        // Both holders keep their signed-out values: an empty uid and a null token.
        assertEquals("", UserProfile.currentUid);
        assertEquals(null, UserCache.token);
    }
}
