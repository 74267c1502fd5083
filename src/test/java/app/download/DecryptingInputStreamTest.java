/*
 * Encrypts a text with the key EncryptionKeys should derive, then reads it back through
 * DecryptingInputStream using a single-byte read and chunked reads. It checks that the padding is
 * cut at the plain length and that a body cut short ends the stream.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import app.download.model.EncryptionKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the stream needs no app start
public class DecryptingInputStreamTest {

    @Test
    public void readsBackDataEncryptedWithTheKeyDerivedFromBothKeyHalves() throws Exception {
        byte[] salt = "salt-of-sixteen!".getBytes(StandardCharsets.UTF_8);
        EncryptionKeys keys = new EncryptionKeys("{\"key1\":\"abcdXXXX\",\"key2\":\"efghYYYY\",\"salt\":\""
                + Base64.encodeToString(salt, Base64.NO_WRAP) + "\"}");
        // Expected key: PBKDF2 with HMAC-SHA1 over the first four characters of each key half,
        // abcd then efgh, with the given salt, 5123 rounds and 256 bits, giving 32 bytes for
        // AES-256.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("abcdefgh".toCharArray(), salt, 5123, 256)).getEncoded();
        byte[] plain = "a family photo that is not block aligned".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // ECB without padding needs whole 16-byte blocks, so the 40-byte text is zero-filled to
        // 48, three blocks. The stream is told both the plain length 40 and the encrypted length
        // 48.
        byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain, 48));

        DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(encrypted), keys,
                plain.length, encrypted.length, Cipher.DECRYPT_MODE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One byte through read(), then chunks of 7. The 39 bytes left come as five full chunks
        // and one of 4, and the loop stops at the first result that is not positive.
        out.write(in.read());
        byte[] chunk = new byte[7];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) > 0) {
            out.write(chunk, 0, n);
        }

        assertArrayEquals(plain, out.toByteArray());
        assertEquals(-1, in.read());

        // a body cut short ends the stream, so the download sees it end early
        in = new DecryptingInputStream(new ByteArrayInputStream(encrypted, 0, 16), keys,
                plain.length, encrypted.length, Cipher.DECRYPT_MODE);
        // Only the first 16-byte block arrives; it is returned whole, and the next read gives -1
        // instead of waiting for the missing 32 bytes.
        assertEquals(16, in.read(chunk = new byte[16], 0, 16));
        assertEquals(-1, in.read(chunk, 0, 16));
    }
}
