/*
 * Writes files on different kinds of storage and builds or parses path strings. createOutputStream
 * picks a writer by file kind: a node stream for USB files, a content-resolver descriptor for
 * files on a volume registered in StorageRegistry, or a plain FileOutputStream. The other static
 * methods derive an MD5-named path, encode and decode the APK:(n)[..]{..} path form, and turn a
 * path into a Uri, sending usb: paths through an http address on the loopback interface.
 */
package app.download.model;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.AppContext;
import app.core.storage.StorageRegistry;
import app.core.storage.StorageVolume;
import app.core.storage.VolumeFile;
import app.util2.AppUtils;
import app.storage2.UsbFile;
import app.storage2.node.NodeOutputStream;
import app.core.usb.fs.STNode;

public class FileUtil
{
    /**
     * Equivalent to createOutputStream with append false, so a plain file is truncated rather than
     * extended.
     */
    public static OutputStream openOutputStream(File file) throws FileNotFoundException
    {
        return createOutputStream(file, false);
    }

    public static OutputStream createOutputStream(File file, boolean append) throws FileNotFoundException
    {
        if (file instanceof UsbFile)
        {
            // A USB file with no matching node fails with FileNotFoundException, the same as a
            // missing file.
            STNode node = ((UsbFile)file).findNode();
            if (node == null)
                throw new FileNotFoundException();
            return new NodeOutputStream(node, append);
        }
        StorageVolume volume = StorageRegistry.getInstance().getVolumeFor(file);
        if (volume != null)
        {
            try
            {
                Uri uri = VolumeFile.toUri(volume, file);
                // Appending opens the descriptor in mode wa; otherwise the file is first created
                // if it is missing and then opened in mode w.
                if (append)
                {
                    ParcelFileDescriptor appendDescriptor = AppContext.context.getContentResolver().openFileDescriptor(uri, "wa");
                    return new ParcelFileDescriptor.AutoCloseOutputStream(appendDescriptor);
                }
                if (!file.exists())
                {
                    try
                    {
                        if (file instanceof VolumeFile)
                        {
                            file.createNewFile();
                        }
                        else
                        {
                            AppUtils.resolveFile(file.getAbsolutePath()).createNewFile();
                        }
                    }
                    catch (IOException e)
                    {
                        // Creation failures and the SecurityException below both surface as
                        // FileNotFoundException, the only checked exception this method declares.
                        throw new FileNotFoundException();
                    }
                }
                ParcelFileDescriptor writeDescriptor = AppContext.context.getContentResolver().openFileDescriptor(uri, "w");
                return new ParcelFileDescriptor.AutoCloseOutputStream(writeDescriptor);
            }
            catch (SecurityException e)
            {
                throw new FileNotFoundException();
            }
        }
        // Files on no registered volume fall through to an ordinary FileOutputStream.
        return new FileOutputStream(file, append);
    }

    /**
     * Hashes the text's bytes in the platform default charset and returns dir, a separator, and
     * the 32 lowercase hex digits of the digest; it returns null only if MD5 is unavailable.
     */
    public static String md5PathFor(String text, String dir)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
        digest.update(text.getBytes());
        StringBuilder pathBuilder = new StringBuilder().append(dir).append(File.separator);
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (byte value : hash)
        {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed ff; a single
            // digit such as a is padded to 0a, so each byte gives two characters.
            String hexByte = Integer.toHexString(value & 0xff);
            if (hexByte.length() == 1)
                hex.append('0');
            hex.append(hexByte);
            hex.append("");
        }
        return pathBuilder.append(hex.toString()).toString();
    }

    /**
     * For APK:(7)[b]{c} this returns c, the text between the first { and the first }; a non-APK
     * path or missing braces give an empty string.
     */
    public static String extractBraceContent(String path)
    {
        if (!FileUtil.isApkPath(path))
            return "";
        int start = path.indexOf("{");
        int end = path.indexOf("}");
        if (start >= 0 && end >= 0 && start <= end)
            return path.substring(start + 1, end);
        else
            return "";
    }

    /**
     * Reads the number between the first ( and the first ), for example 7 from APK:(7)[b]{c}. It
     * returns -1 for a non-APK path or missing parentheses and throws NumberFormatException when
     * the enclosed text is not an integer.
     */
    public static int extractParenInt(String path)
    {
        if (!FileUtil.isApkPath(path))
            return -1;
        int start = path.indexOf("(");
        int end = path.indexOf(")");
        if (start >= 0 && end >= 0 && start <= end)
            return Integer.valueOf(path.substring(start + 1, end));
        else
            return -1;
    }

    public static boolean isApkPath(String path)
    {
        return path != null && path.startsWith("APK:");
    }

    /**
     * Builds the form the extract methods read, so buildApkPath(7, b, c) gives APK:(7)[b]{c};
     * braces or parentheses inside the parts would shift the first-match search those methods use.
     */
    public static String buildApkPath(int number, String bracketPart, String bracePart)
    {
        return new StringBuilder().append("APK:(").append(number).append(")[").append(bracketPart).append("]{").append(bracePart).append("}").toString();
    }

    public static Uri buildHttpUri(String path, String name) throws UnsupportedEncodingException
    {
        if (path.startsWith("usb:"))
        {
            String urlPath = new StringBuilder().append("/media/db/file/folder/").append(URLEncoder.encode(path, "UTF-8")).append("/").append(URLEncoder.encode(name, "UTF-8")).toString();
            StringBuilder uriBuilder = new StringBuilder("http://127.0.0.1:");
            String authority = TransferManager.authority;
            int port = AppContext.port;
            // A port of 0 is treated as unset and replaced by 9876.
            if (port == 0)
                port = 9876;
            return Uri.parse(uriBuilder.append(port).append(urlPath).toString());
        }
        else
        {
            return Uri.fromFile(AppUtils.resolveFile(path));
        }
    }
}
