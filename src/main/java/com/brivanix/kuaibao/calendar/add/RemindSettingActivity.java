/*
 * Supplies the reminder lead-time choices, read from the string array cal_remind_period, to the
 * shared property selector, which shows them under the reminder title and returns the pick.
 */
package com.brivanix.kuaibao.calendar.add;

import com.brivanix.kuaibao.gp.R;

import app.calendar.ui.CalendarPropertySelectActivity;
import app.model.RepeatRule;

import java.util.List;

/**
 * Chooses how long before an event its reminder comes, in the order of RepeatRule.reminderMinutes.
 */
public class RemindSettingActivity extends CalendarPropertySelectActivity {

    @Override
    public int getTitleResId() {
        return R.string.label_reminder;
    }

    @Override
    public List<RepeatRule> getOptions() {
        return optionsOf(R.array.cal_remind_period);
    }
}
