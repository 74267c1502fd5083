/*
 * Exercises InfoEditActivity against a StandInBackend started for one phone number. The tests
 * cover saving a name and birthday opened from MyInfoActivity, refusing blank names, logging out,
 * and replacing the avatar by picking, cropping and uploading a picture. Every event posted on
 * EventBus.subject is recorded in events from the moment the test instance is made until tearDown
 * disposes the subscription. setUp clears ContactRepository and FileProvider's cache before
 * starting the backend, and waits for an event with code 303 before any test body runs. Results
 * are checked on screen and also read back through ApiClient.apiService with blockingFirst, which
 * blocks until the backend answers.
 */
package com.brivanix.kuaibao.user;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brivanix.kuaibao.gp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.PickOptions;
import app.media.cache.ContactRepository;
import app.memo.ImagePickListener;
import app.model.UserProfile;
import app.net.ApiClient;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class InfoEditActivityTest {
    StandInBackend backend;
    List<BusEvent> events = new ArrayList<>();
    /**
     * A field initialiser runs when JUnit creates the instance, before setUp, so events posted
     * while the backend starts are caught too. JUnit 4 makes a new instance for each test method,
     * so each test gets a fresh list.
     */
    Disposable listening = EventBus.subject.subscribe(events::add);

    @Before
    public void setUp() throws Exception {
        ContactRepository.clear();
        // getStaticField reaches FileProvider's private static map by reflection; after the clear,
        // FileProvider reads its roots again for this test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots kept from an earlier test's folders
        backend = SignedInUser.start("+86-13900000131");
        // setUp returns only once an event with code 303 has been recorded, so no test starts
        // before it.
        await(() -> events.stream().anyMatch(e -> e.code == 303));
    }

    @After
    public void tearDown() {
        // The subscription is disposed first so that nothing posted while the backend stops lands
        // in a list that is no longer used.
        listening.dispose();
        backend.stop();
    }

    @Test
    public void anEditedNameAndBirthdayAreSavedAndShownOnTheOwnInfoScreen() throws Exception {
        // Editing is opened from MyInfoActivity's action button, and the intent it started is
        // reused, so InfoEditActivity gets the same extras as in the app. info stays alive so its
        // screen can be checked after the edit closes.
        MyInfoActivity info = Robolectric.setupActivity(MyInfoActivity.class);
        info.findViewById(R.id.action).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        InfoEditActivity activity = Robolectric.buildActivity(InfoEditActivity.class, edit).setup().get();
        activity.firstNameEt.setText("Ann");
        activity.lastNameEt.setText("Lee");
        activity.findViewById(R.id.birthday_tv).performClick();
        // The click need not create the dialog at once, so the test waits for it before turning
        // the year wheel.
        await(() -> activity.datePicker.getDialog() != null);
        activity.datePicker.yearWheel.setValue(2015);
        activity.datePicker.getDialog().findViewById(R.id.ok).performClick();
        // Only the year is set; month and day keep the picker's defaults. That is why only the
        // "2015-" prefix is asserted, and later checks compare against activity.birthday itself.
        assertTrue(activity.birthday.startsWith("2015-"));
        activity.findViewById(R.id.right_text_view).performClick();
        // The save finishes the activity, so waiting for isFinishing puts the checks below after
        // the save.
        await(activity::isFinishing);

        // MyInfoActivity shows the first and last name joined by one space.
        assertEquals("Ann Lee", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.birthday, ((TextView) info.findViewById(R.id.birthday_tv)).getText().toString());
        // Reading the profile back from the backend proves the save left the device and did not
        // only change the local cache.
        UserProfile saved = ApiClient.apiService.getVipInfo(UserProfile.currentUid, -1L).blockingFirst();
        assertEquals("Ann", saved.firstName);
        assertEquals(activity.birthday, saved.birthday);
    }

    @Test
    public void twoBlankNamesAreRefusedWithoutARequest() {
        InfoEditActivity activity = Robolectric.setupActivity(InfoEditActivity.class);
        // A first name of only spaces and an empty last name both count as blank.
        activity.firstNameEt.setText("  ");
        activity.lastNameEt.setText("");
        activity.findViewById(R.id.right_text_view).performClick();
        assertEquals(activity.getString(R.string.profile_name_tip), ShadowToast.getTextOfLatestToast());
        // No request may be pending after the refused click.
        assertTrue(activity.requests.isIdle(0));
        // The screen stays open, with only the toast shown.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutEndsTheSession() {
        InfoEditActivity activity = Robolectric.setupActivity(InfoEditActivity.class);
        activity.findViewById(R.id.logout).performClick();
        // Logout leaves currentUid and accessKey as empty strings, not null.
        assertEquals("", UserProfile.currentUid);
        assertEquals("", UserProfile.accessKey);
        // The cookie is removed from the "pref_app" preferences, not just emptied.
        assertNull(activity.getSharedPreferences("pref_app", 0).getString("cookie", null));
        // Logging out must also post an event with code 13.
        assertTrue(events.stream().anyMatch(e -> e.code == 13));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureFromTheAlbumIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        // Both storage permissions are granted on the shadow application before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InfoEditActivity activity = Robolectric.setupActivity(InfoEditActivity.class);
        // The pick listener is called directly with PickOptions.options[1] instead of tapping a
        // menu row. With that option, the next started activity must be ACTION_OPEN_DOCUMENT.
        new ImagePickListener(activity.avatarManager).onItemEvent(1, 1, PickOptions.options[1]);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // receiveResult hands the activity the picked content URI as if the document picker had
        // returned it. The next started activity must then be the crop request for that URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(picture, crop.getData());
        assertTrue(crop.hasExtra(MediaStore.EXTRA_OUTPUT));

        byte[] cropped = "a cropped avatar".getBytes("UTF-8");
        // No crop app runs under Robolectric, so the test writes the "cropped" bytes into cropFile
        // itself before reporting RESULT_OK. The upload must later send exactly these bytes.
        Files.write(activity.avatarManager.cropFile.toPath(), cropped);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // avatarChanged is what makes the save click below upload the new avatar.
        assertTrue(activity.avatarChanged);
        activity.findViewById(R.id.right_text_view).performClick();
        await(activity::isFinishing);

        // The avatar URL cached in ContactRepository must match the one on the backend. Fetching
        // that URL must return the bytes written above, so the upload is checked byte for byte.
        String avatar = ContactRepository.getProfile(UserProfile.currentUid).avatar;
        assertEquals(avatar, ApiClient.apiService.getVipInfo(UserProfile.currentUid, -1L).blockingFirst().avatar);
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(cropped, in.readAllBytes());
        }
    }
}
