// Stand-in for the vendor SDK's native MD5 (com.brivanix.sdk.jni.DmMD5, a JNI library that no registry serves):
// an MD5 whose running state can be saved after each update and restored later, so a download resumed in another
// run continues the same digest. BouncyCastle's MD5Digest (org.bouncycastle:bcprov-jdk18on) does the hashing and
// encodes that state.
package com.brivanix.sdk.jni;

import org.bouncycastle.crypto.digests.MD5Digest;

import app.channel.Md5Utils;

public class DmMD5 {
    /** Whether the digest is usable; always true here (no native library to load). */
    public static boolean loaded = true;

    public MD5Digest digest = new MD5Digest();

    /** Continues from a state returned by update; null or empty starts a fresh digest. */
    public void init(byte[] state) {
        digest = state == null || state.length == 0 ? new MD5Digest() : new MD5Digest(state);
    }

    /** Adds the bytes and returns the running state, to be kept for init. */
    public byte[] update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
        return digest.getEncodedState();
    }

    /** The 16-byte MD5 of everything added; the digest starts over afterwards. */
    public byte[] digest() {
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    public void reset() {
        digest.reset();
    }

    public static String toHex(byte[] data) {
        return Md5Utils.toHex(data);
    }
}
