package app.chat;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.model.Message2;
import app.chat.model.Session;
import app.chat.storage.ChatDatabase;
import app.chat.storage.MessageDao;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.model.GroupInfo;
import app.model.Post;
import app.moment.MomentFragment;
import app.security.AppSettings;
import backend.SignedInUser;
import backend.StandInBackend;

/**
 * The messages tab hosted in a plain activity, as MainActivity hosts it on its page 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    StandInBackend backend;
    FragmentActivity host;
    ChatFragment chat;

    @Before
    public void setUp() throws Exception {
        ChatDatabase.instance = null;
        MessageDao.createdTables.clear();
        ContactRepository.clear();
        backend = SignedInUser.start("+86-13900000032");
        for (String id : new String[]{"41", "42"}) {
            Session session = new Session(Session.buildKey(id));
            session.name = "Group " + id;
            // The update time is the id, so 42 is newer and listed above 41.
            session.updated = Long.parseLong(id);
            UserCache.saveSession(session);
        }
        UserCache.loadSessions();
    }

    void show() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        chat = new ChatFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        // Running queued main-thread work lets the fragment finish binding its pages and lists
        // before the test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The flag is static and set by the reporting test, so it is reset after every test.
        AppSettings.huaweiChannel = false;
        backend.stop();
    }

    <T extends Fragment> T page(Class<T> type) {
        // Searches only the fragments the chat fragment hosts, and fails the test if none has the
        // type.
        for (Fragment fragment : chat.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type);
    }

    String name(RecyclerView list, int position) {
        // Pending updates run first, so the row at position is bound to current data.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
    }

    /** Taps the view (0: the row itself) of row position in the latest dialog's list. */
    static void tapInDialog(int position, int view) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Measuring and laying out the list at 480 by up to 800 pixels makes its rows children
        // that getChildAt can reach by position from the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(position);
        (view == 0 ? row : row.findViewById(view)).performClick();
    }

    @Test
    public void theConversationsAreListedLatestFirstAndOneIsDeletedByALongPress() {
        show();
        SessionListFragment sessions = page(SessionListFragment.class);
        assertEquals(2, sessions.adapter.getItemCount());
        assertEquals("Group 42", name(sessions.recyclerView, 0));

        // Row 0 is Group 42, and the first entry of the dialog it opens removes the conversation.
        sessions.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        tapInDialog(0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sessions.adapter.getItemCount());
        assertEquals("Group 41", name(sessions.recyclerView, 0));
        // Reloading from the database shows the removal was stored, not just dropped from the
        // adapter.
        UserCache.loadSessions(); // the database no longer holds it
        assertEquals(1, ContactRepository.sessions.size());
    }

    @Test
    public void aConversationIsReportedOnceWithAReason() {
        AppSettings.huaweiChannel = true;
        show();
        SessionListFragment sessions = page(SessionListFragment.class);
        // Row 1 is the older Group 41, whose report button is visible with the channel flag set.
        View inform = sessions.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.inform);
        assertEquals(View.VISIBLE, inform.getVisibility());
        inform.performClick();
        tapInDialog(0, R.id.ok); // no reason chosen yet: nothing happens
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Picks the third reason by its content view, after which OK closes the dialog.
        tapInDialog(2, R.id.content);
        tapInDialog(0, R.id.ok);

        assertFalse(dialog.isShowing());
        // The reported key g41 is kept under informs in the pref_app preferences, so the next tap
        // shows the informed toast instead of the dialog.
        assertTrue(host.getSharedPreferences("pref_app", Context.MODE_PRIVATE).getStringSet("informs", null).contains("g41"));
        inform.performClick();
        assertEquals(host.getString(R.string.informed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMessageSentInAConversationKeepsTheListCurrent() {
        // Group 43 is known but has no saved conversation yet.
        ContactRepository.groups.add(new GroupInfo("Group 43", "43"));
        show();
        SessionListFragment sessions = page(SessionListFragment.class);
        for (String uid : new String[]{"g43", "g41"}) {
            // Each conversation is opened by its key, g plus the group id, in its own activity.
            MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class,
                    new Intent(host, MessageActivity.class).putExtra("uid", uid)).setup().get();
            conversation.inputText.setText("On my way");
            conversation.sendButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            conversation.finish();
        }
        // the new conversation came in at the end (800), the older one moved to the top (801)
        assertEquals(3, sessions.adapter.getItemCount());
        assertEquals("Group 41", name(sessions.recyclerView, 0));
        assertEquals("Group 43", name(sessions.recyclerView, 2));
        // The top row previews the text just sent.
        assertEquals("On my way", ((TextView) sessions.recyclerView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aMomentIsPublishedAndListed() throws Exception {
        show();
        ((ViewPager) chat.getView().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        MomentFragment moments = page(MomentFragment.class);
        // The list is loaded from the backend asynchronously, and await polls until the page has
        // been found empty.
        await(() -> moments.emptyView.getVisibility() == View.VISIBLE);
        moments.getView().findViewById(R.id.add).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.editor)).setText("Picked up from school");
        editor.findViewById(R.id.ok).performClick();

        assertEquals(1, moments.adapter.getItemCount()); // shown at once
        // The post gets an id once the backend accepts it, so a second page loading afresh can
        // find it there.
        await(() -> ((Post) moments.adapter.getItem(0)).id != null);

        MomentFragment again = new MomentFragment();
        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        other.getSupportFragmentManager().beginTransaction().add(android.R.id.content, again).commitNow();
        // A new moments page in another activity loads the post from the backend.
        await(() -> again.adapter.getItemCount() == 1);
        assertEquals("Picked up from school", ((Post) again.adapter.getItem(0)).data.text);
    }
}
