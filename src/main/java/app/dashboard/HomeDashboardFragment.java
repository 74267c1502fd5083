/*
 * Dashboard list of the home users: it supplies the home uid list and selects list type 1.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.media.cache.ContactRepository;

public class HomeDashboardFragment extends AbstractDashboardFragment {
    @Override
    public List<String> getUidList() {
        return ContactRepository.homeUids;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Set before super runs, because super builds the adapter and starts the fetches with
        // listType.
        listType = 1;
        super.onViewCreated(view, savedInstanceState);
    }
}
