package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.util.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    private final Locale before = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(before);
    }

    @Test
    public void aChosenLanguageIsAppliedAtTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView list = open().findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageview_select).performClick();

        // what MyApplication does at start
        AppHelper.applySavedLanguage(app);
        assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
        assertTrue(open().<RecyclerView>findViewById(R.id.list).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.imageview_select).isSelected());
    }

    private static LanguageActivity open() {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        return activity;
    }
}
