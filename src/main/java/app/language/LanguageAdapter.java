/*
 * Binds language choices to rows of a single-selection list, each showing a localized name and a
 * select icon. Icon taps go out as event 3 and other taps as event 1 through the shared listener.
 * The holder takes event 3 back with a Boolean to set the icon's selected state.
 */
package app.language;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.adapter.SingleSelectAdapter;

public class LanguageAdapter extends SingleSelectAdapter {

	public LanguageAdapter(ItemEventListener l) {
		super(l);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new LanguageViewHolder(createItemView(parent, R.layout.language_adapter_item), this);
	}

	public static class LanguageViewHolder extends ItemViewHolder {
		public final TextView langName;
		public final ImageView selectIcon;

		public LanguageViewHolder(View itemView, ItemEventListener l) {
			super(itemView, l);
			langName = itemView.findViewById(R.id.textview_langname);
			selectIcon = itemView.findViewById(R.id.imageview_select);
			selectIcon.setOnClickListener(this);
		}

		@Override
		public void onNotify(int event, int code, Object obj) {
			switch (event) {
			case 3:
				// The cast requires obj to be a Boolean for event 3; other events are ignored.
				selectIcon.setSelected((Boolean) obj);
				break;
			}
		}

		@Override
		public void setData(Object item) {
			data = item;
			String lang = (String) item;
			int langId;
            // Only the exact keys English and Chinese get their own label; the empty key and any
            // unknown value fall back to the follow-system label.
            switch (lang) {
                case "English":
                    langId = R.string.setlanguage_lang_en;
                    break;
                case "Chinese":  
                    langId = R.string.setlanguage_lang_zh;
                    break;
                case "":
                    langId = R.string.setlanguage_follow_system;
                    break;
                default:
                    langId = R.string.setlanguage_follow_system;
                    break;
            }
			langName.setText(langId);
		}

		@Override
		public void onClick(View v) {
			if (v == selectIcon) {
				dispatchEvent(3);
				// Marked selected locally right away; clearing the icon on other rows is left to
				// onNotify.
				selectIcon.setSelected(true);
			} else {
				dispatchEvent(1);
			}
		}
	}
}
