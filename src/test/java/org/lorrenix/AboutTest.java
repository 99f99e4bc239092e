/*
 * Drives the About screen under Robolectric. It checks the version line and follows the rules
 * button to a rules screen that must build. It then writes two log lines and opens the log screen
 * to see the newer line listed above the older one.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.AboutActivity;
import org.lorrenix.activity.LoggerActivity;
import org.lorrenix.activity.RulesActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutShowsVersionAndOpensRulesAndLogNewestFirst() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Expects the localized version string filled with BuildConfig's version name, so editing
        // that string resource breaks this check.
        assertEquals("Версия " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());

        about.findViewById(R.id.rulesButton).performClick();
        Intent rules = shadowOf(about).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), rules.getComponent().getClassName());
        // Building the started rules screen shows that it accepts the intent the button sent.
        Robolectric.buildActivity(RulesActivity.class, rules).setup();

        Logger.info("older line");
        Logger.warn("newer line");
        about.findViewById(R.id.loggerButton).performClick();
        LoggerActivity logger = Robolectric.buildActivity(LoggerActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ListView lines = logger.findViewById(R.id.loggerLinesListView);
        // Each index stays -1 if its line is missing, and then the final check fails either way.
        int older = -1, newer = -1;
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            String line = (String) lines.getAdapter().getItem(i);
            if (line.endsWith("INFO: older line")) {
                older = i;
            }
            if (line.endsWith("WARN: newer line")) {
                newer = i;
            }
        }
        // Newest first: the WARN line, written second, must sit at a lower index than the INFO
        // line.
        assertTrue(newer >= 0 && newer < older);
    }
}
