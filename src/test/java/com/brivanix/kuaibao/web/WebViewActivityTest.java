/*
 * Starts WebViewActivity with a URL, a title and the credit flag, and checks four things. The web
 * client keeps https links in the page but hands other schemes to an outside activity. Back first
 * steps through the page history and then closes the screen. Destroying a credit page posts event
 * 320 with the user's id. ShadowWebView supplies the client and the history, and no page is really
 * fetched, so page events are driven by hand.
 */
package com.brivanix.kuaibao.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.base.ExtraKeys;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void backWalksThePageHistoryThenClosesAndACreditPagePostsItsVisit() {
        // currentUid is set before the activity is built; it comes back as the payload of the
        // visit event.
        UserProfile.currentUid = "u1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(ExtraKeys.EXTRA_URL, "https://www.app.example/share/invite").putExtra("title", "Invite")
                .putExtra("credit", true);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = activity.webFragment.webView;
        assertEquals("Invite", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("https://www.app.example/share/invite", web.getUrl());

        // web links stay in the page, others go to the app that takes them
        ShadowWebView page = shadowOf(web);
        // false means the WebView loads this https link itself.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.app.example/share/rules"));
        // true means the app handles the link, here by starting an activity whose data is the tel:
        // URI.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        // the page loads, then a link on it is followed
        page.pushEntryToHistory("https://www.app.example/share/invite");
        page.getWebViewClient().onPageFinished(web, "https://www.app.example/share/invite");
        page.pushEntryToHistory("https://www.app.example/share/rules");
        // With a second entry in the history, a back press returns to the invite page and keeps
        // the activity open.
        activity.onBackPressed();
        assertEquals("https://www.app.example/share/invite", web.getUrl());
        assertFalse(activity.isFinishing());
        // With the history at its first entry, the back button finishes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());

        final List<BusEvent> events = new ArrayList<>();
        // The subscriber is made only now, after the screen has finished and before destroy, so it
        // records what destroy posts and nothing earlier.
        EventSubscriber subscriber = new EventSubscriber(false) {
            @Override
            public void onEvent(BusEvent event) {
                events.add(event);
            }
        };
        controller.destroy();
        // Disposing before the asserts keeps later posts out of the list.
        subscriber.dispose();
        assertEquals(320, events.get(0).code);
        assertEquals("u1", events.get(0).payload);
    }
}
