/*
 * Verifies that PermNoteActivity lists the signed-in user's own notes. setUp starts a backend
 * signed in as a test account, and tearDown stops it. The test publishes two posts and blocks on
 * each, so both are stored before the activity opens. The first row's title must equal the
 * notice_text string formatted with that post's text.
 */
package com.brivanix.kuaibao.moment;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Post;
import app.net.ApiClient;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class PermNoteActivityTest {
    StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = SignedInUser.start("+86-13900000016");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theUsersOwnNotesAreListed() throws Exception {
        // blockingFirst waits for each publish to complete, so the list request cannot run before
        // both posts exist.
        for (String text : new String[]{"Picked up from school", "Home by six"}) {
            Post post = new Post();
            post.data.text = text;
            ApiClient.apiService.publishMoment(post).blockingFirst();
        }
        PermNoteActivity activity = Robolectric.setupActivity(PermNoteActivity.class);
        // The list loads asynchronously, so the test polls the item count instead of reading it
        // straight after setup.
        await(() -> activity.adapter.getItemCount() == 2);
        Post first = (Post) activity.adapter.getItem(0);
        RecyclerView list = activity.findViewById(R.id.list);
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        // The expected text is taken from the adapter's first item, so the check holds whichever
        // of the two posts the list puts first.
        assertEquals(activity.getString(R.string.notice_text, first.data.text), row.getText().toString());
    }
}
