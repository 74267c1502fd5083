/*
 * Text-entry dialog whose OK button posts the trimmed text as a new moment. It reaches the moment
 * list through the listener's fragment. bindViews wires the buttons, title, input type and length
 * limit. onClick sends the request, inserts the post at the top of the list without waiting for
 * the server, and closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.chat.ui.SendCallback;
import app.model.Post;
import app.model.UserProfile;
import app.moment.MomentFragment;
import app.net.ApiClient;

public class EditorDialog extends BaseDialog implements TextWatcher {
    /**
     * Has no methods. onClick casts it to MomentFragment.EditorListener to reach the list.
     */
    public interface OnSubmitListener {
    }

    public EditText editText;
    public int titleRes;
    public int inputType;
    public int maxLength;

    public View okButton;

    public OnSubmitListener listener;

    public EditorDialog(Activity activity) {
        super(activity);
        animationRes = R.style.EditorAnimation;
    }

    @Override
    public void bindViews() {
        View v = dialog.findViewById(R.id.ok);
        if (v != null) {
            v.setOnClickListener(this);
        }
        // Kept for onTextChanged, which enables it only while the text is non-empty.
        okButton = v;

        v = dialog.findViewById(R.id.cancel);
        if (v != null) {
            v.setOnClickListener(this);
        }
        if (titleRes != 0) {
            ((TextView) dialog.findViewById(R.id.title)).setText(titleRes);
        }

        editText = dialog.findViewById(R.id.editor);
        // Zero keeps the layout's input type. A positive maxLength replaces any existing filters
        // with a single length filter.
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            switch (v.getId()) {
                case R.id.ok:
                    if (listener != null) {
                        // The listener must be a MomentFragment.EditorListener, since the cast fails
                        // for any other type.
                        MomentFragment.EditorListener editorListener = (MomentFragment.EditorListener) listener;
                        String text = editText.getText().toString().trim();
                        boolean posted = false;
                        // Text that is empty after trimming sends nothing and leaves the dialog
                        // open.
                        if (!text.isEmpty()) {
                            // publish the text as a new moment and show it at the top of the list
                            MomentFragment composer = editorListener.fragment;
                            Post post = new Post();
                            post.data.text = text;
                            post.data.type = 1;
                            post.since = System.currentTimeMillis();
                            post.poster = UserProfile.currentUid;
                            io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.publishMoment(post));
                            // The callback is stored in the fragment's slot 2, so the fragment's
                            // own cleanup disposes it.
                            SendCallback callback = new SendCallback(composer, post);
                            request.subscribe(callback);
                            composer.disposables.put(2, callback);
                            // The post is shown at the top before the server replies; the empty
                            // view is hidden because the list now has a row.
                            composer.adapter.insert(0, post);
                            composer.recyclerView.scrollToPosition(0);
                            composer.emptyView.setVisibility(View.INVISIBLE);
                            posted = true;
                        }
                        if (posted) {
                            dialog.dismiss();
                        }
                    }
                    break;
                case R.id.cancel:
                    dialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (okButton != null) {
            // Uses the untrimmed length, so whitespace alone enables OK, but onClick still refuses
            // to post it.
            okButton.setEnabled(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
