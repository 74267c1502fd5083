/*
 * Checks AppHelper against the state the app keeps on the device. Sign-in is saved as JSON under
 * "cookie" in the "pref_app" preferences and removed by logout. A camera permission request adds a
 * "perm" fragment only while the permission is missing. A media message saved through MessageDao
 * keeps its download id when read back. setUp hands the Robolectric application to AppContext
 * before each test, because the preference reads go through AppContext.context.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.storage.MessageDao;
import app.core.AppContext;
import app.json.JsonUtil;
import app.media.cache.UserCache;
import app.model.AuthToken;
import app.model.FileMessage;
import app.model.UserProfile;
import app.util2.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signInIsKeptAsTheCookieMyApplicationRestores() {
        AuthToken token = new AuthToken();
        token.userId = "u42";
        token.access_key = "key";
        // saveLoginUser sets the current uid and UserCache.token, and writes the token to
        // preferences.
        AppHelper.saveLoginUser(token);
        assertEquals("u42", UserProfile.currentUid);
        assertEquals("key", UserCache.token.access_key);

        // MyApplication's restore at the next start reads the cookie back into the session
        UserProfile.currentUid = "";
        String cookie = AppUtils.getStringPref(AppContext.context, "pref_app", "cookie", null);
        AuthToken restored = JsonUtil.fromJson(cookie, AuthToken.class);
        assertEquals("u42", restored.userId);
        assertEquals("key", restored.access_key);

        AppHelper.logout();
        assertEquals("", UserProfile.currentUid);
        // After logout, getStringPref returns its null default because the cookie key is gone.
        assertNull(AppUtils.getStringPref(AppContext.context, "pref_app", "cookie", null));
    }

    @Test
    public void aPermissionRequestPromptsOnlyWhileNotGranted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // While the permission is missing the call returns false, adds the "perm" fragment and
        // records a CAMERA request.
        assertFalse(AppHelper.requestCameraPermission(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("perm"));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A fresh activity is used so that the "perm" fragment left on the first one cannot affect
        // the second check.
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(AppHelper.requestCameraPermission(other));
        assertNull(other.getSupportFragmentManager().findFragmentByTag("perm"));
    }

    @Test
    public void aStoredMediaMessageReadsBackWithItsTransfer() {
        UserProfile.currentUid = "me";
        FileMessage file = new FileMessage(ContentType.IMAGE);
        file.downloadId = 7;
        Message2 message = file.buildMessage();
        message.status = MessageStatus.SUCCESS;

        MessageDao.saveItem("chat1", message);
        // The checks run on the copy read back by the message's uid under "chat1", so the download
        // id must survive storage.
        Message2 read = MessageDao.getItem("chat1", message.uid);

        assertTrue(AppHelper.isMediaMessage(read));
        assertEquals(7L, AppHelper.getDownloadId(read));
    }
}
