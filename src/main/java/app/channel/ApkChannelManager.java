/*
 * Stores per-package, per-version channel values and turns one into replacement segments for an
 * APK file. Callers can check hasRuleFor; getReplaceBlock reads the value under the map's lock and
 * lets ApkSignatureUtils build the segments outside it. rules is shared static state guarded by
 * synchronizing on the map.
 */
package app.channel;

import app.cache.segment.SegmentedEntry;
import transfer.signing.ApkSignatureUtils;
import transfer.signing.SigningException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Channel rules for APKs served by the local file server (v2-signed APKs): a rule names the value
 * the served copy carries in its APK Signing Block under the channel id, the entry
 * MyApplication reads its channel from. Rules are kept per package and version code; an APK
 * without a rule is served unchanged.
 */
public class ApkChannelManager {
    /**
     * Signing block id of the channel entry.
     */
    public static final int CHANNEL_BLOCK_ID = 1898136935;

    /**
     * Channel entry values, keyed by ruleKey(package, versionCode).
     */
    public static final Map<String, byte[]> rules = new HashMap<String, byte[]>();

    public static String ruleKey(String packageName, int versionCode) {
        // Example: package p and version 12 give the key p:12, so each version of a package needs
        // its own rule.
        return packageName + ":" + versionCode;
    }

    public static boolean hasRuleFor(String packageName, int versionCode) {
        synchronized (rules) {
            return rules.containsKey(ruleKey(packageName, versionCode));
        }
    }

    /**
     * The replacements that put the rule's value into the file's signing block (see
     * ApkSignatureUtils.buildSignatureSections), or null when there is no rule or no block.
     */
    public static SegmentedEntry[] getReplaceBlock(String packageName, int versionCode, String path) throws IOException, SigningException {
        byte[] value;
        synchronized (rules) {
            value = rules.get(ruleKey(packageName, versionCode));
        }
        if (value == null) {
            return null;
        }
        // The value reaches buildSignatureSections as a little-endian buffer over the stored
        // bytes.
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        return ApkSignatureUtils.buildSignatureSections(new File(path), CHANNEL_BLOCK_ID, buffer);
    }
}
