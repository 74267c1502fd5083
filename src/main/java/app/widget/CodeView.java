/*
 * Looks up the TextView with id code once, in the constructor, and setCode writes into it. The
 * root view must contain that id.
 */
package app.widget;

import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

/**
 * Shows an invite or care code in the code view of the layout it is given.
 */
public class CodeView {
    public final TextView codeView;

    public CodeView(View root) {
        codeView = root.findViewById(R.id.code);
    }

    public void setCode(String code) {
        codeView.setText(code);
    }
}
