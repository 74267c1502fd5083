/*
 * Lists moments in a RecyclerView. When the view is created it requests all moments, flattens the
 * per-poster lists into one, sorts them newest first by since and hands them to MomentAdapter,
 * showing the empty view when there are none. The add button opens an EditorDialog with this
 * fragment's EditorListener. The load's subscriber is kept in slot 0 of disposables, which is
 * cleared in onDestroy.
 */
package app.moment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.base.BaseListFragment;
import app.base.TaskQueue;
import app.dashboard.MomentAdapter;
import app.dialog.EditorDialog;
import app.model.Post;
import app.net.ApiClient;
import app.net.AuthObserver;

/**
 * The moments of the user and the people listed with them, newest first; the top button publishes
 * one through the editor dialog.
 */
public class MomentFragment extends BaseListFragment {

    /**
     * Created in onViewCreated before the request is sent; the loader writes into it.
     */
    public MomentAdapter adapter;
    public View emptyView;

    /**
     * Slot 0 loads the list, slot 2 publishes.
     */
    public final TaskQueue disposables = new TaskQueue(3);

    /**
     * Tells the editor dialog which list a published moment goes to.
     */
    public static class EditorListener implements EditorDialog.OnSubmitListener {
        public final MomentFragment fragment;

        public EditorListener(MomentFragment fragment) {
            this.fragment = fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_moment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        // The fragment is the click listener, and onClick acts only on R.id.add.
        view.findViewById(R.id.add).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new MomentAdapter(this));
        // A null answer, such as from a failed call, leaves the list and the empty view as they
        // were.
        AuthObserver<Map<String, List<Post>>> loader = new AuthObserver<Map<String, List<Post>>>() {
            @Override
            public void onResult(int code, Map<String, List<Post>> data) {
                if (data == null) {
                    return;
                }
                // the answer groups the posts by poster
                List<Post> posts = new ArrayList<>();
                for (List<Post> list : data.values()) {
                    posts.addAll(list);
                }
                // Descending by since: posts with since 300, 100 and 200 end up as 300, 200, 100.
                // Equal values keep their merged order, because Collections.sort is stable.
                Collections.sort(posts, new Comparator<Post>() {
                    @Override
                    public int compare(Post a, Post b) {
                        return Long.compare(b.since, a.since);
                    }
                });
                adapter.setItems(posts);
                // INVISIBLE keeps the empty view's space in the layout while there are posts.
                emptyView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        };
        ApiClient.applySchedulers(ApiClient.apiService.getMoments()).subscribe(loader);
        // The subscriber itself is the Disposable stored, put there after subscribe.
        disposables.put(0, loader);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add) {
            // A new dialog for each tap; its listener tells it which list the moment goes to.
            EditorDialog dialog = new EditorDialog(getActivity());
            dialog.layoutRes = R.layout.dialog_editor;
            dialog.titleRes = R.string.moment_publish;
            dialog.listener = new EditorListener(this);
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only in onDestroy; the loader holds this fragment's adapter and emptyView until
        // then.
        disposables.clear();
    }
}
