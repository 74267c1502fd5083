/*
 * Receives the five strings from StorageInfoTask, stores them in the activity's category adapter
 * and redraws it; a null list, or one of any other size, is ignored and the rows stay as they
 * were.
 */
package app.localfile;

import com.brivanix.kuaibao.localfile.FileActivity;

import java.util.List;

public class VolumeListConsumer implements io.reactivex.functions.Consumer {

    public final FileActivity activity;

    public VolumeListConsumer(FileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object o) throws Exception {
        List<String> infos = (List<String>) o;
        if (infos != null && infos.size() == 5) {
            FileCategoryAdapter categoryAdapter = activity.categoryAdapter;
            categoryAdapter.volumeInfos = infos;
            if (infos.size() == 5) {
                categoryAdapter.notifyDataSetChanged();
            }
        }
    }
}
