/*
 * Lists files of one category, chosen by the integer extra "type_file_code", and hands the tapped
 * file back to the caller. onCreate wires the list and starts a FileListTask at once, and a
 * DelayedFileLoader starts another when its onTick runs. Each task reads the category from the
 * activity through a weak reference on a background thread and appends its files to the adapter
 * when it completes. A tap puts that file's path as the only entry of the "file_select_result"
 * list, sets RESULT_OK and finishes.
 */
package com.brivanix.kuaibao.localfile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.localfile.FileListAdapter;
import app.media.query.MediaQuery;
import app.storage.WeakHandler;
import app.util.CategoryUtil;

import com.brivanix.kuaibao.gp.R;

import app.util.AppHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class TypeFileActivity extends BaseActivity implements ItemEventListener, View.OnClickListener {

    public FileListAdapter fileAdapter;
    public RecyclerView fileList;
    public int fileType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_file);
        fileList = findViewById(R.id.listview);
        findViewById(R.id.back).setOnClickListener(this);
        Intent intent = getIntent();
        // A missing extra gives 0, which the task treats like 1 and loads APK files.
        fileType = intent.getIntExtra("type_file_code", 0);
        // The adapter gets its own listener, so list taps land here and not in the activity's
        // empty onItemEvent; the result list always holds exactly one path.
        fileAdapter = new FileListAdapter(new ItemEventListener() {
            @Override
            public void onItemEvent(int type, int position, Object item) {
                File file = (File) item;
                ArrayList<String> tempList = new ArrayList<>();
                tempList.add(file.getPath());
                Intent data = new Intent();
                data.putStringArrayListExtra("file_select_result", tempList);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        fileList.setLayoutManager(manager);
        fileList.setAdapter(fileAdapter);
        // execute() throws RejectedExecutionException when the executor refuses the task; it is
        // only logged, and this load is then not done.
        try {
            new FileListTask(this).execute();
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        // The 500 is handed to WeakHandler; onTick below starts another FileListTask whose files
        // are appended after whatever is already listed.
        new DelayedFileLoader<>(this, 500);
    }

    @Override
    public void onItemEvent(int type, int position, Object item) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        }
    }

    /**
     * Static and holding only a WeakReference so a pending task does not keep a finished activity
     * alive; once the activity is gone the task does no work and its result is dropped.
     */
    public static class FileListTask extends AsyncTask<Void, Integer, Object> {

        public WeakReference<TypeFileActivity> activityRef;

        public FileListTask(TypeFileActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Void... params) {
            ArrayList<File> fileList = null;
            TypeFileActivity activity = activityRef.get();
            if (activity != null) {
                // Type 1 and any unknown value load APK files; 2, 3 and 4 query MediaQuery with 6,
                // 5 and 8, and only the type 4 result is left unsorted by CategoryUtil.
                switch (activity.fileType) {
                    case 1:
                        fileList = AppHelper.getApkFiles();
                        CategoryUtil.sort(fileList);
                        break;
                    case 2:
                        fileList = MediaQuery.INSTANCE.queryFiles(6);
                        CategoryUtil.sort(fileList);
                        break;
                    case 3:
                        fileList = MediaQuery.INSTANCE.queryFiles(5);
                        CategoryUtil.sort(fileList);
                        break;
                    case 4:
                        fileList = MediaQuery.INSTANCE.queryFiles(8);
                        break;
                    default:
                        fileList = AppHelper.getApkFiles();
                        CategoryUtil.sort(fileList);
                        break;
                }
            }
            // Null when the activity was already collected before the work started.
            return fileList;
        }

        @Override
        public void onPostExecute(Object o) {
            ArrayList<File> files = (ArrayList<File>) o;
            TypeFileActivity activity = activityRef.get();
            if (activity != null) {
                BaseListAdapter adapter = activity.fileAdapter;
                // Inserts at the current end, so rows from an earlier task stay in front of these.
                adapter.insertAll(adapter.items.size(), files);
            }
        }
    }

    public static class DelayedFileLoader<T> extends WeakHandler<TypeFileActivity> {
        public TypeFileActivity activity;

        public DelayedFileLoader(TypeFileActivity app, int delayMillis) {
            super(app, delayMillis);
        }

        @Override
        public void onTick() {
            if ((activity = targetRef.get()) == null) {
                return;
            }
            try {
                new FileListTask(activity).execute();
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }
}
