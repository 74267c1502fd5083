/*
 * Checks that Message2.parse returns null, not a message object, for a message JSON that has an
 * item but no status field.
 */
package app.chat.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Message2Test {
    @Test
    public void aMessageWithoutAStatusParsesAsNull() {
        assertNull(Message2.parse("{\"uid\":\"m1\",\"user\":\"u1\",\"time\":1,\"item\":{\"type\":\"TEXT\",\"text\":\"hi\"}}"));
    }
}
