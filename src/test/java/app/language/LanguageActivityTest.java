/*
 * Checks that a language picked in LanguageActivity takes effect only when the application is
 * created again. titleAfterRestart taps a row, reruns Application.onCreate and reads the title of
 * a new LimitActivity. Row 1 gives the Chinese title and stays marked selected, and row 0 switches
 * back to English. The JVM default Locale is restored after each test so a chosen language does
 * not leak into other tests.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.setting.LimitActivity;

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
        assertEquals("权限", titleAfterRestart(1));
        assertTrue(open().<RecyclerView>findViewById(R.id.list).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.imageview_select).isSelected());
        assertEquals("Permissions", titleAfterRestart(0));
    }

    private static String titleAfterRestart(int row) {
        RecyclerView list = open().findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imageview_select).performClick();
        // the process starts again as MyApplication starts it
        RuntimeEnvironment.getApplication().onCreate();
        // A fresh LimitActivity is built after onCreate so that its title resolves in the newly
        // applied language.
        return Robolectric.setupActivity(LimitActivity.class).<TextView>findViewById(R.id.title).getText().toString();
    }

    private static LanguageActivity open() {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Measured and laid out by hand because findViewHolderForAdapterPosition returns null for
        // rows that have not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        return activity;
    }
}
