/*
 * Supplies the two options to CalendarPropertySelectActivity and reacts to the selection. Choosing
 * the end-date option opens a year-month-day DateTimePicker that starts at the event's date, and
 * the day picked sets endTime and the option's shown text. setSelectionResult hands endTime back
 * with RESULT_OK.
 */
package com.brivanix.kuaibao.calendar.add;

import android.content.Intent;

import com.brivanix.kuaibao.gp.R;

import app.calendar.ui.CalendarPropertySelectActivity;
import app.core.kit.calendar.picker.DateTimePicker;
import app.core.kit.calendar.picker.config.DateTimePickerConfig;
import app.core.kit.calendar.picker.data.PickerMode;
import app.core.kit.calendar.picker.data.TimeKey;
import app.core.kit.calendar.picker.listener.OnTimeSelectListener;
import app.model.RepeatRule;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Chooses when a repeat stops: never, or after a day picked from the event's date (extra
 * "date_time") on. The result's "endTime" is the last millisecond of that day, or 0 for never.
 */
public class FinishSettingActivity extends CalendarPropertySelectActivity implements OnTimeSelectListener {
    public long endTime;
    public DateTimePicker datePicker;

    @Override
    public int getTitleResId() {
        return R.string.label_end_repeat;
    }

    @Override
    public List<RepeatRule> getOptions() {
        List<RepeatRule> options = new ArrayList<>();
        options.add(new RepeatRule(getString(R.string.repeat_never_stop)));
        options.add(new RepeatRule(getString(R.string.repeat_end_date)));
        return options;
    }

    /**
     * The second option asks for the day.
     */
    @Override
    public void onSelectionChanged() {
        // endTime is reset on every selection change, so choosing never leaves 0, and choosing the
        // date option starts from 0 until a day is picked.
        endTime = 0;
        if (selectedIndex != 1) {
            return;
        }
        // The extra must hold a LocalDate; its start of day is both the earliest day allowed and
        // the day first shown.
        long from = ((LocalDate) getIntent().getSerializableExtra("date_time")).toDateTimeAtStartOfDay().getMillis();
        DateTimePickerConfig config = new DateTimePickerConfig();
        config.listener = this;
        config.cancelText = getString(R.string.comm_cancel);
        config.confirmText = getString(R.string.common_sure);
        config.title = getString(R.string.label_end_repeat);
        config.yearUnit = getString(R.string.year);
        config.monthUnit = getString(R.string.month);
        config.dayUnit = getString(R.string.day);
        config.mode = PickerMode.YEAR_MONTH_DAY;
        config.minTime = new TimeKey(from);
        // fifty years ahead, as for the event itself
        config.maxTime = new TimeKey(1576800000000L + from);
        config.selectedTime = new TimeKey(from);
        datePicker = new DateTimePicker();
        datePicker.config = config;
        datePicker.show(getSupportFragmentManager(), "finish");
    }

    @Override
    public void onTimeSelected(DateTimePicker picker, long timeMillis) {
        // Moves to the next day's midnight and steps back one millisecond, so picking 5 June gives
        // 5 June 23:59:59.999 local time, whatever time of day the picker returned.
        endTime = new LocalDate(timeMillis).plusDays(1).toDateTimeAtStartOfDay().getMillis() - 1;
        // Only row 1 changed, so only that row is rebound.
        adapter.getItem(1).content = AppUtils.formatDateTime(endTime, true);
        adapter.notifyItemChanged(1);
    }

    @Override
    public void setSelectionResult() {
        Intent data = new Intent();
        data.putExtra("endTime", endTime);
        // Always RESULT_OK, with endTime 0 standing for never.
        setResult(RESULT_OK, data);
    }
}
