/*
 * Tests the app's sync with a GameServer: an uploaded game and log entry are marked on both sides,
 * a refresh brings user changes or drops a user, a login brings other users, and words a player
 * was shown in stored games are fetched and kept out of a new hat. Each test drives screens with
 * the Screens and UsersTest helpers, then polls the database through await, because uploads and
 * fetches finish on worker threads that post to the main looper. The nicknames differ from test to
 * test, since GameServer.addUser answers a nickname it already holds with an error.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.await;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.playMove;
import static org.lorrenix.UsersTest.logIn;
import static org.lorrenix.UsersTest.register;
import static org.lorrenix.UsersTest.send;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.AddUserActivity;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.UsersActivity;
import org.lorrenix.api.model.InteropAttempt;
import org.lorrenix.api.model.InteropGame;
import org.lorrenix.api.model.InteropMove;
import org.lorrenix.api.model.InteropPlayer;
import org.lorrenix.dao.UserDao;
import org.lorrenix.model.Game;
import org.lorrenix.model.HatItem;
import org.lorrenix.model.User;
import org.lorrenix.stubs.GameServer;
import org.lorrenix.util.DictionaryUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends GameTest {
    /**
     * The State is read afresh on each call, so the lambdas given to await see the current game
     * and database helper on every poll.
     */
    private static State state() {
        return ((App) RuntimeEnvironment.getApplication()).getState();
    }

    /** The users screen's add button, sending its code. */
    private static void addByCode(String code) {
        // A fresh UsersActivity each time; send returns once the form closes or shows an error, so
        // a rejected code fails the isFinishing assertion instead of hanging.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        users.findViewById(R.id.addUserButton).performClick();
        AddUserActivity add = next(users, AddUserActivity.class);
        send(add, R.id.addUserFormSecret, code, R.id.addUserFormButton, R.id.addUserFormError);
        assertTrue(add.isFinishing());
    }

    /**
     * The nicknames are collected anew on each call, so await can poll them.
     */
    private static Set<String> globalNicknames() {
        Set<String> nicknames = new HashSet<>();
        for (User user : state().getDbHelper().getUserDao().findGlobals()) {
            nicknames.add(user.getNickname());
        }
        return nicknames;
    }

    @Test
    public void aFinishedGameAndTheLogEntriesAreUploadedAndMarked() throws IOException {
        GameServer server = StandIn.server();
        // The log entry checked below is matched against the uid of this logged-in user.
        logIn(register("sync.login").authenticateSecret);
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря");
        // One move with one guessed word, then the skip button; the waits below expect the game to
        // be finished and uploaded within 15 seconds.
        playMove(move, 1);
        move.findViewById(R.id.skipMoveButton).performClick();
        Game game = state().getGame();
        // The row is re-read by id on each poll, because the upload's result lands on a worker
        // thread.
        await(() -> state().getDbHelper().getGameDao().find(game.getId()).isUploaded(), 15);
        boolean stored = false;
        for (JsonObject uploaded : server.getGames()) {
            // The has("uid") guard is needed because the server also keeps games put there by
            // addGame, such as those of the last test, which set no uid.
            stored |= uploaded.has("uid") && uploaded.get("uid").getAsString().equals(game.getUid());
        }
        assertTrue(stored);

        await(() -> state().getDbHelper().getUserLogEntryDao().findNotUploaded().isEmpty(), 15);
        // The uid comes from the server, since the log entry carries the server's uid and not the
        // local id.
        String userUid = server.findUser("sync.login").uid;
        boolean logged = false;
        for (JsonObject entry : server.getUserLogEntries()) {
            logged |= entry.get("userUid").getAsString().equals(userUid) && entry.get("message").getAsString().equals("Игра завершена");
        }
        assertTrue(logged);
    }

    @Test
    public void aRefreshBringsChangedUsersDropsOnesWithAnotherMandateAndALoginBringsAddedUsers() throws IOException {
        GameServer.StoredUser changed = register("sync.changed");
        addByCode(changed.secret);
        UserDao users = state().getDbHelper().getUserDao();
        // findUser returns the very object the server keeps, so this assignment changes what the
        // server answers from now on.
        changed.firstName = "Ирина";
        // Setting up MainActivity is what starts the refresh that this test waits for.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> "Ирина".equals(users.findByUid(changed.uid).getFirstName()), 15);

        // The server's findUsers matches a uid only together with its mandate, so after this
        // change the user is no longer returned, and the app is expected to drop it.
        changed.mandate = "another";
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !globalNicknames().contains("sync.changed"), 15);

        // sync.other is registered but never added by code; it can only arrive through the login
        // below, since findAddedGlobals returns every stored user except the one logging in.
        register("sync.other");
        logIn(register("sync.owner").authenticateSecret);
        await(() -> globalNicknames().contains("sync.other"), 15);
    }

    @Test
    public void wordsShownToAPlayerElsewhereComeBackAndStayOutOfTheirNextHat() throws IOException {
        GameServer server = StandIn.server();
        GameServer.StoredUser player = register("sync.shown");
        addByCode(player.secret);

        // Another device uploaded two games of today in which the player explained 22 of the 32
        // children's words; the app fetched the first before the second was played.
        List<String> dictionary = DictionaryUtils.getWords(RuntimeEnvironment.getApplication(), new boolean[]{true, false, false, false, false, false});
        // Sorting makes the 22 chosen words the same on every run.
        Collections.sort(dictionary);
        List<String> shown = dictionary.subList(0, 22);
        // The local id of the added user, which ShowDao is queried by.
        long userId = state().getDbHelper().getUserDao().findByUid(player.uid).getId();
        // Two games: words 0 to 14 (15 words), then words 15 to 21 (7 words).
        for (int[] words : new int[][]{{0, 15}, {15, 22}}) {
            InteropPlayer explaining = new InteropPlayer();
            explaining.setUserUid(player.uid);
            InteropMove move = new InteropMove();
            move.setExplainingPlayer(explaining);
            move.setGuessingPlayer(new InteropPlayer());
            List<InteropAttempt> attempts = new ArrayList<>();
            for (String word : shown.subList(words[0], words[1])) {
                InteropAttempt attempt = new InteropAttempt();
                attempt.setWord(word);
                attempts.add(attempt);
            }
            move.setAttempts(attempts);
            InteropGame game = new InteropGame();
            // The server cuts the first 10 characters of this string as the game's date, so both
            // games fall on today.
            game.setCreationClientTimeString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            game.setMoves(Collections.singletonList(move));
            server.addGame(new Gson().toJson(game));

            Robolectric.buildActivity(MainActivity.class).setup();
            // The count must reach 15, then 22: on the second fetch the server sends all 22 words
            // of today again, and the app is expected to merge them with the 15 it holds, without
            // duplicates.
            await(() -> state().getDbHelper().getShowDao().findRecent(userId, 1).size() == words[1], 15);
        }

        // Only dictionary0 is checked, and the first move duration is selected; the first player
        // is typed as the registered nickname with an @.
        composedGame(compose -> {
            ((CheckBox) compose.findViewById(R.id.dictionary1)).setChecked(false);
            ((CheckBox) compose.findViewById(R.id.dictionary0)).setChecked(true);
            Screens.select(compose, R.id.moveDurationSecondsSpinner, 0);
        }, "@sync.shown", "Боря");
        shadowOf(Looper.getMainLooper()).idle();
        List<HatItem> hat = state().getDbHelper().getHatItemDao().findByGame(state().getGame());
        // 10 words remain of the dictionary once the 22 shown ones are left out.
        assertEquals(10, hat.size());
        for (HatItem item : hat) {
            // The word is the failure message, so a failure names the word that came back.
            assertFalse(item.getWord(), shown.contains(item.getWord()));
        }
    }
}
