/*
 * Base page for choosing one option of a calendar property from a list. Subclasses supply the
 * title and options; onCreate builds the list around the selection passed in the intent, a tapped
 * row moves the selection, and the finish button returns the chosen index and text through
 * setResult before closing. The back button closes without setting any result.
 */
package app.calendar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.model.RepeatRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历属性选择的基类.
 */
public abstract class CalendarPropertySelectActivity extends BaseActivity implements ItemEventListener {
    /**
     * Index of the chosen row, always assigned together with adapter.selectedPosition.
     */
    public int selectedIndex;
    /**
     * Text of the chosen option, kept in step with selectedIndex.
     */
    public String selectedContent;
    public RecyclerView recyclerView;
    public PropertyAdapter adapter;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_image_view:
                finish();
                break;
            case R.id.right_text_view: {
                // setSelectionResult only sets the result; this finish call is what closes the
                // page.
                setSelectionResult();
                finish();
            }
            break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * The caller reads the choice under "selectedPosition" and "selectedContent" with RESULT_OK.
     */
    public void setSelectionResult() {
        Intent data = new Intent();
        data.putExtra("selectedPosition", selectedIndex);
        data.putExtra("selectedContent", selectedContent);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_property_select);
        findViewById(R.id.left_image_view).setOnClickListener(this);
        TextView btn = findViewById(R.id.right_text_view);
        btn.setText(R.string.comm_finish);
        btn.setOnClickListener(this);
        ((TextView) findViewById(R.id.center_text_view)).setText(getTitleResId());
        // The starting selection comes from the intent and defaults to the first option.
        selectedIndex = getIntent().getIntExtra("extra_key_selected_item", 0);
        recyclerView = findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new PropertyAdapter(this);
        recyclerView.setAdapter(adapter);
        // Options are added before the position is set and the list is redrawn, so the starting
        // row shows as chosen.
        adapter.addAll(getOptions());
        adapter.selectedPosition = selectedIndex;
        adapter.notifyDataSetChanged();
        // Seeding the text from the starting option means finishing without a tap still returns
        // both index and text.
        selectedContent = adapter.getItem(selectedIndex).content;
    }

    @Override
    public void onItemEvent(int what, int position, Object data) {
        // 属性选项被选中
        selectedIndex = position;
        // data must be a RepeatRule, the option of the tapped row.
        RepeatRule item = (RepeatRule) data;
        selectedContent = item.content;
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
        // Runs after index, text and highlight are updated, so an override sees the new choice.
        onSelectionChanged();
    }

    /**
     * String resource shown as the page title.
     */
    public abstract int getTitleResId();

    /**
     * Called once, in onCreate, to fill the list.
     */
    public abstract List<RepeatRule> getOptions();

    /**
     * The entries of a string array as options.
     */
    public List<RepeatRule> optionsOf(int arrayRes) {
        // One option per array entry in array order, so an entry's array index equals its list
        // position.
        List<RepeatRule> options = new ArrayList<>();
        for (String content : getResources().getStringArray(arrayRes)) {
            options.add(new RepeatRule(content));
        }
        return options;
    }

    /**
     * Empty by default; called after every tap on a row.
     */
    public void onSelectionChanged() {
    }

}
