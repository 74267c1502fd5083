/*
 * Supplies the repeat choices, read from the string array cal_repeat, to the shared property
 * selector, which shows them under the repeat title and returns the pick.
 */
package com.brivanix.kuaibao.calendar.add;

import com.brivanix.kuaibao.gp.R;

import app.calendar.ui.CalendarPropertySelectActivity;
import app.model.RepeatRule;

import java.util.List;

/**
 * Chooses how an event repeats, in the order of RepeatRule.repeatCodes.
 */
public class RepeatSettingActivity extends CalendarPropertySelectActivity {

    @Override
    public int getTitleResId() {
        return R.string.label_repeat;
    }

    @Override
    public List<RepeatRule> getOptions() {
        return optionsOf(R.array.cal_repeat);
    }
}
