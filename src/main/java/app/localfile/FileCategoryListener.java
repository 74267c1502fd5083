/*
 * Turns a tap on a category row into opening that category: the row position 0 to 4 goes straight
 * to FileActivity.openCategory, and the action code and data are ignored.
 */
package app.localfile;

import com.brivanix.kuaibao.localfile.FileActivity;

import app.adapter.ItemEventListener;

public class FileCategoryListener implements ItemEventListener {

    public final FileActivity activity;

    public FileCategoryListener(FileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemEvent(int action, int position, Object data) {
        // Any other position, such as -1 when the row is no longer bound, does nothing.
        switch (position) {
            case 0:
                FileActivity.openCategory(activity, 0);
                break;
            case 1:
                FileActivity.openCategory(activity, 1);
                break;
            case 2:
                FileActivity.openCategory(activity, 2);
                break;
            case 3:
                FileActivity.openCategory(activity, 3);
                break;
            case 4:
                FileActivity.openCategory(activity, 4);
                break;
        }
    }
}
