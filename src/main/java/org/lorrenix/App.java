/*
 * Application subclass that owns the single State object, starts background work when the process
 * starts, and holds references to several screens so other code can reach them. onCreate builds
 * State before updateAsync runs, because every call in updateAsync goes through it; getState
 * returns null until then. Activities register themselves through the setters, and
 * updateResultsActivityView skips the results screen when none is set. Static helpers turn dp and
 * sp sizes into pixels, and pixels into dp, from the display metrics of a given Context.
 */
package org.lorrenix;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.lorrenix.activity.ComposePlayersActivity;
import org.lorrenix.activity.EditMovesActivity;
import org.lorrenix.activity.ExtraSettingsActivity;
import org.lorrenix.activity.FavoritesActivity;
import org.lorrenix.activity.HistoryActivity;
import org.lorrenix.activity.LoggerActivity;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.ResultsActivity;
import org.lorrenix.activity.StartSimpleGameActivity;
import org.lorrenix.activity.UserLogEntriesActivity;

public class App extends Application {
    /**
     * Volatile, so any thread reading it sees the State assigned in onCreate; it is null before
     * onCreate runs.
     */
    private volatile State state;
    /**
     * Each screen field holds whatever its setter last received, which may be null;
     * updateResultsActivityView checks for that.
     */
    private MainActivity mainActivity;
    private ExtraSettingsActivity extraSettingsActivity;
    private ComposePlayersActivity composePlayersActivity;
    private StartSimpleGameActivity startSimpleGameActivity;
    private MoveActivity moveActivity;
    private ResultsActivity resultsActivity;
    private HistoryActivity historyActivity;
    private FavoritesActivity favoritesActivity;
    private LoggerActivity loggerActivity;
    private EditMovesActivity editMovesActivity;
    private UserLogEntriesActivity userLogEntriesActivity;
    public static final String PREFERENCES_NAME = "Hat42AppPreferences";
    /**
     * The game server's address; the system property org.lorrenix.websiteUrl points it elsewhere,
     * such as at a stand-in on this machine.
     */
    public static final String WEBSITE_URL = System.getProperty("org.lorrenix.websiteUrl", "https://wordgame.example");

    public State getState() {
        return state;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ExtraSettingsActivity getExtraSettingsActivity() {
        return extraSettingsActivity;
    }

    public void setExtraSettingsActivity(ExtraSettingsActivity extraSettingsActivity) {
        this.extraSettingsActivity = extraSettingsActivity;
    }

    public ComposePlayersActivity getComposePlayersActivity() {
        return composePlayersActivity;
    }

    public void setComposePlayersActivity(ComposePlayersActivity composePlayersActivity) {
        this.composePlayersActivity = composePlayersActivity;
    }

    public StartSimpleGameActivity getStartSimpleGameActivity() {
        return startSimpleGameActivity;
    }

    public void setStartSimpleGameActivity(StartSimpleGameActivity startSimpleGameActivity) {
        this.startSimpleGameActivity = startSimpleGameActivity;
    }

    public MoveActivity getMoveActivity() {
        return moveActivity;
    }

    public void setMoveActivity(MoveActivity moveActivity) {
        this.moveActivity = moveActivity;
    }

    public ResultsActivity getResultsActivity() {
        return resultsActivity;
    }

    public void setResultsActivity(ResultsActivity resultsActivity) {
        this.resultsActivity = resultsActivity;
    }

    public HistoryActivity getHistoryActivity() {
        return historyActivity;
    }

    public void setHistoryActivity(HistoryActivity historyActivity) {
        this.historyActivity = historyActivity;
    }

    public FavoritesActivity getFavoritesActivity() {
        return favoritesActivity;
    }

    public void setFavoritesActivity(FavoritesActivity favoritesActivity) {
        this.favoritesActivity = favoritesActivity;
    }

    public LoggerActivity getLoggerActivity() {
        return loggerActivity;
    }

    public void setLoggerActivity(LoggerActivity loggerActivity) {
        this.loggerActivity = loggerActivity;
    }

    public EditMovesActivity getEditMovesActivity() {
        return editMovesActivity;
    }

    public void setEditMovesActivity(EditMovesActivity editMovesActivity) {
        this.editMovesActivity = editMovesActivity;
    }

    public UserLogEntriesActivity getUserLogEntriesActivity() {
        return userLogEntriesActivity;
    }

    public void setUserLogEntriesActivity(UserLogEntriesActivity userLogEntriesActivity) {
        this.userLogEntriesActivity = userLogEntriesActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // State is built from this Application here and must exist before updateAsync, which calls
        // into it.
        state = new State(this);

        updateAsync();
    }

    /**
     * Starts State's jobs in this order: pending game uploads, globals, shows, then user log
     * entries; no return values are used. AuthenticateUserActivity calls this again after a
     * successful login.
     */
    public void updateAsync() {
        state.uploadGamesAsync(2);
        state.updateGlobalsAsync(2);
        state.updateGlobalsAsync(2);
        state.updateShowsAsync();
        state.uploadUserLogEntriesAsync(1);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Hands shutdown on to State after the framework's own handling.
        state.onTerminate();
    }

    /**
     * Converts dp to pixels with the screen density and truncates toward zero; e.g. 10dp at
     * density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same conversion for sp, which also follows the user's font scale; e.g. 14sp at scaledDensity
     * 3.0 gives 42.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Goes from dp to whole pixels, then divides by scaledDensity: with density 2.0 and
     * scaledDensity 3.0, 12dp gives 24px and then 8sp. Truncation happens twice, once in dpToPx
     * and once here.
     */
    public static int dpToSp(float dp, Context context) {
        return (int) (dpToPx(dp, context) / context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Screen height in dp, truncated; e.g. 1920 pixels at density 3.0 gives 640.
     */
    public static int getHeightDensityUnits(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.heightPixels / displayMetrics.density);
    }

    /**
     * Refreshes the results screen only when one has been registered; otherwise does nothing.
     */
    public void updateResultsActivityView() {
        if (resultsActivity != null) {
            resultsActivity.updateView();
        }
    }
}
