/*
 * Keeps the message screen's send and add buttons in step with the input text: non-empty text
 * shows send and hides add, and empty text does the reverse. Only onTextChanged acts.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.brivanix.kuaibao.msg.MessageActivity;

public class MessageInputWatcher implements TextWatcher {

    public final MessageActivity activity;

    public MessageInputWatcher(final MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Exactly one of the two buttons is visible after each change; for example, deleting the
        // last character brings back the add button.
        if (text.length() > 0) {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.addButton.setVisibility(View.GONE);
        } else {
            activity.sendButton.setVisibility(View.GONE);
            activity.addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
