/*
 * Covers the meanings screen for the last move or the whole game, and the favourites built from
 * it. Games are composed and played through Screens. PreviousMoveMeaningsActivity's rows are read
 * with the row, word, firstMeaning and heart helpers, and favourite changes are checked both on
 * screen and through the FavoriteDao of the App's State. Snackbars from earlier tests are
 * forgotten before each test, so snackbar reads the current one. logIn stores and authenticates a
 * user, which the favourite toggles need.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.playMove;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.FavoritesActivity;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.PreviousMoveMeaningsActivity;
import org.lorrenix.activity.ResultsActivity;
import org.lorrenix.dao.UserDao;
import org.lorrenix.model.User;
import org.lorrenix.util.DictionaryUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeaningsTest extends GameTest {
    @Before
    public void startWithoutSnackbars() {
        Screens.forgetEarlierSnackbars();
    }

    /**
     * The looper is idled first so the list has laid out its rows. getChildAt gives null for an
     * index that is not laid out.
     */
    private static View row(ListView list, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(index);
    }

    private static String word(View row) {
        return ((TextView) row.findViewById(R.id.meaningsWord)).getText().toString();
    }

    private static String firstMeaning(View row) {
        return ((TextView) ((ViewGroup) row.findViewById(R.id.meaningList)).getChildAt(0).findViewById(R.id.meaningDescription)).getText().toString();
    }

    /**
     * Returns the resource id the heart drawable was created from. The tests compare it with the
     * bordered (not favourite) and filled (favourite) icons.
     */
    private static int heart(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.toggleFavoriteImageView)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Idling first lets a snackbar posted by a click appear before its text is read.
     */
    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Saves the user, marks the stored copy found by uid as authenticated, and returns the user as
     * findAuthenticated reads it back. Later favourite queries take that user.
     */
    static User logIn(State state) {
        User user = new User();
        user.setUid("uid-anna");
        user.setFirstName("Анна");
        user.setLastName("Иванова");
        user.setNickname("anna");
        user.setShortName("Аня");
        user.setMandate("mandate-anna");
        UserDao users = state.getDbHelper().getUserDao();
        users.save(user);
        users.updateAuthenticated(users.findByUid("uid-anna"));
        return users.findAuthenticated();
    }

    @Test
    public void theLastMovesWordsShowTheirMeaningsAndTheHeartTogglesAFavourite() throws IOException {
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря");
        playMove(move, 1);
        State state = ((App) move.getApplication()).getState();
        move.findViewById(R.id.previousMoveMeaningsButton).performClick();
        PreviousMoveMeaningsActivity meanings = next(move, PreviousMoveMeaningsActivity.class);
        ListView list = meanings.findViewById(R.id.meaningsList);
        // One move in which two words were guessed gives two rows.
        assertEquals(2, list.getAdapter().getCount());
        View guessed = row(list, 0);
        String word = word(guessed);
        // The first meaning shown is the first description DictionaryUtils returns for that word.
        assertEquals(DictionaryUtils.getMeanings(meanings, Collections.singletonList(word)).get(word).get(0).getDescription(), firstMeaning(guessed));

        guessed.findViewById(R.id.toggleFavoriteImageView).performClick();
        // With no authenticated user, the heart only shows a sign-in snackbar.
        assertEquals("Войдите в приложение для управления избранным", snackbar(meanings));

        User user = logIn(state);
        // The screen is rebuilt after logIn so it sees the authenticated user.
        meanings = Robolectric.buildActivity(PreviousMoveMeaningsActivity.class).setup().get();
        list = meanings.findViewById(R.id.meaningsList);
        guessed = row(list, 0);
        assertEquals(R.drawable.ic_favorite_border_black_18dp, heart(guessed));
        guessed.findViewById(R.id.toggleFavoriteImageView).performClick();
        assertEquals(R.drawable.ic_favorite_black_18dp, heart(guessed));
        assertEquals(word, state.getDbHelper().getFavoriteDao().findEnabledFavorites(user).get(0).getWord());
        // The second word becomes a favourite too, so two favourites exist below.
        row(list, 1).findViewById(R.id.toggleFavoriteImageView).performClick();

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView favoriteList = favorites.findViewById(R.id.favoriteList);
        assertEquals(2, favoriteList.getAdapter().getCount());
        // The favourites list puts the later favourite first: the second row's word heads it and
        // the first row's word follows.
        assertEquals(word(row(list, 1)), word(row(favoriteList, 0)));
        assertEquals(word, word(row(favoriteList, 1)));
        assertEquals(firstMeaning(guessed), firstMeaning(row(favoriteList, 1)));

        // A State update, such as the stopped timer's last tick, redraws the list with new rows.
        guessed = row(list, 0);
        // Toggling again turns the heart back to the border icon and leaves one enabled favourite.
        guessed.findViewById(R.id.toggleFavoriteImageView).performClick();
        assertEquals(R.drawable.ic_favorite_border_black_18dp, heart(guessed));
        assertEquals(1, state.getDbHelper().getFavoriteDao().findEnabledFavorites(user).size());
        // With every favourite removed and the user's mandate gone, as a sync does when the server
        // no longer confirms it, the menu offers no favourites.
        row(list, 1).findViewById(R.id.toggleFavoriteImageView).performClick();
        user.setMandate(null);
        state.getDbHelper().getUserDao().updateGlobal(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main menu is rebuilt so it rereads the user and the favourites.
        assertEquals(View.GONE, main.findViewById(R.id.favoritesButton).getVisibility());
    }

    @Test
    public void withoutFavouritesTheListHoldsOnlyThePlaceholder() {
        // With no favourites stored, the adapter still holds one row: a placeholder whose heart is
        // invisible.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favoriteList);
        assertEquals(1, list.getAdapter().getCount());
        View placeholder = row(list, 0);
        assertEquals("Нет избранных слов", word(placeholder));
        assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.toggleFavoriteImageView).getVisibility());
    }

    @Test
    public void atTheGameEndTheMeaningsCoverEveryWordPlayedAndNoSkippedMove() {
        // With two players and one round, skipping the second move ends the game and opens the
        // results.
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря");
        playMove(move, 1);
        move.findViewById(R.id.skipMoveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ResultsActivity results = next(move, ResultsActivity.class);
        results.findViewById(R.id.gameMeaningsButton).performClick();
        PreviousMoveMeaningsActivity meanings = next(results, PreviousMoveMeaningsActivity.class);
        ListView list = meanings.findViewById(R.id.meaningsList);
        // The first move's two words; the skipped move's marker is no word.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(!word(row(list, i)).isEmpty());
            // This text is the one a row shows when no meaning is available, so every row here
            // carries a real meaning.
            assertTrue(!firstMeaning(row(list, i)).equals("Значение недоступно"));
        }
    }
}
