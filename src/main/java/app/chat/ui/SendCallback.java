/*
 * Settles a post that is already shown in the MomentFragment's list while its request runs.
 */
package app.chat.ui;

import com.brivanix.kuaibao.gp.R;

import app.model.Post;
import app.moment.MomentFragment;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * The answer to a published moment: the shown post takes the id the server gave it; a post the
 * server did not take leaves the list again.
 */
public class SendCallback extends AuthObserver<Post> {

    public final MomentFragment composer;
    public final Post post;

    public SendCallback(MomentFragment composer, Post post) {
        this.composer = composer;
        this.post = post;
    }

    @Override
    public void onResult(int code, Post data) {
        if (data != null) {
            post.id = data.id;
        } else {
            composer.adapter.remove(post);
            AppUtils.showShortToast(R.string.network_error);
        }
    }
}
