/*
 * Loads the country list from the backend once the view exists, sorts it by pinyin or English
 * name, and feeds SectionInfoAdapter rows that put one letter header before each section of
 * countries. Each country row keeps the country's position in the sorted countries list, so a
 * tapped row maps back to its CountryCode in handleEvent. The fetch is held in requests under key
 * 0, and requests is cleared in onDestroyView.
 */
package app.core.main.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.base.BaseListFragment;
import app.base.TaskQueue;
import app.mobilelogin.SectionInfoAdapter;
import app.model.CountryCode;
import app.model.IndexedName;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;

/**
 * The country list of the mobile page, in alphabetical sections. A pick goes to the host as event
 * 104 with the CountryCode; back closes the page through event 1.
 */
public class CountryFragment extends BaseListFragment {
    public final TaskQueue requests = new TaskQueue(1);
    public final List<CountryCode> countries = new ArrayList<>();
    public SectionInfoAdapter adapter;

    public static String displayName(CountryCode cc) {
        // The name shown and handed on with a pick follows the locale: the English name in an
        // English locale, the Chinese name otherwise.
        return AppHelper.isEnglishLocale() ? cc.nameEN : cc.nameCN;
    }

    public static String sortKey(CountryCode cc) {
        // Countries without pinyin sort and group by their English name, so both kinds share one
        // alphabetical order.
        return cc.pinyin != null ? cc.pinyin : cc.nameEN;
    }

    /**
     * One header row (index -1) per first letter, then a row per country whose index points into
     * countries.
     */
    public void showCountries(List<CountryCode> list) {
        countries.clear();
        countries.addAll(list);
        // Sorting comes before the rows are built, so row indexes point into the sorted order, not
        // the order the server sent.
        Collections.sort(countries, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode a, CountryCode b) {
                // Case is ignored, so a lowercase pinyin key and a capitalized English name
                // interleave by letter alone.
                return sortKey(a).compareToIgnoreCase(sortKey(b));
            }
        });
        List<IndexedName> rows = new ArrayList<>();
        // Starts empty, so the first country always opens a section.
        String section = "";
        for (int i = 0; i < countries.size(); i++) {
            CountryCode cc = countries.get(i);
            // The section letter is the sort key's first character, upper-cased; a header row is
            // added each time it differs from the previous country's. Example: keys Aodaliya,
            // Bahama, Baxi give rows A, Aodaliya, B, Bahama, Baxi.
            String letter = sortKey(cc).substring(0, 1).toUpperCase();
            if (!letter.equals(section)) {
                section = letter;
                rows.add(new IndexedName(letter, -1));
            }
            // The label is the display name followed by two spaces and the dialing zone, so zone
            // 86 shows as +86 after the name.
            rows.add(new IndexedName(displayName(cc) + "  +" + cc.phoneZone, i));
        }
        adapter.setItems(rows);
    }

    @Override
    public void handleEvent(int type, int position, Object data) {
        IndexedName row = (IndexedName) data;
        // Header rows carry index -1 and are ignored, so only country rows raise event 104.
        if (row.index >= 0) {
            CountryCode cc = countries.get(row.index);
            // The chosen country's sourceCode is overwritten with its display name before the
            // object goes to the host.
            cc.sourceCode = displayName(cc);
            dispatchEvent(104, 0, cc);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            dispatchEvent(1, 0, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_title_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // drawn over the mobile page, so it takes the touches and hides what lies below
        view.setBackgroundResource(R.color.color_window);
        view.setClickable(true);
        view.findViewById(R.id.back).setOnClickListener(this);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new SectionInfoAdapter(this);
        recyclerView.setAdapter(adapter);
        requests.put(0, ApiClient.applySchedulers(ApiClient.apiService.fetchCountries()).subscribeWith(new AuthObserver<List<CountryCode>>() {
            @Override
            public void onResult(int code, List<CountryCode> list) {
                // A null list leaves the adapter empty and shows no error.
                if (list != null) {
                    showCountries(list);
                }
            }
        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here ties the fetch to the view's lifetime rather than the fragment's.
        requests.clear();
    }
}
