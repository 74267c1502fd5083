/*
 * Loads traces for a fixed interval of 14 and lists them in a vertical RecyclerView. The option
 * button turns the whole list into one JPEG. onCreate subscribes a TraceLoadCallback and keeps it
 * in the TaskQueue under key 0, and onDestroy clears that queue. On save, the list is measured at
 * its full content height and drawn with the name view onto a white bitmap. The bitmap is written
 * under DCIM, registered with the media store and scanner, and the list is then put back at its
 * on-screen bounds.
 */
package com.brivanix.kuaibao.trace;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.adapter.ItemEventListener;
import app.net.ApiClient;
import app.trace.TraceBriefAdapter;
import app.trace.TraceLoadCallback;
import app.util2.AppUtils;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TraceShareActivity extends BaseActivity implements ItemEventListener {
    public RecyclerView traceList;
    public TraceBriefAdapter traceAdapter;
    public View nameView;
    public TaskQueue requests = new TaskQueue(1);

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.option) {
            // Nothing is saved while the adapter is empty, so a click before the traces arrive
            // does nothing.
            if (traceAdapter.getItemCount() > 0) {
                FileOutputStream out = null;
                try {
                    // The on-screen height, width and top are read before the re-measure, because
                    // the restore at the end needs them.
                    int measuredHeight = traceList.getHeight();
                    int measuredWidth = traceList.getWidth();
                    int traceTop = traceList.getTop();
                    // Lay the list out at its full content height so every item gets drawn
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
                    // AT_MOST with a limit of 536,870,911 px is effectively unbounded, so the list
                    // measures to the height of all its content, not to the screen.
                    int heightSpec = View.MeasureSpec.makeMeasureSpec((1 << 29) - 1, View.MeasureSpec.AT_MOST);
                    traceList.measure(widthSpec, heightSpec);
                    // The list is laid out at the origin so that drawing it into the new canvas
                    // starts at the bitmap's top-left corner.
                    traceList.layout(0, 0, traceList.getMeasuredWidth(), traceList.getMeasuredHeight());

                    // Width is the old on-screen width, which equals the EXACTLY measured width,
                    // and height is the full content height. For example, 1080 by 4000 px as
                    // ARGB_8888 takes 1080 * 4000 * 4 = 17,280,000 bytes.
                    Bitmap dst = Bitmap.createBitmap(measuredWidth, traceList.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(dst);
                    // Gives the image an opaque background, since JPEG stores no alpha channel.
                    canvas.drawColor(Color.WHITE);
                    traceList.draw(canvas);
                    // View.draw paints at the canvas origin, so the name view lands over the top
                    // of the list image, not at its on-screen position.
                    nameView.draw(canvas);

                    // A timestamp down to the millisecond gives each save its own file name.
                    String timestamp = AppUtils.formatTimestampWith("yyyyMMdd-HHmmss-SSS",
                            System.currentTimeMillis());
                    String file = timestamp + ".jpg";
                    File saved = new File(Environment.getExternalStorageDirectory(),
                            "/" + Environment.DIRECTORY_DCIM + "/" + file);
                    out = new FileOutputStream(saved);
                    // The JPEG is written at quality 100 into the file opened just above.
                    dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    // The saved file is registered with the gallery twice: once through MediaStore
                    // and once through a scanner broadcast for its file URI.
                    MediaStore.Images.Media.insertImage(getContentResolver(), saved.getAbsolutePath(), file, null);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
                    AppUtils.showErrorToast(R.string.image_saved);

                    // Restore the original layout of the list
                    traceList.layout(0, traceTop, measuredWidth, traceTop + measuredHeight);
                } catch (Exception e) {
                    // A failure is logged and told, and the list is laid out on screen again.
                    e.printStackTrace();
                    AppUtils.showErrorToast(R.string.save_failed);
                    traceList.requestLayout();
                } finally {
                    // The stream is closed whether compress succeeded or an exception was thrown.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_share);
        Window win = getWindow();
        View decor = win.getDecorView();
        decor.setBackgroundResource(R.color.bgListView);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.share_trace);

        TextView option = findViewById(R.id.option);
        option.setText(R.string.share);
        option.setOnClickListener(this);

        View back = findViewById(R.id.back);
        back.setOnClickListener(this);

        traceList = findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        traceList.setLayoutManager(llm);
        traceAdapter = new TraceBriefAdapter(this);
        traceList.setAdapter(traceAdapter);

        nameView = findViewById(R.id.name);

        // The fixed 14 is the same interval that MyTraceActivity passes to its list fragment.
        Observable traces = ApiClient.applySchedulers(ApiClient.service.getTraces(14));
        TraceLoadCallback callback = new TraceLoadCallback(this);
        traces.subscribe(callback);
        // The callback is stored under key 0 so that onDestroy's clear can reach the pending load.
        requests.put(0, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }

    @Override
    public void onItemEvent(int type, int index, Object value) {

    }
}
