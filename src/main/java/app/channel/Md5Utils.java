/*
 * Looks up a file's MD5 in three layers: an in-memory map, a SharedPreferences record per absolute
 * path, and a full recomputation. Cache keys and stored records both include modification time and
 * size, so an entry matches only while the file keeps both. A newly computed digest is written to
 * both layers. computeMd5 reads in 4096-byte chunks and can stop after a byte limit; toHex renders
 * digests as lowercase hex.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Md5Utils {
    /**
     * Opened lazily on the first lookup that misses the in-memory map.
     */
    public static SharedPreferences prefs;
    public static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMD5OfFile(String filePath) {
        if (filePath == null)
            return null;

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        long lastModifiedTime = file.lastModified();
        // Key format is path, mtime and size joined by "_", e.g. "/sdcard/a.zip_123_1024"; a
        // change to either value produces a new key.
        String key = file.getAbsolutePath() + "_" + lastModifiedTime + "_" + file.length();
        if (Md5Cache.cache.containsKey(key))
            return Md5Cache.cache.get(key);

        if (prefs == null)
            prefs = AppContext.context.getSharedPreferences("md5pref", Context.MODE_PRIVATE);
        // The stored value is JSON with "m" (digest), "l" (mtime) and "s" (size). A stale or
        // unparsable record falls through to recomputation.
        String value = prefs.getString(file.getAbsolutePath(), null);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject json = new JSONObject(value);
                String md5 = json.getString("m");
                long lastModified = json.getLong("l");
                long fileSize = json.getLong("s");
                // 判断缓存文件的md5记录所对应的文件是否被修改
                if (lastModifiedTime == lastModified && fileSize == file.length()) {
                    Md5Cache.cache.put(key, md5);
                    return md5;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // -1 hashes the whole file; a null result from an unreadable file is neither cached nor
        // stored.
        String md5 = computeMd5(filePath, -1);
        if (!TextUtils.isEmpty(md5)) {
            Md5Cache.cache.put(key, md5);

            JSONObject json = new JSONObject();
            try {
                json.put("m", md5);
                json.put("l", file.lastModified());
                json.put("s", file.length());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(file.getAbsolutePath(), json.toString());
                // commit writes synchronously, so the record is on disk before the digest is
                // returned.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return md5;
    }

    /**
     * 计算文件的md5 防止内存溢出
     *
     * @param filePath 文件路径
     * @param maxLength 最多计算的字节数
     * @return 一旦超过maxLength停止计算,负数为计算整个文件
     */
    public static String computeMd5(String filePath, long maxLength) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            byte[] buffer = new byte[4096];
            int length = 0;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int totalLength = 0;
            while ((length = fis.read(buffer)) > 0) {
                // The limit is checked before a chunk is hashed. With maxLength 5000, the first
                // 4096 bytes are hashed and the second read crosses the limit, so the digest
                // covers only those 4096 bytes.
                if (maxLength >= 0 && (totalLength += length) > maxLength) {
                    return toHex(md5.digest());
                }
                md5.update(buffer, 0, length);
            }

            return toHex(md5.digest());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first, e.g. 0x3F gives "3f".
     */
    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0xF & data[i]];
        }
        return new String(out);
    }
}
