package com.brivanix.kuaibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.core.AppContext;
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
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertSame(app, AppContext.context);
        // the test APK carries no signing block, so the default channel stands
        assertEquals("a00002", AppSettings.message);
        assertEquals(app.getPackageName() + ".transfer", TransferManager.authority);
    }
}
