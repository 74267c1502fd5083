/*
 * Checks that a successful pay response handed to WXPayEntryActivity is posted as a bus event that
 * reaches a live EventSubscriber but not one disposed before the post. Neither subscriber is kept
 * in a variable, yet the live one still receives the event, so construction alone subscribes it.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivanix.kuaibao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void paymentEventReachesLiveSubscriberOnlyNotADisposedOne() {
        final List<BusEvent> live = new ArrayList<>();
        final List<BusEvent> gone = new ArrayList<>();
        new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                live.add(event);
            }
        };
        // dispose() runs right after construction and before anything is posted, so this list must
        // stay empty.
        new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                gone.add(event);
            }
        }.dispose();

        PayResp resp = new PayResp();
        // errCode 0 takes the success path, and the prepayId is expected back as the event
        // payload.
        resp.errCode = 0;
        resp.prepayId = "order-1";
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        // Delivery goes through the main looper, so without idling it both lists would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event is expected; a duplicate post would make the size 2.
        assertEquals(1, live.size());
        assertEquals(3000, live.get(0).code);
        // VipCenterActivity reads the order number as payload
        assertEquals("order-1", live.get(0).payload);
        assertTrue(gone.isEmpty());
    }
}
