/*
 * Holds a result code and its message text.
 */
package app.model;

/**
 * 数据对象
 */
public class ResultInfo {
    public int code;
    public String msg;
}
