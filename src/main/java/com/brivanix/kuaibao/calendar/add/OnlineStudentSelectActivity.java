/*
 * Builds the student choices from the group's members in member order, notes where the preselected
 * uid sits, and after a pick maps the chosen index back through the same member list to a uid, so
 * getOptions must run before setSelectionResult.
 */
package com.brivanix.kuaibao.calendar.add;

import com.brivanix.kuaibao.gp.R;

import app.calendar.ui.CalendarPropertySelectActivity;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.model.RepeatRule;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the online class's student among the members of the group "extra_key_group_id",
 * starting at "extra_key_selected_uid"; the result's "selectedContent" is the chosen uid.
 */
public class OnlineStudentSelectActivity extends CalendarPropertySelectActivity {
    /**
     * Filled by getOptions and read by setSelectionResult; option i is always member i here.
     */
    public List<UserProfile> members;

    @Override
    public int getTitleResId() {
        return R.string.label_student;
    }

    @Override
    public List<RepeatRule> getOptions() {
        members = UserCache.getMembers(ContactRepository.findGroup(getIntent().getStringExtra("extra_key_group_id")));
        // A null or unmatched uid never equals a member's uid, so the base's own starting index
        // then stays.
        String selectedUid = getIntent().getStringExtra("extra_key_selected_uid");
        List<RepeatRule> options = new ArrayList<>();
        for (UserProfile user : members) {
            // The base reads its starting index before asking for the options, so this one wins.
            if (user.uid.equals(selectedUid)) {
                selectedIndex = options.size();
            }
            options.add(new RepeatRule(ContactRepository.getDisplayName(user)));
        }
        return options;
    }

    @Override
    public void setSelectionResult() {
        // Set before the base call, so the result the base returns carries the member's uid rather
        // than the shown display name.
        selectedContent = members.get(selectedIndex).uid;
        super.setSelectionResult();
    }
}
