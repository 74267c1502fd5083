/*
 * Shows a vertical list of moments for the permanent-notes feed in a titled list screen. The notes
 * are fetched through ApiClient on its schedulers into a PermNoteObserver created with this
 * activity. The same observer is kept in taskQueue slot 0, and onDestroy clears that queue.
 */
package com.brivanix.kuaibao.moment;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.base.TaskQueue;
import app.dashboard.MomentAdapter;
import app.net.ApiClient;
import app.note.PermNoteObserver;

public class PermNoteActivity extends BaseActivity implements ItemEventListener {
    //ui data
    public MomentAdapter adapter;
    
    //system
    public final TaskQueue taskQueue = new TaskQueue(1);

    /**
     * activity
     */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title_list);

        // The activity itself is the back button's click listener.
        findViewById(R.id.back).setOnClickListener(this);

		RecyclerView rv = findViewById(R.id.list);
		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		rv.setAdapter(adapter = new MomentAdapter(this)); 
        
        PermNoteObserver observer = new PermNoteObserver(this);
        ApiClient.applySchedulers(ApiClient.apiService.fetchPermNotes()).subscribe(observer);
        // The observer is also stored in the queue so that clearing it on destroy covers the
        // request.
        taskQueue.put(0, observer);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        taskQueue.clear();
    }

    /**
     * Item events from the adapter are received but ignored.
     */
    @Override
    public void onItemEvent(int event, int arg, Object data) {
    }
}
