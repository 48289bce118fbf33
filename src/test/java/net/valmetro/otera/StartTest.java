package net.valmetro.otera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

/** A0: the launcher activity opens the home screen. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensHomeScreenWithItsSearchForm() {
        launch();

        assertTrue(current() instanceof TopFragment);
        assertEquals("お寺がいいね", activity.getActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.adView));
        Spinner kind = activity.findViewById(R.id.spinner);
        assertEquals("お寺名で検索", kind.getSelectedItem());
        Spinner prefecture = activity.findViewById(R.id.prefectureSpinner);
        assertEquals(49, prefecture.getCount());
        // The start records the first boot day once, for the collapsible banner rule.
        assertEquals(8, prefs().getString("firstBootDate", "").length());
    }
}
