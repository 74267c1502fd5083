/*
 * Passes a source stream through AES in ECB mode without padding, decrypting or encrypting as the
 * mode says. It hands out at most plainRemaining bytes while reading at most cipherRemaining bytes
 * from the source. The key comes from PBKDF2 over a short password built from both key strings,
 * plus the salt. Each bulk read first drains bytes left in buffer by the previous call, then reads
 * whole blocks from the source and keeps any output beyond the request for the next call.
 */
package app.download;

import app.download.model.EncryptionKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptingInputStream extends InputStream {
    public Cipher cipher = null;
    public InputStream source = null;
    public long plainRemaining = 0;
    public long cipherRemaining = 0;
    public int bufferedCount = 0;
    public byte[] buffer = new byte[32];

    public DecryptingInputStream(InputStream in, EncryptionKeys keys, long plainLen, long cipherLen, int mode)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeySpec secret = null;

        String firstKey = keys.firstKey;
        String secondKey = keys.secondKey;
        byte[] salt = keys.salt;
        try {
            // The password is the first four bytes of each key string's default-charset encoding,
            // each group decoded as UTF-8 and joined in order. Any exception here is caught and
            // printed, which leaves secret null.
            byte[] half1 = new byte[4];
            byte[] half2 = new byte[4];
            System.arraycopy(firstKey.getBytes(), 0, half1, 0, 4);
            System.arraycopy(secondKey.getBytes(), 0, half2, 0, 4);
            StringBuffer buf = new StringBuffer(16);
            buf.append(new String(half1, "utf-8")).append(new String(half2, "utf-8"));
            String full = buf.toString();
            char[] chars = full.toCharArray();
            PBEKeySpec spec = new PBEKeySpec(chars, salt, 5123, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey tmp = factory.generateSecret(spec);
            byte[] aesKey = tmp.getEncoded();
            secret = new SecretKeySpec(aesKey, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        source = in;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, secret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        plainRemaining = plainLen;
        cipherRemaining = cipherLen;
        
        // In decrypt mode, a plain length of at least the cipher length sets plainRemaining to 0.
        // In encrypt mode, a plain length not above it does the same. Either way the stream
        // reports end of data at once.
        if (plainLen >= cipherLen && mode == Cipher.DECRYPT_MODE) {
            plainRemaining = 0;
        }
        if (plainRemaining <= cipherRemaining && mode == Cipher.ENCRYPT_MODE) {
            plainRemaining = 0;
        }
    }

    @Override
    public int available() {
        return (int) plainRemaining;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        // Returns -1 both at end of data and when the bulk read yields zero bytes.
        byte[] one = new byte[1];
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (plainRemaining <= 0) {
            return -1;
        }

        int copied = 0;

        // Leftover output from the previous call is served first, and the rest of buffer is
        // shifted down to index 0.
        if (byteCount > 0 && bufferedCount > 0) {
            int sz = byteCount > bufferedCount ? bufferedCount : byteCount;
            sz = sz > plainRemaining ? (int) plainRemaining : sz;

            if (buffer != null) {
                System.arraycopy(this.buffer, 0, buffer, byteOffset, sz);
            }

            bufferedCount -= sz;

            if (bufferedCount > 0) {
                System.arraycopy(this.buffer, sz, this.buffer, 0, bufferedCount);
            }

            byteCount -= sz;
            plainRemaining -= sz;
            byteOffset += sz;
            copied += sz;
        }

        if (byteCount <= 0) {
            return copied;
        }

        int blocksize = cipher.getBlockSize();
        // Reads one block more than needed to cover byteCount. For example, byteCount 20 with
        // 16-byte blocks gives 19 / 16 + 2 = 3 blocks, or 48 bytes, unless less ciphertext
        // remains.
        int nblocks = (byteCount - 1) / blocksize + 2;
        int readLen = nblocks * blocksize;
        int cipherLeft = (int) cipherRemaining;

        if (readLen > cipherRemaining) {
            readLen = cipherLeft;
        }

        byte[] input = new byte[readLen];
        int read = source.read(input, 0, readLen);

        if (read == -1) {
            return copied > 0 ? copied : -1;
        }

        cipherRemaining -= read;

        try {
            byte[] output = null;

            // the last chunk of ciphertext finishes the cipher
            if (read == cipherLeft) {
                output = cipher.doFinal(input, 0, read);
            } else {
                // Without padding, update returns only whole blocks, so its output can be shorter
                // than the bytes read.
                output = cipher.update(input, 0, read);
            }

            int sz = output.length;
            sz = sz < byteCount ? sz : byteCount;
            sz = sz > plainRemaining ? (int) plainRemaining : sz;

            if (sz > 0) {
                if (buffer != null) {
                    System.arraycopy(output, 0, buffer, byteOffset, sz);
                }

                copied += sz;
                plainRemaining -= sz;

                // Output beyond byteCount is saved in buffer. In the 48-byte case above, 20 bytes
                // are returned and 28 are kept for the next call.
                if (output.length > byteCount) {
                    sz = output.length - byteCount;
                    System.arraycopy(output, byteCount, this.buffer, 0, sz);
                    bufferedCount = sz;
                }
            }
        } catch(Exception e) {
            // Any cipher failure ends the stream by zeroing plainRemaining. Bytes already copied
            // in this call are still returned.
            plainRemaining = 0;
        }

        return copied;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skipping decrypts and discards. A null buffer makes read skip both copies into it, yet
        // the bytes still count against plainRemaining.
        return this.read(null, 0, (int) byteCount);
    }
}
