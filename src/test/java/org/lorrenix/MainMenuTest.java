/*
 * Checks which main-menu buttons MainActivity shows when no user is signed in, and that the resume
 * button appears once a quick game has been started. The game is started through
 * StartSimpleGameActivity, built from the intent the menu launched.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.StartSimpleGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void menuOffersExtraSettingsWithoutUsersAndResumeOnceAGameHasBegun() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.extraSettingsButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.usersButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.favoritesButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.resumeGameButton).getVisibility());

        main.findViewById(R.id.newGameButton).performClick();
        // Building the screen from the started intent gives it whatever extras the menu put there.
        StartSimpleGameActivity start = Robolectric.buildActivity(StartSimpleGameActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.newSimpleGameButton).performClick();
        assertEquals(MoveActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming the menu lets it refresh its buttons now that a game exists.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.resumeGameButton).getVisibility());
    }
}
