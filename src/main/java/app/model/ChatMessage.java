/*
 * Plain chat message record; Gson maps the JSON keys cnt, s and t to content, size and title,
 * while every other field keeps its own name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * 聊天信息
 */
public class ChatMessage {

    public long id;
    public String ct;
    @SerializedName("cnt")
    public String content;
    @SerializedName("s")
    public long size;
    public String url;
    @SerializedName("t")
    public String title;
    public String isd;
    public String fn;
    public String hi;
    public String ht;
    public String hs;
    public String cl;
    public int clt;
    public String tl;
    public String ts;
    public long time;
    public String tf;

}
