/*
 * Builds old databases by hand and opens them with AppDbHelper. Version 32 is upgraded to 40 and
 * keeps its game row. Versions 31 and 41 lose their rows, are rebuilt at 40, and still take a new
 * game.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Game;
import org.lorrenix.model.UserLogEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * The app's start-up sync threads each open the database as they begin; once they have, none
     * opens it again to recreate it under the old one built here.
     */
    @Before
    public void letTheStartUpThreadsOpenTheDatabase() throws InterruptedException {
        Thread.sleep(500);
    }

    /** A database as version 32 of the app left it, with one game in it. */
    private static Context oldDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes every call start from an empty file, which matters in the loop that
        // builds two in a row.
        context.deleteDatabase("hat42.db");
        SQLiteDatabase db = context.openOrCreateDatabase("hat42.db", Context.MODE_PRIVATE, null);
        // Only the tables the checks touch are made. This Game table has no team-mode or
        // extra-time columns, so the upgrade must add them with defaults of false and 0.
        db.execSQL("CREATE TABLE Game (id INTEGER PRIMARY KEY, uid TEXT NULL DEFAULT NULL, dictionaries TEXT NOT NULL,"
                + " explainingPlayerIndex INTEGER NOT NULL DEFAULT 0, guessingPlayerIndexOffset INTEGER NOT NULL DEFAULT 1,"
                + " moveDurationSeconds INTEGER NOT NULL, roundCount INTEGER NOT NULL DEFAULT 0,"
                + " dontReturnWords INTEGER NOT NULL DEFAULT 0, dontPublishGame INTEGER NOT NULL DEFAULT 0,"
                + " attemptId INTEGER NULL DEFAULT NULL, moveId INTEGER NULL DEFAULT NULL, finished INTEGER NOT NULL DEFAULT 0,"
                + " uploaded INTEGER NOT NULL DEFAULT 0, creationTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE Favorite (id INTEGER PRIMARY KEY, word TEXT NOT NULL)");
        // Non-default values for game 7 let the reads after the upgrade tell kept data apart from
        // column defaults.
        db.execSQL("INSERT INTO Game (id, dictionaries, moveDurationSeconds, roundCount, finished) VALUES (7, '010000', 40, 2, 1)");
        // The helper compares this version number to decide whether to upgrade or recreate.
        db.setVersion(version);
        db.close();
        return context;
    }

    @Test
    public void version32IsUpgradedStepByStepAndKeepsItsRows() {
        AppDbHelper helper = new AppDbHelper(oldDatabase(32));
        // SQLiteOpenHelper opens the file lazily, so this find is what runs the upgrade.
        Game game = helper.getGameDao().find(7);
        assertEquals("010000", game.getDictionaries());
        assertEquals(40, game.getMoveDurationSeconds());
        assertFalse(game.isTeamMode());
        assertEquals(0, game.getExtraTimeEndedSeconds());
        // Creating a log entry shows that the upgraded log table exists and stores the level by
        // its enum name.
        assertEquals(UserLogEntry.Level.HARD.name(), helper.getUserLogEntryDao().create(UserLogEntry.Level.HARD, "x").getLevel());
        assertEquals(40, helper.getReadableDatabase().getVersion());
        helper.close();
    }

    @Test
    public void olderAndNewerDatabasesAreRecreated() {
        for (int version : new int[]{31, 41}) {
            AppDbHelper helper = new AppDbHelper(oldDatabase(version));
            // The missing game shows the file was rebuilt, not upgraded.
            assertNull(helper.getGameDao().find(7));
            helper.getGameDao().create("010000", 1, 30, false, false, true, 3, true);
            assertEquals(40, helper.getReadableDatabase().getVersion());
            helper.close();
        }
    }
}
