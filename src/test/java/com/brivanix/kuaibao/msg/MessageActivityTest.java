/*
 * Exercises MessageActivity for group 42 against a backend on localhost. The tests send text,
 * GIFs, pictures and files, store them through MessageDao, reopen the conversation and handle
 * received files. setUp clears the static state the chat keeps between tests, signs in, registers
 * the group as Family, grants storage permissions and reports a connected Wi-Fi network. open
 * records every controller so tearDown can destroy them before it stops the backend. A chat opened
 * by group_id 42 and one opened by uid g42 read the same messages, which are stored under g42.
 */
package com.brivanix.kuaibao.msg;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.localfile.ResourcesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.chat.ChatAdapter;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.model.TextItem;
import app.chat.storage.ChatDatabase;
import app.chat.storage.MessageDao;
import app.download.manager.UploadManager;
import app.download.model.TransferManager;
import app.media.cache.ContactRepository;
import app.thumb.upload.ThumbnailLoader;
import app.media.cache.UserCache;
import app.model.FileMessage;
import app.model.GroupInfo;
import app.net.ApiClient;
import app.util.AppHelper;
import backend.SignedInUser;
import backend.StandInBackend;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    StandInBackend backend;
    /**
     * The localhost root of this test's backend: uploads are posted here, and the URLs that
     * messages store begin with it.
     */
    String base;

    @Before
    public void setUp() throws Exception {
        // Nulling the database singleton makes it be rebuilt for this test's application. Clearing
        // createdTables with it keeps table creation from being skipped on the new database.
        ChatDatabase.instance = null;
        MessageDao.createdTables.clear();
        synchronized (TransferManager.class) { // fresh engines on this test's application
            UploadManager.instance = null;
            TransferManager.instance = null;
        }
        // The flag is static, and the first test waits for it to become true, so it must start
        // false.
        MessageActivity.sGifsAvailable = false;
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots kept from an earlier test's folders
        ContactRepository.clear();
        backend = SignedInUser.start("+86-13900000031");
        base = "http://localhost:" + backend.port() + "/";
        // Group 42 named Family supplies the chat title and the session name checked after
        // reopening.
        ContactRepository.groups.add(new GroupInfo("Family", "42"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports an active, connected Wi-Fi network, so code in the chat that checks connectivity
        // finds one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        opened.forEach(ActivityController::destroy); // else their bus listeners keep the next test's messages
        backend.stop();
    }

    /**
     * Every chat opened in a test, in order of opening; open returns the last entry.
     */
    final List<ActivityController<MessageActivity>> opened = new ArrayList<>();

    /**
     * Builds and sets up a MessageActivity with one string extra, then drains the main looper so
     * work queued during creation runs before the caller asserts.
     */
    MessageActivity open(String extra, String value) {
        opened.add(Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra(extra, value)).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get(opened.size() - 1).get();
    }

    /**
     * Drains the looper so pending adapter changes are laid out, then returns the item view at
     * that adapter position. Position 0 is the time line, so a chat's first message is at position
     * 1.
     */
    View row(MessageActivity chat, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return chat.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aTextAndAGifAreSentStoredAndShownAfterReopeningAnEmptyTextIsNot() throws Exception {
        byte[] gif = "GIF89a one frame".getBytes("UTF-8");
        // Uploads the GIF bytes under key wave with a token from getUploadToken, posted as a
        // multipart form to the backend root, so the GIF panel has one item to list.
        String token = ApiClient.apiService.getUploadToken(gif.length, "wave").blockingFirst().token;
        new OkHttpClient().newCall(new Request.Builder().url(base).post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("key", "wave")
                .addFormDataPart("file", "wave.gif", RequestBody.create(MediaType.parse("image/gif"), gif)).build()).build()).execute().close();
        MessageActivity chat = open("group_id", "42");
        assertEquals("Family", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        await(() -> MessageActivity.sGifsAvailable);

        // Typing and then clearing must hide send and show add. A click on the hidden send button
        // must then add nothing, so empty text is never sent.
        chat.inputText.setText("x");
        chat.inputText.setText("");
        assertEquals(View.GONE, chat.sendButton.getVisibility());
        assertEquals(View.VISIBLE, chat.addButton.getVisibility());
        chat.sendButton.performClick();
        assertEquals(0, chat.adapter.getItemCount());

        chat.inputText.setText("Home by six");
        assertEquals(View.VISIBLE, chat.sendButton.getVisibility());
        chat.sendButton.performClick();
        chat.addButton.performClick();
        // The row call is made only to drain the looper, so the GIF list has view holders before
        // its first item is clicked.
        row(chat, 1);
        chat.gifList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The GIF is sent asynchronously; one session whose last message is a GIF shows that both
        // sends reached the session list.
        await(() -> ContactRepository.sessions.size() == 1 && ContactRepository.sessions.get(0).message.item.type == ContentType.GIF);
        assertEquals("", chat.inputText.getText().toString());
        chat.finish();

        // Sessions are reloaded from storage, so the Family name checked next must have been
        // saved.
        UserCache.loadSessions();
        assertEquals("Family", ContactRepository.sessions.get(0).name);
        MessageActivity again = open("uid", "g42");
        assertEquals(3, again.adapter.getItemCount()); // the time line, the text, the GIF
        assertEquals("Home by six", ((TextView) row(again, 1).findViewById(R.id.message)).getText().toString());
        // A GIF message stores its file URL as text: base plus files/wave.
        assertEquals(base + "files/wave", ((TextItem) ((Message2) again.adapter.getItem(2)).item).text);
        assertTrue(again.recyclerView.findContainingViewHolder(row(again, 2)) instanceof ChatAdapter.SendGifHolder);
    }

    @Test
    public void aSecondAccountOnTheDeviceHasItsConversationsStored() throws Exception {
        open("group_id", "42"); // the first account's conversation
        AppHelper.logout();
        SignedInUser.signIn(backend, "+86-13900000032");
        MessageActivity chat = open("group_id", "42");
        chat.inputText.setText("Hello");
        chat.sendButton.performClick();
        // getItemsAfter with 0 must return exactly one stored message for g42, even though the
        // first account had already opened this conversation.
        await(() -> MessageDao.getItemsAfter("g42", 0).size() == 1);
    }

    @Test
    public void aPictureMessageIsUploadedToTheStandInWithItsProgress() throws Exception {
        File picture = new File(app.getCacheDir(), "beach.png");
        // Only the size matters here, since the stored URL must serve back all 200000 bytes.
        byte[] bytes = new byte[200000];
        bytes[0] = (byte) 0x89;
        Files.write(picture.toPath(), bytes);
        MessageActivity chat = open("group_id", "42");
        chat.addButton.performClick();
        chat.findViewById(R.id.picture).performClick();
        // The picture button opens ResourcesActivity. Its preview_result list of one path becomes
        // an IMAGE message at position 1.
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(ResourcesActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("preview_result", new ArrayList<>(Arrays.asList(picture.getPath()))));
        Message2 sent = (Message2) chat.adapter.getItem(1);
        assertEquals(ContentType.IMAGE, sent.item.type);
        row(chat, 1);

        // z_msg_upd turning true in the stored copy marks the upload as done; the progress check
        // shows the bound row's message followed the upload.
        await(() -> MessageDao.getItem("g42", sent.uid).getBoolean("z_msg_upd", false));
        assertTrue(sent.progress > 0); // the row followed the upload
        String url = MessageDao.getItem("g42", sent.uid).getString("z_msg_url", null);
        assertEquals(bytes.length, new URL(url).openStream().readAllBytes().length);

        row(chat, 1).findViewById(R.id.iv_sendPicture).performClick(); // full screen
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the local path that was picked, in extra_selected_photos.
        assertEquals(Arrays.asList(picture.getPath()), preview.getStringArrayListExtra("extra_selected_photos"));
    }

    @Test
    public void aFileGoneBeforeItsUploadStaysFailedWithARetryThatSendsItAgain() throws Exception {
        File notes = new File(app.getCacheDir(), "draft.txt");
        Files.write(notes.toPath(), "draft".getBytes("UTF-8"));
        MessageActivity chat = open("group_id", "42");
        chat.sendFile(notes.getPath());
        // Deleting the file straight after sendFile makes the upload end with status FAIL.
        notes.delete();
        Message2 sent = (Message2) chat.adapter.getItem(1);
        row(chat, 1);
        await(() -> MessageDao.getItem("g42", sent.uid).status == MessageStatus.FAIL);

        // Reopening binds a new row; the stored status must stay FAIL and the retry view must be
        // visible.
        View retry = row(open("uid", "g42"), 1).findViewById(R.id.msg_status);
        assertEquals(MessageStatus.FAIL, MessageDao.getItem("g42", sent.uid).status); // not overwritten by the row's copy
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The file is written again so the retry's upload can complete and set z_msg_upd.
        Files.write(notes.toPath(), "draft".getBytes("UTF-8"));
        retry.performClick();
        await(() -> MessageDao.getItem("g42", sent.uid).getBoolean("z_msg_upd", false));
    }

    @Test
    public void aFileSentAgainThatTheServerHoldsKeepsItsLink() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "sent twice".getBytes("UTF-8"));
        MessageActivity chat = open("group_id", "42");
        // The same file is sent twice, at positions 1 and 2. Each pass waits for the upload id,
        // binds the row, then waits until its transfer has ended. Both messages must hold the same
        // URL, in the adapter and in MessageDao, and that URL must serve the file's text.
        for (int position = 1; position <= 2; position++) {
            chat.sendFile(notes.getPath());
            Message2 sent = (Message2) chat.adapter.getItem(position);
            await(() -> !sent.getString("z_msg_up_id", "").isEmpty()); // the row binds its transfer once it has the id
            row(chat, position);
            await(() -> transferEnded(chat, sent.uid));
        }
        String url = ((Message2) chat.adapter.getItem(1)).getString("z_msg_url", null);
        assertEquals("sent twice", new String(new URL(url).openStream().readAllBytes(), "UTF-8"));
        assertEquals(url, ((Message2) chat.adapter.getItem(2)).getString("z_msg_url", null));
        assertEquals(url, MessageDao.getItem("g42", ((Message2) chat.adapter.getItem(2)).uid).getString("z_msg_url", null));
    }

    @Test
    public void anAudioFileIsUploadedAsAudio() throws Exception {
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), "la la la".getBytes("UTF-8"));
        MessageActivity chat = open("group_id", "42");
        chat.sendFile(song.getPath());
        Message2 sent = (Message2) chat.adapter.getItem(1);
        row(chat, 1);
        await(() -> MessageDao.getItem("g42", sent.uid).getBoolean("z_msg_upd", false));
        // The upload's row in cloudUploadUri must record the category audio for an .mp3 file.
        try (Cursor upload = app.getContentResolver().query(TransferManager.cloudUploadUri, new String[]{"category"}, null, null, null)) {
            assertTrue(upload.moveToFirst());
            assertEquals("audio", upload.getString(0));
        }
    }

    /** The row's transfer of the message has ended: the row's copy of it is stored by then. */
    static boolean transferEnded(MessageActivity chat, String uid) {
        ThumbnailLoader loader = chat.adapter.loader;
        // A linear scan by index: returns true as soon as one request in the adapter's
        // ThumbnailLoader is attached to this uid and has status 0, and false if none is.
        for (int i = 0; i < loader.requests.size(); i++) {
            if (uid.equals(loader.requests.valueAt(i).attachInfo.uid) && loader.requests.valueAt(i).status == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aReceivedAppIsInstalledOnceInstallsFromThisAppAreAllowed() throws Exception {
        File apk = new File(app.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        // A received APP message with a local path and status SUCCESS is saved before the chat
        // opens, so it shows at position 1.
        FileMessage file = new FileMessage(ContentType.APP);
        file.name = "game.apk";
        file.recvPath = apk.getPath();
        Message2 received = file.buildMessage();
        received.user = "someone-else";
        received.status = MessageStatus.SUCCESS;
        MessageDao.saveItem("g42", received);
        MessageActivity chat = open("group_id", "42");
        View icon = row(chat, 1).findViewById(R.id.chatting_content_iv);

        // Until installs are allowed, a tap shows a prompt whose OK opens
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        icon.performClick(); // not allowed yet: the prompt's OK opens the grant screen
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(chat).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the tap starts an intent with the APK MIME type, which is
        // read from the application's shadow.
        icon.performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aTapOnAReceivedFileNotYetDownloadedSaysTheFileIsMissing() throws Exception {
        // The received FILE message has no local path, so a tap must show the comm_file_not_exits
        // toast.
        Message2 received = new FileMessage(ContentType.FILE).buildMessage();
        received.user = "someone-else";
        MessageDao.saveItem("g42", received);
        row(open("group_id", "42"), 1).findViewById(R.id.chatting_content_iv).performClick();
        assertEquals(app.getString(R.string.comm_file_not_exits), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReceivedVideoWhoseLinkExpiresAtADecimalTimeIsListedWithItsDeadline() throws Exception {
        FileMessage file = new FileMessage(ContentType.VIDEO);
        file.name = "clip.mp4";
        // The e query parameter has a fractional part; the row must still parse it and show its
        // deadline view.
        file.url = base + "files/clip?e=4102444800.5";
        Message2 received = file.buildMessage();
        received.user = "someone-else";
        MessageDao.saveItem("g42", received);
        assertEquals(View.VISIBLE, row(open("group_id", "42"), 1).findViewById(R.id.deadline).getVisibility());
    }

    @Test
    public void aLoadsProgressGoesToItsMessageNotToTheOneItsRecycledRowShows() throws Exception {
        Message2[] received = new Message2[2];
        for (int i = 0; i < 2; i++) {
            // Two received files, file0 and file1, are stored, so the row at position 2 shows the
            // second one.
            received[i] = new FileMessage(ContentType.FILE).buildMessage();
            received[i].uid = "file" + i;
            received[i].user = "someone-else";
            MessageDao.saveItem("g42", received[i]);
        }
        MessageActivity chat = open("group_id", "42");
        View row = row(chat, 2);
        // The load is attached to the first file while its row shows the second. Progress 40 must
        // go only to the first file's stored copy, leaving the item at position 2 at 0.
        ThumbnailLoader.LoadRequest load = chat.adapter.loader.new LoadRequest(row);
        load.attachInfo = received[0]; // the row showed the first file when its load began
        load.progress = 40;
        chat.adapter.onLoadProgress(load, row);
        assertEquals(0, ((Message2) chat.adapter.getItem(2)).progress);
        assertEquals(40, MessageDao.getItem("g42", received[0].uid).progress);
    }

    @Test
    public void aReceivedFileIsDownloadedFromThisMachine() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "chat file body".getBytes("UTF-8"));
        // publishApk makes the backend serve the file under apk/notes.txt, which the message's URL
        // points to.
        backend.publishApk(notes, 1, "1", "");
        FileMessage file = new FileMessage(ContentType.FILE);
        file.name = "notes.txt";
        file.url = base + "apk/notes.txt";
        file.size = notes.length();
        Message2 received = file.buildMessage();
        received.user = "someone-else";
        received.status = MessageStatus.SUCCESS;
        MessageDao.saveItem("g42", received);
        MessageActivity chat = open("group_id", "42");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // downloads to the card wait while it is not
        row(chat, 1).findViewById(R.id.action).performClick();

        // z_msg_r_path is set in the stored copy once the download is saved; its file must hold
        // the published text.
        await(() -> MessageDao.getItem("g42", received.uid).getString("z_msg_r_path", null) != null);
        String path = MessageDao.getItem("g42", received.uid).getString("z_msg_r_path", null);
        assertEquals("chat file body", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }
}
