/*
 * Reads and writes the description of one entry in a directory listing. readFrom expects an int
 * marker, then an int byte length, then that many bytes of UTF-8 JSON, and fills the fields from
 * the JSON keys. toString writes the fields back as bare JSON, without the marker or the length.
 * It leaves out keys for false flags, empty data and zero times or pid, and the read defaults
 * restore those values.
 */
package app.download;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Logger;

/**
 * 用来存放目录下文件信息
 */

public class DirFileHeader {
    public String fileName;//目录下文件名
    public long fileLength;//目录下文件的内容大小
    public int fileSeq;//目录下文件流水号
    public boolean isDir;//目录下文件是否是目录
    public boolean dirEnd;//目录下文件遍历是否完毕
    public long timestamp;//创建时间
    public long modifiedTime; //修改时间
    public long pid;//文件节点的pid
    public String data;

    /**
     * The constructor's -1 length and sequence mark a header that has not been read yet; readFrom
     * sets fileLength to 0 when its key is absent.
     */
    public DirFileHeader() {
        fileName = null;
        fileLength = -1L;
        fileSeq = -1;
        isDir = false;
        dirEnd = false;
    }

    public void readFrom(InputStream in) throws IOException, JSONException {
        DataInputStream obj = new DataInputStream(in);
        int magic = obj.readInt();
        // On a wrong marker it only logs and returns, so the length and body are not read and the
        // fields keep their earlier values.
        if(magic != 0x12345678) {
            Logger.info("DmDirFileHeader", magic + " is not magic");
        } else {
            int len = obj.readInt();
            if (len < 0) {
                throw new IOException("invalid header length: " + len);
            }
            // Capacity is capped at 8192 so a large declared length does not allocate its whole
            // size up front.
            ByteArrayOutputStream ts = new ByteArrayOutputStream(Math.min(len, 8192));
            byte[] buf = new byte[8192];

            int index = 0;
            while (index != len) {
                // Each read asks for at most the bytes still owed, so nothing past the body is
                // taken from the stream; with len 10000 it reads 8192 and then 1808.
                int read = obj.read(buf, 0, Math.min(buf.length, len - index));
                // An early end of stream stops the loop, and the short body is parsed as it is.
                if (read == -1) {
                    break;
                }
                ts.write(buf, 0, read);
                index += read;
            }

            String json = new String(ts.toByteArray(), "UTF-8");
            JSONObject jo = new JSONObject(json);
            this.fileName = jo.optString("filename", "");
            this.fileLength = jo.optLong("filelength",0L);
            this.fileSeq = jo.optInt("fileseq", -1);
            this.data = jo.optString("data", "");
            this.timestamp = jo.optLong("timesnamp", 0L);
            this.modifiedTime = jo.optLong("X-MT",0L);
            // An absent or zero X-MT falls back to the creation time.
            if (this.modifiedTime == 0L) {
                this.modifiedTime = this.timestamp;
            }
            this.pid = jo.optLong("pid",0L);

            if(jo.optInt("isdir", 0) == 1) {
                this.isDir = true;
            } else {
                this.isDir = false;
            }
            if(jo.optInt("dirend",0) == 1) {
                this.dirEnd = true;
            } else {
                this.dirEnd = false;
            }
        }

    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("filename", this.fileName);
            jo.put("filelength", this.fileLength);
            jo.put("fileseq", this.fileSeq);
            if(this.isDir) {
                jo.put("isdir", 1);
            }

            if(this.dirEnd) {
                jo.put("dirend", 1);
            }

            if(!TextUtils.isEmpty(this.data)) {
                jo.put("data", this.data);
            }

            if(this.timestamp != 0L) {
                jo.put("timesnamp", this.timestamp);
            }

            if(this.modifiedTime != 0L) {
                jo.put("X-MT", this.modifiedTime);
            }

            if(this.pid != 0L) {
                jo.put("pid", this.pid);
            }
        } catch (JSONException e) {
        }

        return jo.toString();
    }
}
