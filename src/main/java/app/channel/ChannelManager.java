/*
 * Builds the tail that replaces an APK's zip comment when it is served. readChannelInfo takes the
 * package's comment from the shared map under its lock, rejects APKs with a signing block, reads
 * the current comment length at the end of the file, and returns where the original bytes stop and
 * what bytes follow.
 */
package app.channel;

import app.util2.AppUtils;
import transfer.signing.ApkSignatureUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Zip-comment channels for APKs served by the local file server (APKs without an APK Signing
 * Block, whose zip comment is not signed): the served copy ends with the package's channel
 * comment in place of its own.
 */
public class ChannelManager {

    /**
     * Channel comments, keyed by package name.
     */
    public static final Map<String, byte[]> comments = new HashMap<String, byte[]>();

    /**
     * The served file is the APK up to commentOffset followed by commentData.
     */
    public static class ChannelInfo {
        public byte[] commentData;
        public long commentOffset;
    }

    /**
     * Null when the package has no channel comment, the APK has a signing block, or its end of
     * central directory record cannot be read.
     */
    public static ChannelInfo readChannelInfo(String apkPath, String packageName) {
        byte[] comment;
        synchronized (comments) {
            comment = comments.get(packageName);
        }
        // The zip comment length field is two bytes, so longer comments cannot be written.
        if (comment == null || comment.length > 65535 || ApkSignatureUtils.readSigningBlock(new File(apkPath)) != null) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apkPath, "r");
            FileChannel channel = raf.getChannel();
            long commentLength = AppUtils.getZipCommentLength(channel);
            ChannelInfo info = new ChannelInfo();
            // from the comment length field on: the new length (little endian), then the comment
            info.commentOffset = channel.size() - commentLength - 2;
            info.commentData = new byte[comment.length + 2];
            // A 300-byte comment is written as 44 then 1, little-endian, followed by its bytes.
            info.commentData[0] = (byte) comment.length;
            info.commentData[1] = (byte) (comment.length >> 8);
            System.arraycopy(comment, 0, info.commentData, 2, comment.length);
            return info;
        } catch (IOException e) {
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
