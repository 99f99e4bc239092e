package org.lorrenix.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.lorrenix.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for a device: starts the app in its host, Robolectric, which creates the application
 * and the launcher activity, then prints the main screen's visible controls and exits. It does
 * the host's part only; everything shown comes from the app's own code. It also starts the
 * stand-in for the game's server on this machine and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) throws IOException {
        GameServer server = GameServer.start(GameServer.PORT);
        System.setProperty("org.lorrenix.websiteUrl", server.getUrl());
        System.out.println("Stand-in for the game's server on " + server.getUrl());
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric leaves non-daemon threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(main.getTitle());
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
