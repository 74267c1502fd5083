/*
 * Builds a vertical, centered pair of an image above a line of text in the major text color, both
 * filled from resource ids, and shows selection twice over: as the view's selected state and as a
 * divider-colored background that is dropped again on deselection.
 */
package com.brivanix.kuaibao.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

/**
 * A role to choose in the quick profile: its picture over its name, shaded while chosen.
 */
public class RoleView extends LinearLayout {
    public final ImageView avatar;
    public final TextView name;

    public RoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        avatar = new ImageView(context);
        addView(avatar);
        name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(getResources().getColor(R.color.textMajor, null));
        addView(name);
    }

    public void setAvatar(int resId) {
        avatar.setImageResource(resId);
    }

    public void setName(int resId) {
        name.setText(resId);
    }

    /**
     * Background resource 0 removes the background, so a deselected role shows whatever lies
     * behind it.
     */
    public void setSelStatus(boolean selected) {
        setSelected(selected);
        setBackgroundResource(selected ? R.color.divider : 0);
    }
}
