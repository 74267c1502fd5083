/*
 * Shows file categories in a list while storage sizes load on an IO thread and arrive on the main
 * thread. Choosing a category starts the typed file list with request code 100, and a successful
 * result is passed straight back to this screen's caller before the screen closes.
 */
package com.brivanix.kuaibao.localfile;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.localfile.FileCategoryAdapter;
import app.localfile.FileCategoryListener;
import app.localfile.StorageInfoTask;
import app.localfile.VolumeListConsumer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The file categories with the storage summary. A tapped category opens its files; the file
 * chosen there is this screen's result, under "file_select_result".
 */
public class FileActivity extends BaseActivity {

    public FileCategoryAdapter categoryAdapter;
    /**
     * Handle of the storage-summary load; onDestroy disposes it before super so the consumer is
     * not called for a screen that is going away.
     */
    public Disposable storageInfo;

    /**
     * Request code 100 is the only one onActivityResult forwards; the category goes in the extra
     * "type_file_code".
     */
    public static void openCategory(FileActivity activity, int type) {
        activity.startActivityForResult(new Intent(activity, TypeFileActivity.class).putExtra("type_file_code", type), 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_file);
        findViewById(R.id.back).setOnClickListener(this);
        RecyclerView list = findViewById(R.id.listview);
        list.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new FileCategoryAdapter(new FileCategoryListener(this));
        list.setAdapter(categoryAdapter);
        // sizes and counts are read off the main thread
        storageInfo = Observable.create(new StorageInfoTask())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VolumeListConsumer(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel leaves this screen open so another category can be chosen; only a success is
        // forwarded, with the child's intent unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        storageInfo.dispose();
        super.onDestroy();
    }
}
