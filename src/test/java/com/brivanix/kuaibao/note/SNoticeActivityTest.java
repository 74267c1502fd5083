/*
 * Checks that update notices published on the backend reach the notice box through NoticeSync. A
 * sync raises the unread count kept in app preferences. Opening SNoticeActivity lists the notices
 * and clears that count, and a later poll appends new notices to the box while it is open. Each
 * test starts with an empty sync queue and no database instance.
 */
package com.brivanix.kuaibao.note;

import static backend.SignedInUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.model.ChatMessage;
import app.notice.NoticeSync;
import app.notice.SyncTimeConsumer;
import app.notice.db.NoticeDatabase;
import app.util2.AppUtils;
import backend.SignedInUser;
import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class SNoticeActivityTest {
    StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        NoticeSync.queue.clear();
        // Dropping the singleton makes the notice database open afresh, so notices from an earlier
        // test cannot show up in the box.
        NoticeDatabase.instance = null;
        backend = SignedInUser.start("+86-13900000015");
    }

    @After
    public void tearDown() {
        NoticeSync.queue.clear();
        backend.stop();
    }

    /**
     * Unread count as stored under "snotice_num" in the "pref_app" preferences; it reads 0 when
     * the key was never written.
     */
    static int unread() {
        return AppUtils.getIntPref(RuntimeEnvironment.getApplication(), "pref_app", "snotice_num", 0);
    }

    @Test
    public void noticesPublishedOnTheStandInComeIntoTheBoxInTheirOrder() throws Exception {
        File apk = File.createTempFile("kuaibao", ".apk");
        apk.deleteOnExit();
        backend.publishApk(apk, 21, "2.1", "Faster maps");
        NoticeSync.syncIfDue();
        await(() -> unread() == 1);
        // the next poll waits for the server's delta
        assertFalse(NoticeSync.queue.isIdle(0));

        SNoticeActivity box = Robolectric.setupActivity(SNoticeActivity.class);
        await(() -> box.noticeAdapter.getItemCount() == 1);
        assertEquals("Version 2.1", ((ChatMessage) box.noticeAdapter.getItem(0)).title);
        assertEquals(View.GONE, box.emptyView.getVisibility());
        // Opening the box is what resets the count, from 1 to 0.
        assertEquals(0, unread());

        // the next poll, as its timer runs it, brings a later notice to the open box
        backend.publishApk(apk, 22, "2.2", "Calendar colours");
        Context app = RuntimeEnvironment.getApplication();
        // Runs the poll directly with the stored sync time instead of waiting for its timer. A
        // time that was never stored reads as 0.
        new SyncTimeConsumer(AppUtils.getLongPref(app, "pref_app", "nsync_time", 0L)).accept(0L);
        await(() -> box.noticeAdapter.getItemCount() == 2);
        // The newer notice lands at index 1, after version 2.1, and counts as unread even though
        // the box is open.
        assertEquals("Version 2.2", ((ChatMessage) box.noticeAdapter.getItem(1)).title);
        assertEquals(1, unread());
    }
}
