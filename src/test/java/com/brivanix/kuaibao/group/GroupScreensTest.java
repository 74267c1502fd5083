/*
 * Runs the group and care screens end to end against one backend, which is started once for the
 * class and shared by every test. signIn resets ContactRepository and logs a phone number in
 * through the real ApiClient with the verify code the backend recorded, so a test can switch users
 * partway through a flow. start launches a screen, and startNext follows the intent an earlier
 * screen asked for with a result, checking its target class first. listen subscribes to the
 * EventBus before the action whose broadcast is wanted, and heard picks that payload out of what
 * was collected.
 */
package com.brivanix.kuaibao.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.invite.CareCodeActivity;
import com.brivanix.kuaibao.invite.InviteCodeActivity;
import com.brivanix.kuaibao.invite.UserQRCodeActivity;
import com.brivanix.kuaibao.qrcode.QrCodeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.AuthRequest;
import app.model.CareRelation;
import app.model.GroupInfo;
import app.model.MessageRoute;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;
import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    static StandInBackend backend;
    /**
     * Filled by the subscription that listen makes and emptied by each call to listen, so an
     * earlier event cannot satisfy heard.
     */
    final List<BusEvent> events = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SignedInUser.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void signIn(String phone) {
        // Clearing the cache before the login keeps the previous user's groups and members out of
        // the next user's screens.
        ContactRepository.clear();
        // The code must be requested before login; blockingFirst waits for the reply, so
        // backend.verifyCode has a code for that phone.
        ApiClient.apiService.sendVerifyCode(new MessageRoute(phone, 1)).blockingFirst();
        AppHelper.saveLoginUser(ApiClient.apiService.login(
                new AuthRequest(phone, "device-" + phone, backend.verifyCode(phone))).blockingFirst());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass rewrites the component, so an intent captured from another screen runs as the
        // given class; setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Starts the screen that from asked for last, as the system would. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Consumes the next started-for-result intent, so successive calls walk through the
        // requests in the order they were made.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return start(type, next.intent);
    }

    Disposable listen() {
        events.clear();
        // The caller must dispose the returned Disposable, or the list keeps filling with events
        // from later tests.
        return EventBus.subject.subscribe(events::add);
    }

    /** The payload of the first event heard with that code. */
    Object heard(int code) {
        for (BusEvent event : events) {
            if (event.code == code) {
                return event.payload;
            }
        }
        // An AssertionError names the code that never arrived, instead of failing later on a null
        // cast.
        throw new AssertionError("no event " + code);
    }

    @Test
    public void aGroupCreatedByOneUserIsJoinedByAnotherWithItsInviteKey() throws Exception {
        signIn("+86-13900000161");
        Disposable sub = listen();
        GroupCreateActivity create = start(GroupCreateActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.editor)).setText("Smiths");
        create.findViewById(R.id.ok).performClick();
        // Creation waits on the backend; the activity finishing marks that the reply was handled
        // and the event collected.
        SignedInUser.await(create::isFinishing);
        // The event with code 402 carries the new group, and its creator is the first member, with
        // role 1.
        GroupInfo group = (GroupInfo) heard(402);
        assertEquals("Smiths", group.name);
        assertEquals(1, group.members.get(0).role);

        InviteCodeActivity invite = start(InviteCodeActivity.class,
                new Intent().putExtra("group_id", group.id).putExtra("name", group.name));
        // The invite key arrives from the backend after setup, so the field stays null until then.
        SignedInUser.await(() -> invite.code != null);
        assertEquals(invite.code, ((TextView) invite.findViewById(R.id.code)).getText().toString());

        // Switches to a second user, while the key read from the first user's screen stays held in
        // invite.code.
        signIn("+86-13900000162");
        GroupJoinActivity join = start(GroupJoinActivity.class, new Intent());
        ((EditText) join.findViewById(R.id.editor)).setText(invite.code);
        join.findViewById(R.id.ok).performClick();
        SignedInUser.await(join::isFinishing);
        // Joining stores the group id under group_id in the pref_app preferences, and the event
        // with code 2010 carries a group equal to the one created.
        assertEquals(group.id, AppUtils.getStringPref(join, "pref_app", "group_id", null));
        assertEquals(group, heard(2010));
        sub.dispose();
    }

    @Test
    public void onboardingWithAWrongKeyOffersTheRolesAndAParentsCareCodeLetsAChildIn() throws Exception {
        signIn("+86-13900000163");
        GroupTipsActivity tips = start(GroupTipsActivity.class, new Intent());
        ((EditText) tips.findViewById(R.id.editor)).setText("nokey");
        tips.findViewById(R.id.create_group).performClick();
        // A wrong key gives a toast and the dialog tagged role, which appears only after the
        // backend answers, hence the wait.
        SignedInUser.await(() -> tips.getSupportFragmentManager().findFragmentByTag("role") != null);
        assertEquals(tips.getString(R.string.tips_invite_code_incorrect), ShadowToast.getTextOfLatestToast());

        // the parent creates the family group and is shown its care code
        DialogFragment roles = (DialogFragment) tips.getSupportFragmentManager().findFragmentByTag("role");
        roles.getDialog().findViewById(R.id.role_parent).performClick();
        Disposable sub = listen();
        // Choosing parent makes the tips screen ask for GroupLoadActivity with a result.
        GroupLoadActivity load = startNext(tips, GroupLoadActivity.class);
        // peek leaves the request in place, so startNext can still consume it afterwards.
        SignedInUser.await(() -> shadowOf(load).peekNextStartedActivityForResult() != null);
        assertNotNull(heard(402));
        CareCodeActivity care = startNext(load, CareCodeActivity.class);
        TextView codeView = care.findViewById(R.id.code);
        // The care code is filled in asynchronously; six characters means it has arrived.
        SignedInUser.await(() -> codeView.getText().length() == 6);
        String code = codeView.getText().toString();

        // sharing goes to WeChat, which this device lacks
        care.findViewById(R.id.share_code).performClick();
        // Idling lets the work posted by the click add the sharing dialog before the dialog is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The sharing dialog sits in the child fragment manager of the care screen's first
        // fragment, not in the activity's own manager.
        DialogFragment share = (DialogFragment) care.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("sharing");
        share.getDialog().findViewById(R.id.share).performClick();
        assertEquals(care.getString(R.string.share_no_wx), ShadowToast.getTextOfLatestToast());
        care.finish();
        // Results are not passed between activities here, so the care screen's OK is handed to
        // GroupLoadActivity by hand, which then finishes.
        load.onActivityResult(100, Activity.RESULT_OK, null);
        assertTrue(load.isFinishing());

        signIn("+86-13900000164");
        GroupTipsActivity child = start(GroupTipsActivity.class, new Intent());
        ((EditText) child.findViewById(R.id.editor)).setText(code);
        child.findViewById(R.id.create_group).performClick();
        // A valid care code typed on the tips screen joins the child to the parent's group and
        // finishes the screen without showing the roles.
        SignedInUser.await(child::isFinishing);
        GroupInfo group = (GroupInfo) heard(2010);
        assertEquals(group.id, AppUtils.getStringPref(child, "pref_app", "group_id", null));
        // The child is added after the parent, as the second member.
        assertEquals(UserProfile.currentUid, group.members.get(1).uid);
        sub.dispose();
    }

    @Test
    public void aCareQrShownByOneUserIsScannedByAnotherWhoThenCaresForThem() throws Exception {
        signIn("+86-13900000165");
        // Kept before the second sign-in, because currentUid then changes to the other user.
        String childId = UserProfile.currentUid;
        UserQRCodeActivity own = start(UserQRCodeActivity.class, new Intent());
        // The QR bitmap drawn for the first user is the image the second user's camera is made to
        // see.
        Bitmap qr = ((BitmapDrawable) ((ImageView) own.findViewById(R.id.qr_image)).getDrawable()).getBitmap();

        signIn("+86-13900000166");
        // Granted before QRScanJoinActivity starts, since the test expects it to ask for
        // QrCodeActivity right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanJoinActivity scan = start(QRScanJoinActivity.class, new Intent().putExtra("title", R.string.add_member));
        QrCodeActivity scanner = startNext(scan, QrCodeActivity.class);
        // Calling surfaceCreated with the holder of the container's first child opens the camera,
        // so scanner.camera is set before it is used below.
        scanner.surfaceCreated(((SurfaceView) ((ViewGroup) scanner.findViewById(R.id.container)).getChildAt(0)).getHolder());
        Camera.Parameters parameters = scanner.camera.getParameters();
        // The preview size must match the bitmap, so the frame is read at the same width and
        // height it was written with.
        parameters.setPreviewSize(qr.getWidth(), qr.getHeight());
        scanner.camera.setParameters(parameters);
        // A YUV 4:2:0 frame holds width×height luminance bytes followed by half as many chroma
        // bytes; for a 200×200 bitmap that is 40000 + 20000 = 60000 bytes.
        byte[] frame = new byte[qr.getWidth() * qr.getHeight() * 3 / 2];
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Only the luminance plane is written, one byte per pixel; the cast keeps the ARGB
                // int's low eight bits (blue), which are 0x00 for a black pixel and 0xFF for a
                // white one.
                frame[y * qr.getWidth() + x] = (byte) qr.getPixel(x, y);
            }
        }
        // Passing the frame through the preview callback makes the scanner decode it and set its
        // result intent.
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        Intent read = shadowOf(scanner).getResultIntent();
        // The decoded text names the first user and carries an empty group id.
        assertEquals("kuaibao://care?userId=" + childId + "&groupId=", read.getStringExtra("data"));

        Disposable sub = listen();
        // The scan result is handed to QRScanJoinActivity by hand, under request code 100.
        scan.onActivityResult(100, Activity.RESULT_OK, read);
        SignedInUser.await(scan::isFinishing);
        // broadcast once the child's profile has answered
        SignedInUser.await(() -> events.stream().anyMatch(e -> e.code == 2010));
        // The event with code 2020 carries the new care relation, and its care_id is also stored
        // in pref_app.
        CareRelation relation = (CareRelation) heard(2020);
        assertEquals(childId, relation.user_id);
        assertEquals(relation.care_id, AppUtils.getStringPref(scan, "pref_app", "care_id", null));
        assertEquals(childId, ((app.model.GroupMember) heard(2010)).uid);
        sub.dispose();

        // the same code again: already cared for, named by the profile their info screen loads
        AppHelper.updateProfile(ApiClient.apiService.getVipInfo(childId, -1L).blockingFirst());
        QRScanJoinActivity again = start(QRScanJoinActivity.class, new Intent());
        // Delivering the same result again creates no relation; the screen finishes with the
        // tips_cared_exists toast formatted with the first user's phone.
        again.onActivityResult(100, Activity.RESULT_OK, read);
        SignedInUser.await(again::isFinishing);
        assertEquals(again.getString(R.string.tips_cared_exists, "+86-13900000165"), ShadowToast.getTextOfLatestToast());
    }
}
