package org.lorrenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests that play moves: the host is told about media, so the violation sound loads,
 * and a move timer stopped at the end of a test posts its last updates before the next test.
 */
public abstract class GameTest {
    @Before
    public void tellTheHostAboutMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void letTheTimersEnd() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
