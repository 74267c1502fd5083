package app.download;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThumbQueue {
    public DownloadCallback listener;
    public List<DownloadGroup> pending;
    public List<DownloadGroup> active;
    public int activeCount;
    public int maxTasks;
    public Context context;

    public ThumbQueue(Context context, DownloadCallback listener, int maxTasks) {
        this.listener = listener;
        pending = Collections.synchronizedList(new LinkedList<>());
        active = Collections.synchronizedList(new LinkedList<>());
        activeCount = 0;
        this.maxTasks = maxTasks;
        this.context = context;
    }
}
