package app.language;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.util2.AppUtils;

import java.util.Arrays;

/**
 * The app's language: English, Chinese or the system's. The choice is kept as pref_app's
 * "language", which AppHelper.applySavedLanguage applies at the next start.
 */
public class LanguageActivity extends BaseActivity implements ItemEventListener {

    public static final String[] languages = {"English", "Chinese", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_list);
        findViewById(R.id.back).setOnClickListener(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        LanguageAdapter adapter = new LanguageAdapter(this);
        for (String language : languages) {
            adapter.add(language);
        }
        adapter.selectedPosition = Arrays.asList(languages)
                .indexOf(AppUtils.getStringPref(this, "pref_app", "language", ""));
        list.setAdapter(adapter);
    }

    /**
     * Event 3 is a tap on a row's select icon.
     */
    @Override
    public void onItemEvent(int type, int position, Object data) {
        if (type == 3) {
            AppUtils.putStringPref(this, "pref_app", "language", (String) data);
        }
    }
}
