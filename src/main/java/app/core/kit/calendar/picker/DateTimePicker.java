/*
 * The host fills a DateTimePickerConfig and sets config before the view is created, because
 * onCreateView reads its fields. The wheels are built in order (year, month, day, then hour and
 * minute), each followed by its unit label. Any wheel change reads the whole date back with
 * getSelectedTime and shows it again with showTime, so the day range and the bounds hold after
 * every turn.
 */
package app.core.kit.calendar.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivanix.kuaibao.gp.R;

import app.core.kit.calendar.picker.config.DateTimePickerConfig;
import app.core.kit.calendar.picker.data.PickerMode;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A dialog of wheels for year, month and day, and in mode ALL with showTime also hour and minute.
 * The wheels start at the config's selectedTime and never leave minTime..maxTime; OK hands the
 * chosen time to the config's listener.
 */
public class DateTimePicker extends DialogFragment implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    public DateTimePickerConfig config;
    public NumberPicker yearWheel;
    public NumberPicker monthWheel;
    public NumberPicker dayWheel;
    public NumberPicker hourWheel;
    public NumberPicker minuteWheel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_time_picker, container, false);
        TextView title = view.findViewById(R.id.title);
        title.setText(config.title);
        title.setTextColor(config.textColor);
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setText(config.cancelText);
        cancel.setTextColor(config.hintColor);
        cancel.setOnClickListener(this);
        TextView ok = view.findViewById(R.id.ok);
        ok.setText(config.confirmText);
        ok.setTextColor(config.textColor);
        ok.setOnClickListener(this);
        view.findViewById(R.id.divider).setBackgroundColor(config.dividerColor);

        ViewGroup wheels = view.findViewById(R.id.wheels);
        // The year wheel spans the years of minTime and maxTime. The day wheel starts at 31 days
        // and showTime narrows it.
        yearWheel = addWheel(wheels, new DateTime(config.minTime.millis).getYear(), new DateTime(config.maxTime.millis).getYear(), config.yearUnit);
        monthWheel = addWheel(wheels, 1, 12, config.monthUnit);
        dayWheel = addWheel(wheels, 1, 31, config.dayUnit);
        // Time wheels appear only when both conditions hold; otherwise hourWheel and minuteWheel
        // stay null.
        if (config.mode == PickerMode.ALL && config.showTime) {
            hourWheel = addWheel(wheels, 0, 23, config.hourUnit);
            minuteWheel = addWheel(wheels, 0, 59, config.minuteUnit);
        }
        showTime(config.selectedTime.millis);
        return view;
    }

    /**
     * Adds the wheel and then its unit label to the same container, so each label sits right after
     * its wheel.
     */
    public NumberPicker addWheel(ViewGroup wheels, int min, int max, String unit) {
        NumberPicker wheel = new NumberPicker(wheels.getContext());
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setOnValueChangedListener(this);
        wheels.addView(wheel);
        TextView unitView = new TextView(wheels.getContext());
        unitView.setText(unit);
        unitView.setTextColor(config.textColor);
        unitView.setTextSize(config.textSize);
        wheels.addView(unitView);
        return wheel;
    }

    /**
     * Turns the wheels to the time, first brought within minTime..maxTime; the day wheel ends at
     * the last day of the month shown.
     */
    public void showTime(long millis) {
        // A time outside the bounds, such as the first selection, snaps to minTime or maxTime
        // first.
        DateTime time = new DateTime(Math.max(config.minTime.millis, Math.min(config.maxTime.millis, millis)));
        yearWheel.setValue(time.getYear());
        monthWheel.setValue(time.getMonthOfYear());
        // The day range is set before the day, so the month's last day is always allowed; a
        // February of a leap year allows 29.
        dayWheel.setMaxValue(time.dayOfMonth().getMaximumValue());
        dayWheel.setValue(time.getDayOfMonth());
        if (hourWheel != null) {
            hourWheel.setValue(time.getHourOfDay());
            minuteWheel.setValue(time.getMinuteOfHour());
        }
    }

    /**
     * The time on the wheels within minTime..maxTime; a day past the month's end is its last day,
     * and without time wheels the time is the start of the day.
     */
    public long getSelectedTime() {
        // Day 1 always exists, so the month can be built before the day is checked. Example: 31 on
        // the wheel with month 2 of 2023 gives min(31, 28) = 28.
        LocalDate month = new LocalDate(yearWheel.getValue(), monthWheel.getValue(), 1);
        DateTime time = month.withDayOfMonth(Math.min(dayWheel.getValue(), month.dayOfMonth().getMaximumValue())).toDateTimeAtStartOfDay();
        if (hourWheel != null) {
            time = time.plusHours(hourWheel.getValue()).plusMinutes(minuteWheel.getValue());
        }
        // This repeats showTime's clamp, so a date put together on the wheels past maxTime is
        // reported as maxTime.
        return Math.max(config.minTime.millis, Math.min(config.maxTime.millis, time.getMillis()));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        showTime(getSelectedTime());
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss, but only OK reports, and it calls the listener before the dialog
        // closes.
        if (v.getId() == R.id.ok) {
            config.listener.onTimeSelected(this, getSelectedTime());
        }
        dismiss();
    }
}
