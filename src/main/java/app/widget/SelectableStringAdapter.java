/*
 * Adapter for a popup list of strings. The row whose text equals selectedValue is drawn in a
 * different colour, and the divider is hidden under the last row. Rows are recycled through a
 * ViewHolder stored in each view's tag.
 */
package app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.util2.AppUtils;

public class SelectableStringAdapter extends ContextListAdapter<String> {

    /**
     * Compared with equals against each row's text. A null value passed to the constructor means
     * no row is highlighted.
     */
    public String selectedValue = "";

    public SelectableStringAdapter(Context context, String value) {
        super(context);
        this.selectedValue = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise its holder is read
        // back from the tag.
        if (convertView == null) {
            convertView = View.inflate(contextRef.get(), R.layout.listitem_popwindow_list, null);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.textview);
            holder.divider = convertView.findViewById(R.id.view_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String text = getItem(position);
        // Null or empty items skip binding, so a recycled row keeps its previous text, colour and
        // divider.
        if (!TextUtils.isEmpty(text)) {
            if (text.equals(selectedValue)) {
                holder.textView.setTextColor(AppUtils.getColor(R.color.textMain1));
            } else {
                holder.textView.setTextColor(AppUtils.getColor(R.color.textMajor));
            }
            holder.textView.setText(text);
            // Only the last row hides its divider. Every other row sets it visible again, because
            // a recycled view may have been the last row before.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView textView;
        public View divider;
    }
}
