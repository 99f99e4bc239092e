/*
 * Keeps the single in-memory state of one running word-guessing game and saves each change through
 * the DAOs from AppDbHelper. newGame fills the hat and creates the first move. After that,
 * startMove, gotoNextAttempt and endMove repeat once per turn, with newMove between turns, and
 * each mutating call ends in update(), which tells the registered screens to redraw. A per-move
 * Timer thread counts seconds down and also calls update() every tick, so the listener list is
 * shared with that thread under the object lock. A second group of methods runs background threads
 * that send finished games and log entries to the website and pull user and show data back. Those
 * threads are serialized by one static lock.
 */
package org.lorrenix;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.lorrenix.activity.AppActivity;
import org.lorrenix.api.model.InteropGame;
import org.lorrenix.api.model.InteropUserLogEntry;
import org.lorrenix.dao.AttemptDao;
import org.lorrenix.dao.GameDao;
import org.lorrenix.dao.HatItemDao;
import org.lorrenix.dao.MoveDao;
import org.lorrenix.dao.PlayerDao;
import org.lorrenix.dao.ShowDao;
import org.lorrenix.dao.UsageDao;
import org.lorrenix.dao.UserDao;
import org.lorrenix.dao.UserLogEntryDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Favorite;
import org.lorrenix.model.Game;
import org.lorrenix.model.Game.RuleViolationStrategy;
import org.lorrenix.model.Move;
import org.lorrenix.model.Player;
import org.lorrenix.model.Show;
import org.lorrenix.model.User;
import org.lorrenix.model.UserLogEntry;
import org.lorrenix.util.DictionaryUtils;
import org.lorrenix.util.DictionaryUtils.Meaning;
import org.lorrenix.util.InteropUtils;
import org.lorrenix.util.UserLogEntryUtil;

/**
 * Methods here are not synchronized, apart from update and addUpdateListener. Game, move and
 * attempt state is therefore expected to change only from the caller's thread, while the Timer
 * thread only reads it.
 */
public class State {
    public static final String SYNTHETIC_WORD = "\u00A0"; // non-breaking space

    /**
     * Static, so every network sync job in the process runs one at a time, whatever the State
     * instance. The lock is held only while requests are built and enqueued, so OkHttp callbacks
     * may run after it is released.
     */
    private static final Lock INTEROP_LOCK = new ReentrantLock();
    /**
     * SimpleDateFormat keeps mutable parsing state. A per-thread copy lets the show-sync callback
     * threads format and parse days without sharing one instance.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private final Context context;
    private final AppDbHelper dbHelper;
    private final UserDao userDao;
    private final GameDao gameDao;
    private final PlayerDao playerDao;
    private final HatItemDao hatItemDao;
    private final MoveDao moveDao;
    private final AttemptDao attemptDao;
    private final UsageDao usageDao;
    private final ShowDao showDao;
    private final UserLogEntryDao userLogEntryDao;
    /**
     * Read and replaced only inside synchronized methods, because the Timer thread reaches it
     * through update(). The list is swapped for a filtered copy rather than edited in place.
     */
    private List<UpdateListener> updateListeners = new ArrayList<>();

    /**
     * The seed mixes the clock, free memory and two identity hash codes, so two games started
     * close together shuffle the hat and draw words differently.
     */
    private final Random random = new Random(System.nanoTime() ^ Runtime.getRuntime().freeMemory()
        ^ State.class.hashCode() ^ Objects.requireNonNull(State.class.getClassLoader()).hashCode());

    /**
     * Current game, current move and the attempt being explained. The attempt is null between
     * attempts and after a move's last verdict.
     */
    private Game game;
    private Move move;
    private Attempt attempt;

    /**
     * In-memory copy of the words still in the hat, kept in step with hatItemDao: a word leaves
     * both places together in gotoNextAttempt. Its size is what getWordsLeft reports.
     */
    private List<String> words;

    /**
     * Null between moves. newMove and replayMove reset it, and startMove creates and starts a
     * fresh one.
     */
    private Timer timer;

    /**
     * One flag per built-in dictionary as chosen in newGame. Index 4 also pulls in the
     * authenticated user's enabled favorites in addHatItems, so callers must pass at least five
     * flags whenever any is set.
     */
    private boolean[] dictionaries;

    private Game.RuleViolationStrategy ruleViolationStrategy;

    private List<Player> players;

    /**
     * Counts attempts within the current move. In external mode the counter becomes the attempt's
     * word, so attempts read "1", "2", and so on.
     */
    private int attemptIndex;

    /**
     * Word meanings for the current hat. It is empty for synthetic hats or when loading meanings
     * failed, and it is used to fill previousMoveMeanings.
     */
    private Map<String, List<Meaning>> meanings;

    /**
     * True when no dictionary was selected: the hat holds placeholder words and the words are
     * explained from an outside source.
     */
    private boolean externalDictionary;

    /**
     * Guessed attempts in the current move, counted only in external mode. startMove resets it,
     * and minusWord uses it as the limit for undoing guesses.
     */
    private int externalDictionaryGuessedAttemptCount;

    /**
     * While true, the Timer thread stops decreasing secondsLeft, which pauses the move during the
     * rules-violation confirmation.
     */
    private boolean rulesViolationConfirmDialogFragmentVisible;
    /**
     * Timer reading when the current attempt began. gotoNextAttempt subtracts the current reading
     * from it to get the seconds spent on the attempt.
     */
    private int attemptTimeSecondsLeft;

    private int wordsInHatPerPlayer;

    /**
     * Package-private: only code in org.lorrenix builds a State. All DAOs come from one helper,
     * which onTerminate closes.
     */
    State(Context context) {
        this.context = context;
        this.dbHelper = new AppDbHelper(context);
        this.userDao = dbHelper.getUserDao();
        this.gameDao = dbHelper.getGameDao();
        this.playerDao = dbHelper.getPlayerDao();
        this.hatItemDao = dbHelper.getHatItemDao();
        this.moveDao = dbHelper.getMoveDao();
        this.attemptDao = dbHelper.getAttemptDao();
        this.usageDao = dbHelper.getUsageDao();
        this.showDao = dbHelper.getShowDao();
        this.userLogEntryDao = dbHelper.getUserLogEntryDao();

        // Runs once per State, before any game reads usage data for its recent-word exclusion.
        usageDao.normalize();
    }

    public AppDbHelper getDbHelper() {
        return dbHelper;
    }

    public Game getGame() {
        return game;
    }

    public Move getMove() {
        return move;
    }

    public Attempt getAttempt() {
        return attempt;
    }

    /**
     * Read-only snapshot of one stored move for the move-editing and statistics screens. The
     * attempts are held newest first, and only those with a verdict are added by getEditMoveViews.
     */
    public static final class MoveView {
        private final long moveId;
        private final Player explainingPlayer, guessingPlayer;
        private final List<Attempt> attempts = new ArrayList<>();

        private MoveView(long moveId, Player explainingPlayer, Player guessingPlayer) {
            this.moveId = moveId;
            this.explainingPlayer = explainingPlayer;
            this.guessingPlayer = guessingPlayer;
        }

        public long getMoveId() {
            return moveId;
        }

        private void addAttempt(Attempt attempt) {
            attempts.add(attempt);
        }

        public Player getExplainingPlayer() {
            return explainingPlayer;
        }

        public Player getGuessingPlayer() {
            return guessingPlayer;
        }

        public List<Attempt> getAttempts() {
            // Callers get a read-only view, so only getEditMoveViews can add attempts through the
            // private addAttempt.
            return Collections.unmodifiableList(attempts);
        }
    }

    /**
     * One cell of the explainer-by-guesser table from getWhoWhomTable. A cell holds the total
     * words guessed and the average seconds per guessed word.
     */
    public static final class WhoWhomCell {
        private int score;
        private double secondsPerWord;

        private WhoWhomCell(int score, double secondsPerWord) {
            this.score = score;
            this.secondsPerWord = secondsPerWord;
        }

        public int getScore() {
            return score;
        }

        public double getSecondsPerWord() {
            return secondsPerWord;
        }
    }

    /**
     * Null after a move with no finished attempts and in external mode. Once the game finishes, it
     * covers every word played.
     */
    public Map<String, List<Meaning>> getPreviousMoveMeanings() {
        return previousMoveMeanings;
    }

    /**
     * Throws if called before newGame has built the hat, because words is still null.
     */
    public int getWordsLeft() {
        return words.size();
    }

    public Timer getTimer() {
        return timer;
    }

    public int getWordsInHatPerPlayer() {
        return wordsInHatPerPlayer;
    }

    public boolean[] getDictionaries() {
        return dictionaries;
    }

    public Game.RuleViolationStrategy getRuleViolationStrategy() {
        return ruleViolationStrategy;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public boolean isExternalDictionary() {
        return externalDictionary;
    }

    public int getExternalDictionaryGuessedAttemptCount() {
        return externalDictionaryGuessedAttemptCount;
    }

    /**
     * Order matters: the game row must exist before players and hat items reference it, and the
     * hat must be filled before newMove and the first draw. The dictionary flags are stored as a
     * string of 0 and 1 characters, so {true, false, true} becomes "101".
     */
    public void newGame(String[] names, int moveDurationSeconds, int wordsInHatPerPlayer, int roundCount, boolean dontReturnWords, boolean dontPublishGame, boolean[] dictionaries, RuleViolationStrategy ruleViolationStrategy, boolean teamMode, int extraTimeEndedSeconds, boolean extraTimeEndedStopResponse) {
        Logger.info("Creating new game.");

        this.wordsInHatPerPlayer = wordsInHatPerPlayer;
        this.dictionaries = dictionaries;
        this.ruleViolationStrategy = ruleViolationStrategy;

        StringBuilder dictionariesCode = new StringBuilder();
        for (boolean b : dictionaries) {
            dictionariesCode.append(b ? '1' : '0');
        }

        Logger.info("Before gameDao.create.");
        game = gameDao.create(dictionariesCode.toString(), roundCount, moveDurationSeconds, dontReturnWords, dontPublishGame, teamMode, extraTimeEndedSeconds, extraTimeEndedStopResponse);
        Logger.info("After gameDao.create.");

        // Names starting with "@" select a global user by nickname, and other names select a local
        // user by short name. Unknown names create a user.
        List<User> users = getUsers(names);
        String[] namesForActivity = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            // The display name is the short name, or "@" plus the nickname when the short name is
            // missing or empty.
            namesForActivity[i] = users.get(i).getShortName();

            if (namesForActivity[i] == null || namesForActivity[i].length() == 0) {
                namesForActivity[i] = "@" + users.get(i).getNickname();
            }
        }

        // Groups users by display name so clashes can be found. For example, two users both shown
        // as "Ann" land in one list of size two.
        Map<String, List<User>> usersWithTheSameShortName = new HashMap<>();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            if (!usersWithTheSameShortName.containsKey(namesForActivity[i])) {
                usersWithTheSameShortName.put(namesForActivity[i], new ArrayList<User>());
            }
            Objects.requireNonNull(usersWithTheSameShortName.get(namesForActivity[i])).add(user);
        }
        for (List<User> usersList : usersWithTheSameShortName.values()) {
            if (usersList.size() > 1) {
                for (User user : usersList) {
                    // Among clashing users, those with a first name switch to "@nickname". Users
                    // without one keep the shared name.
                    if (user.getFirstName() != null) {
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i) == user) {
                                namesForActivity[i] = "@" + users.get(i).getNickname();
                            }
                        }
                    }
                }
            }
        }

        Logger.info("Before playerDao.create.");
        players = new ArrayList<>(users.size());
        for (int i = 0; i < users.size(); i++) {
            // Players are created in the order the names were given. That order fixes player
            // indices for the explaining and guessing rotation.
            players.add(playerDao.create(game, users.get(i), namesForActivity[i]));
        }
        Logger.info("After playerDao.create.");

        Logger.info("Before addHatItems.");
        int dictionariesCount = 0;
        for (boolean dictionary : dictionaries) {
            if (dictionary) {
                dictionariesCount++;
            }
        }

        // With no dictionary selected, the hat is filled with placeholder words and attempts are
        // numbered instead.
        externalDictionary = dictionariesCount == 0;

        if (dictionariesCount > 0) {
            // Hat size is either the per-player count times players (4 players with 10 each gives
            // 40), or move duration times the planned move count, which allows one word per second
            // of play.
            if (wordsInHatPerPlayer > 0) {
                addHatItems(game, players, wordsInHatPerPlayer * players.size(), dictionaries);
            } else {
                addHatItems(game, players, moveDurationSeconds * Game.getMoveCount(players.size(), roundCount, teamMode), dictionaries);
            }
        } else {
            if (wordsInHatPerPlayer > 0) {
                addSyntheticHatItems(game, wordsInHatPerPlayer * players.size());
            } else {
                addSyntheticHatItems(game, moveDurationSeconds * Game.getMoveCount(players.size(), roundCount, teamMode));
            }
        }

        Logger.info("After addHatItems.");

        Logger.info("Before newMove()");
        newMove();
        Logger.info("After newMove()");
        Logger.info("Before update().");
        update();
        Logger.info("After update().");

        // The start message is logged at HARD level; other events in this class use NORMAL.
        insertUserLogEntryMessage(UserLogEntry.Level.HARD, UserLogEntryUtil.getStartGameMessage(this));
    }

    /**
     * Every item is the same placeholder, so the hat only counts remaining attempts. meanings is
     * set empty because there is nothing to look up.
     */
    private void addSyntheticHatItems(Game game, int syntheticWordsCount) {
        words = new ArrayList<>(syntheticWordsCount);

        for (int i = 1; i <= syntheticWordsCount; i++) {
            words.add(SYNTHETIC_WORD);
        }

        hatItemDao.addWords(game, words);
        meanings = new HashMap<>();
    }

    /**
     * Emptying the in-memory hat makes getWordsLeft return 0 from here on.
     */
    public void stopGame() {
        gameDao.stop(game);
        words.clear();
        insertUserLogEntryMessage(UserLogEntryUtil.getStopGameMessage(this));
    }

    public Player getExplainingPlayer() {
        // Valid only while the explaining index is inside the player list.
        return players.get(game.getExplainingPlayerIndex());
    }

    public Player getGuessingPlayer() {
        // The guesser sits a fixed offset after the explainer, wrapping around. With 5 players,
        // index 3 and offset 2 give (3 + 2) % 5 = 0.
        return players.get((game.getExplainingPlayerIndex() + game.getGuessingPlayerIndexOffset()) % players.size());
    }

    /**
     * Returns -1 when no current player has the id. replayMove uses the result directly as a list
     * index.
     */
    private int getPlayerIndexById(long id) {
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the current, not-yet-played move and reopens an earlier one. The earlier move's
     * attempts are cleared and its points taken back from both players. initialize... is called
     * before the indices are overwritten, so the normal rotation can be restored once the replay
     * ends.
     */
    public void replayMove(long moveId) {
        moveDao.delete(move);
        game.initializeDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset();

        move = moveDao.find(moveId);

        int moveScore = 0;
        // The score is counted before moveDao.clear removes the attempts, because afterwards there
        // would be nothing to count.
        for (Attempt finishedAttempt : attemptDao.findByMove(move)) {
            if (finishedAttempt.getGuessed() != null && finishedAttempt.getGuessed()) {
                moveScore++;
            }
        }

        moveDao.clear(moveId);
        game.setMoveId(moveId);
        int explainingPlayerIndex = getPlayerIndexById(move.getExplainingPlayerId());
        Player explainingPlayer = players.get(explainingPlayerIndex);
        explainingPlayer.setExplainedCount(explainingPlayer.getExplainedCount() - moveScore);
        game.setExplainingPlayerIndex(explainingPlayerIndex);
        playerDao.update(explainingPlayer);
        int guessingPlayerIndex = getPlayerIndexById(move.getGuessingPlayerId());
        // Rebuilds the offset from the two indices, adding the list size to keep it non-negative.
        // With 4 players, explainer 3 and guesser 1 give (1 - 3 + 4) % 4 = 2.
        game.setGuessingPlayerIndexOffset((guessingPlayerIndex - explainingPlayerIndex + players.size()) % players.size());
        insertUserLogEntryMessage(UserLogEntryUtil.getReplayMoveMessage(this));
        Player guessingPlayer = players.get(guessingPlayerIndex);
        guessingPlayer.setGuessedCount(guessingPlayer.getGuessedCount() - moveScore);
        playerDao.update(guessingPlayer);
        attempt = null;
        timer = null;

        // A replayed game is open and changed again, so it is marked unfinished and not uploaded,
        // and a later upload sends the corrected data.
        game.setFinished(false);
        game.setUploaded(false);

        gameDao.update(game);

        update();
    }

    /**
     * Creates the move row for the current explainer and guesser. Attempt and timer are cleared so
     * that screens show the move as not yet started until startMove runs.
     */
    public void newMove() {
        move = moveDao.create(game, getExplainingPlayer(), getGuessingPlayer());
        game.setMoveId(move.getId());
        attempt = null;
        timer = null;
        gameDao.update(game);

        update();
    }

    /**
     * Builds the hat from the shuffled dictionary words. Words used recently by these players or
     * on this device are skipped, but only as many as the surplus of available words allows, so
     * the hat size is never cut by the exclusion.
     */
    private void addHatItems(Game game, List<Player> players, int hatItemsCount, boolean[] dictionaries) {
        Logger.info("Before DictionaryUtils.getWords.");
        List<String> availableHatItems = DictionaryUtils.getWords(context, dictionaries);
        Set<String> availableHatItemSet = new HashSet<>(availableHatItems);
        Logger.info("After DictionaryUtils.getWords.");

        if (dictionaries[4]) {
            // Favorites not already in the dictionaries are added to both the list and the lookup
            // set, so a favorite that is also a dictionary word appears once.
            for (Favorite favorite :  dbHelper.getFavoriteDao().findEnabledFavorites(dbHelper.getUserDao().findAuthenticated())) {
                if (!availableHatItemSet.contains(favorite.getWord())) {
                    availableHatItemSet.add(favorite.getWord());
                    availableHatItems.add(favorite.getWord());
                }
            }
        }

        Collections.shuffle(availableHatItems, random);

        Logger.info("Before setup words.");
        // Asking for more words than exist just gives every available word. With 300 available and
        // 400 requested the hat holds 300, and no recent-word exclusion runs.
        int wordsCount = Math.min(hatItemsCount, availableHatItems.size());
        Set<String> recentUsage = new HashSet<>();
        if (wordsCount < availableHatItems.size()) {
            // The window is how many words can be skipped and still leave enough for the hat. With
            // 1000 available and 800 requested, up to 200 recent words may be excluded.
            int window = availableHatItems.size() - wordsCount;
            // Shrink the recent-usage window until the excluded words leave enough for the hat
            int size = 1024;
            // Each pass halves the lookback size passed to getRecentWords, so fewer recent words
            // come back. The loop stops at the first size whose recent words inside the
            // dictionaries fit the window.
            while (true) {
                Logger.info("Iteration of 'while true'.");
                Logger.info("Before usageDao.findRecent.");
                Collection<String> recentWords = getRecentWords(players, size);

                Set<String> availableRecentUsage = new HashSet<>();
                // Only recent words that are actually available count against the window. Recent
                // words outside the chosen dictionaries cost nothing.
                for (String s : recentWords) {
                    if (availableHatItemSet.contains(s)) {
                        availableRecentUsage.add(s);
                    }
                }
                Logger.info("After usageDao.findRecent.");
                if (availableRecentUsage.size() <= window) {
                    recentUsage = availableRecentUsage;
                    break;
                }
                if (size == 0) {
                    size--;
                    continue;
                }
                size /= 2;
            }
        }
        Logger.info("After setup words.");

        Logger.info("Before setup hat.");
        words = new ArrayList<>(wordsCount);
        // Takes the first wordsCount non-excluded words in shuffled order. Because at most window
        // words are excluded, the hat always reaches wordsCount.
        for (int i = 0; i < availableHatItems.size(); i++) {
            String word = availableHatItems.get(i);
            if (!recentUsage.contains(word)) {
                words.add(word);
                if (words.size() == wordsCount) {
                    break;
                }
            }
        }
        Logger.info("Before add words.");
        hatItemDao.addWords(game, words);
        Logger.info("After add words.");

        Logger.info("After setup hat.");

        Logger.info("Before DictionaryUtils.getMeanings.");
        try {
            // A failed meanings load does not stop the game; meanings is then empty and lookups
            // get whatever DictionaryUtils returns for a missing word.
            meanings = DictionaryUtils.getMeanings(context, words);
        } catch (IOException e) {
            // ignoring
            meanings = Collections.emptyMap();
        }
        Logger.info("After DictionaryUtils.getMeanings.");
    }

    /**
     * Union of words shown to any player who is a global user, plus words drawn on this device,
     * each limited by size. The TreeSet merges shows from several players before everything goes
     * into one HashSet.
     */
    private Collection<String> getRecentWords(List<Player> players, int size) {
        Collection<String> recentUsage;
        Map<Long, User> userMap = new HashMap<>();
        for (User user : userDao.findGlobals()) {
            userMap.put(user.getId(), user);
        }
        Set<String> recentShows = new TreeSet<>();
        for (Player player : players) {
            if (userMap.containsKey(player.getUserId())) {
                Logger.info("State#getRecentWords: before showDao.findRecent [" + Objects.requireNonNull(userMap.get(player.getUserId())).getNickname() + ", " + size + "]");
                recentShows.addAll(showDao.findRecent(player.getUserId(), size));
                Logger.info("State#getRecentWords: after showDao.findRecent [" + Objects.requireNonNull(userMap.get(player.getUserId())).getNickname() + ", " + size + "]");
            }
        }
        recentUsage = new HashSet<>(recentShows);
        recentUsage.addAll(usageDao.findRecent(size));
        return recentUsage;
    }

    private List<User> getUsers(String[] names) {
        List<User> users = new ArrayList<>(names.length);
        for (String name : names) {
            name = name.trim();
            User user;
            // A leading "@" is removed for the nickname lookup. If no user is found, create
            // receives the whole trimmed name, "@" included.
            if (name.startsWith("@")) {
                user = userDao.findGlobalByNickname(name.substring(1));
            } else {
                user = userDao.findNotGlobalByShortName(name);
            }
            if (user == null) {
                user = userDao.create(name);
            }
            users.add(user);
        }
        return users;
    }

    /**
     * Resets the per-move counters and draws the first word before the timer exists; newAttempt
     * does not read the timer. attemptTimeSecondsLeft is read from the new timer, so the first
     * attempt's time is measured from the full duration.
     */
    public void startMove() {
        externalDictionaryGuessedAttemptCount = 0;
        attemptIndex = 0;
        newAttempt();
        rulesViolationConfirmDialogFragmentVisible = false;
        timer = new Timer(game.getMoveDurationSeconds());
        timer.start();
        update();
        attemptTimeSecondsLeft = timer.getSecondsLeft();
    }

    /**
     * An attempt with an empty word is stored as a marker of the skip, and endMove then scores the
     * move and rotates the players before the next move is created.
     */
    public void skipMove() {
        attemptDao.create(move, "");
        insertUserLogEntryMessage(UserLogEntryUtil.getSkippedMoveMessage(this));
        endMove();
        newMove();
        update();
    }

    /**
     * Words are drawn at random from the remaining hat and stay there until a verdict removes
     * them. A word that ends without a verdict can therefore come back.
     */
    private void newAttempt() {
        Logger.info("newAttempt 1");
        int idx = ++attemptIndex;
        String word;
        if (externalDictionary) {
            word = Integer.toString(idx);
        } else {
            word = words.get(random.nextInt(words.size()));
        }
        Logger.info("newAttempt 2");
        attempt = attemptDao.create(move, word);
        Logger.info("newAttempt 3");
        game.setAttemptId(attempt.getId());
        Logger.info("newAttempt 4");

        if (!externalDictionary) {
            // Dictionary words are recorded in usage history, which later games read through
            // getRecentWords to avoid repeating them.
            usageDao.insert(word);
        }
        Logger.info("newAttempt 5");
        gameDao.update(game);
        Logger.info("newAttempt 6");
    }

    /**
     * Takes back the most recent guessed finished attempt. Only external mode raises the counter,
     * so in dictionary mode this just refreshes the screens.
     */
    public void minusWord() {
        Attempt acceptedAttempt = null;
        for (Attempt finishedAttempt : attemptDao.findFinishedByMove(move)) {
            if (finishedAttempt.getGuessed() != null && finishedAttempt.getGuessed()) {
                acceptedAttempt = finishedAttempt;
            }
        }
        if (acceptedAttempt != null && externalDictionaryGuessedAttemptCount > 0) {
            acceptedAttempt.setGuessed(false);
            attemptDao.update(acceptedAttempt);
            externalDictionaryGuessedAttemptCount--;
        }

        update();
    }

    /**
     * wordGuessed null ends the attempt without a verdict. In external mode that counts as not
     * guessed. With a verdict, the word leaves the hat whether it was guessed or not.
     */
    public void gotoNextAttempt(Boolean wordGuessed, boolean moveHasToEnd) {
        Logger.info("gotoNextAttempt(" + wordGuessed + ", " + moveHasToEnd + ") started");
        // Read once, so the time spent, the draw condition and the next attempt's start all use
        // the same reading even while the timer thread keeps counting.
        int secondsLeft = timer.getSecondsLeft();
        Logger.info("gotoNextAttempt 1");
        // Seconds spent on this attempt. If it began at 60 and the timer now shows 45, it took 15.
        // A stopped timer reads -1 and is clamped to 0, so nothing is added past the end.
        attempt.setSeconds(attemptTimeSecondsLeft - Math.max(0, secondsLeft));
        Logger.info("gotoNextAttempt 2");
        if (wordGuessed != null) {
            Logger.info("gotoNextAttempt 3");
            attempt.setGuessed(wordGuessed);
            Logger.info("gotoNextAttempt 4");
            attemptDao.update(attempt);
            Logger.info("gotoNextAttempt 5");
            if (externalDictionary) {
                if (wordGuessed) {
                    externalDictionaryGuessedAttemptCount++;
                }
            } else {
                Logger.info("gotoNextAttempt 6");
                // The word leaves the stored hat and the in-memory list together, so getWordsLeft
                // stays in line with the database.
                hatItemDao.removeWord(game, attempt.getWord());
                Logger.info("gotoNextAttempt 7");
                words.remove(attempt.getWord());
                Logger.info("gotoNextAttempt 8");
            }
            Logger.info("gotoNextAttempt 9");
            // External mode draws a next attempt unless the move is being forced to end.
            // Dictionary mode draws one only while the timer has not gone negative, words remain
            // and the move is not being forced to end.
            if ((externalDictionary || (secondsLeft >= 0 && getWordsLeft() > 0)) && !moveHasToEnd) {
                Logger.info("gotoNextAttempt 10");
                newAttempt();
                Logger.info("gotoNextAttempt 11");
                // The next attempt's time is measured from this same reading.
                attemptTimeSecondsLeft = secondsLeft;
            } else {
                attempt = null;
            }
            Logger.info("gotoNextAttempt 12");
        } else {
            Logger.info("gotoNextAttempt 13");
            if (externalDictionary) {
                // In dictionary mode the attempt is saved with its seconds but without a verdict,
                // and the word stays in the hat.
                attempt.setGuessed(false);
            }
            Logger.info("gotoNextAttempt 14");
            attemptDao.update(attempt);
            Logger.info("gotoNextAttempt 15");
            attempt = null;
        }
        Logger.info("gotoNextAttempt 16");
        update();
        Logger.info("gotoNextAttempt 17");
    }

    /**
     * Both queries run against the current move; results depend on what the DAO treats as
     * finished.
     */
    public int getMoveFinishedAttemptCount() {
        return attemptDao.findFinishedCountByMove(move);
    }

    public List<Attempt> getMoveFinishedAttempts() {
        return attemptDao.findFinishedByMove(move);
    }

    /**
     * Saves edited verdicts for the current move and refreshes the screens. Player counts are not
     * recomputed here; endMove does that from the stored attempts.
     */
    public void updateAttempts(List<Attempt> attempts) {
        for (Attempt attempt : attempts) {
            attemptDao.update(attempt);
        }
        update();
    }

    /**
     * Scores the move from its finished attempts, credits both players, logs the result, rotates
     * to the next pair and, once the hat is empty or the round limit is reached, finishes the game
     * and starts its upload.
     */
    public void endMove() {
        List<Attempt> attempts = attemptDao.findFinishedByMove(this.move);
        previousMoveMeanings = attempts.isEmpty() ? null : new LinkedHashMap<String, List<Meaning>>();
        int score = 0;
        for (Attempt attempt : attempts) {
            // Each guessed attempt adds one point to both the explainer and the guesser, so 5
            // guessed words give each of them 5.
            if (attempt.getGuessed()) {
                score++;
            }
            previousMoveMeanings.put(attempt.getWord(), DictionaryUtils.getMeanings(meanings, attempt.getWord()));
        }
        if (externalDictionary) {
            // In external mode the words are only numbers, so there are no meanings to show.
            previousMoveMeanings = null;
        }
        getExplainingPlayer().increaseExplainedCount(score);
        getGuessingPlayer().increaseGuessedCount(score);
        playerDao.update(getExplainingPlayer());
        playerDao.update(getGuessingPlayer());
        insertUserLogEntryMessage(UserLogEntryUtil.getEndMoveMessage(this, getExplainingPlayer(), getGuessingPlayer(), score));
        insertUserLogEntryMessage(UserLogEntryUtil.getCountsMessage(this));

        // Rotation happens after the counts are credited, because getExplainingPlayer and
        // getGuessingPlayer above must still name this move's pair.
        gotoNextExplainingPlayerIndexAndGuessingPlayerIndexOffset();

        if (getWordsLeft() == 0 || isRoundCountAlmostSatisfied()) {
            game.setFinished(true);
            insertUserLogEntryMessage(UserLogEntryUtil.getEndGameMessage(this));
            gameDao.update(game);

            // Up to five upload rounds, 4, 8, 16, 32 and 64 seconds apart, covering every finished
            // game not yet uploaded.
            uploadGamesAsync(5);

            List<Move> moves = moveDao.findByGame(game);

            Collections.sort(moves, new Comparator<Move>() {
                @Override
                public int compare(Move o1, Move o2) {
                    return Long.compare(o2.getId(), o1.getId());
                }
            });

            // When the game is over, meanings cover every word in the game. Moves are taken newest
            // first and attempts in reverse of findByMove order, and only the first occurrence of
            // each word is kept; skipMove's marker, an attempt with an empty word, is no word.
            previousMoveMeanings = new LinkedHashMap<>();

            for (Move move : moves) {
                List<Attempt> moveAttempts = attemptDao.findByMove(move);
                Collections.reverse(moveAttempts);
                for (Attempt attempt : moveAttempts) {
                    if (!attempt.getWord().isEmpty() && !previousMoveMeanings.containsKey(attempt.getWord())) {
                        previousMoveMeanings.put(attempt.getWord(), DictionaryUtils.getMeanings(meanings, attempt.getWord()));
                    }
                }
            }
        }
    }

    /**
     * A pair saved before a replay takes priority over normal rotation and is used once. Otherwise
     * team mode steps the explainer by two, and solo mode steps by one and changes the guessing
     * offset after each full lap.
     */
    private void gotoNextExplainingPlayerIndexAndGuessingPlayerIndexOffset() {
        if (game.getDelayedExplainingPlayerIndex() >= 0) {
            game.setExplainingPlayerIndex(game.getDelayedExplainingPlayerIndex());
            game.setGuessingPlayerIndexOffset(game.getDelayedGuessingPlayerIndexOffset());
            game.clearDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset();
        } else {
            if (game.isTeamMode()) {
                game.setExplainingPlayerIndex(game.getExplainingPlayerIndex() + 2);
                if (game.getExplainingPlayerIndex() >= players.size()) {
                    // Past the end of the list, the explainer moves to the partner side and the
                    // offset flips sign. With 4 players, index 2 and offset 1 become 4, then 4 % 4
                    // + 1 = 1 with offset -1, so the guesser is player 0.
                    game.setExplainingPlayerIndex(game.getExplainingPlayerIndex() % players.size() + game.getGuessingPlayerIndexOffset());
                    game.setGuessingPlayerIndexOffset(-game.getGuessingPlayerIndexOffset());
                }
            } else {
                game.setExplainingPlayerIndex((game.getExplainingPlayerIndex() + 1) % players.size());
                if (game.getExplainingPlayerIndex() == 0) {
                    // Each time the explainer wraps to 0, the offset advances within 1 to n-1.
                    // With 3 players, an offset of 1 becomes 1 + 1 % 2 = 2, and 2 becomes 1 + 2 %
                    // 2 = 1, so nobody is paired with themself.
                    game.setGuessingPlayerIndexOffset(1 + (game.getGuessingPlayerIndexOffset() % (players.size() - 1)));
                }
            }
        }
    }

    /**
     * Both handled strategies give a not-guessed verdict, so in dictionary mode the word leaves
     * the hat. INTERRUPT_MOVE also ends the move's attempts. Any other strategy leaves the attempt
     * running.
     */
    public void handleRulesViolation() {
        if (ruleViolationStrategy == RuleViolationStrategy.INTERRUPT_MOVE) {
            gotoNextAttempt(false, true);
        }
        if (ruleViolationStrategy == RuleViolationStrategy.INTERRUPT_ATTEMPT) {
            gotoNextAttempt(false, false);
        }
    }

    /**
     * Closes the database shared by this State's DAOs; the State is unusable after this.
     */
    void onTerminate() {
        dbHelper.close();
    }

    /**
     * Posts onUpdate to each live listener's UI thread. This is also called every tick from the
     * timer thread, so it and addUpdateListener share the listener list under State's lock.
     */
    private synchronized void update() {
        Logger.info("Before State#update().");

        Logger.info("updateListeners.size=" + updateListeners.size());

        // notify live listeners and drop those whose activity has been destroyed
        boolean anyDestroyed = false;
        // Each live listener gets its onUpdate posted to its own activity's UI thread. The method
        // returns without waiting for those calls.
        for (final UpdateListener updateListener : updateListeners) {
            final AppActivity activity = updateListener.getActivity();
            if (activity.isDestroyed()) {
                anyDestroyed = true;
                Log.d("App", "Activity " + activity.getClass().getSimpleName() + " has been destroyed.");
                continue;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("Before updateListener.onUpdate(): " + activity.getClass().getSimpleName());
                    updateListener.onUpdate();
                    Logger.info("After updateListener.onUpdate(): " + activity.getClass().getSimpleName());
                }
            });
        }

        // Destroyed entries are removed by building a new list, because removing from an ArrayList
        // while iterating over it would throw ConcurrentModificationException.
        if (anyDestroyed) {
            List<UpdateListener> newUpdateListeners = new ArrayList<>();
            for (UpdateListener updateListener : updateListeners) {
                if (!updateListener.getActivity().isDestroyed()) {
                    newUpdateListeners.add(updateListener);
                }
            }
            updateListeners = newUpdateListeners;
        }

        Logger.info("After State#update().");
    }

    /**
     * Links a redraw callback to the activity that owns it, so update() can run it on that
     * activity's UI thread and drop it once the activity is destroyed.
     */
    public static abstract class UpdateListener {
        private final AppActivity activity;

        public AppActivity getActivity() {
            return activity;
        }

        protected UpdateListener(AppActivity activity) {
            this.activity = activity;
        }

        public abstract void onUpdate();
    }

    /**
     * At most one listener per activity instance, compared by identity. A second registration from
     * the same activity is ignored and the first callback stays.
     */
    public synchronized void addUpdateListener(UpdateListener updateListener) {
        boolean exists = false;
        for (UpdateListener registeredUpdateListener : updateListeners) {
            if (registeredUpdateListener.activity == updateListener.activity) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            updateListeners.add(updateListener);
        }
    }

    public int getMoveCount() {
        return moveDao.findCountByGame(game, move);
    }

    /**
     * A round count of 0 means no limit. This check needs more stored moves than the planned
     * count, while isRoundCountAlmostSatisfied accepts an equal count, so endMove finishes the
     * game as soon as the planned number of moves exists.
     */
    public boolean isRoundCountSatisfied() {
        return game.getRoundCount() > 0 && moveDao.findCountByGame(game) > Game.getMoveCount(players.size(), game.getRoundCount(), game.isTeamMode());
    }

    private boolean isRoundCountAlmostSatisfied() {
        return game.getRoundCount() > 0 && moveDao.findCountByGame(game) >= Game.getMoveCount(players.size(), game.getRoundCount(), game.isTeamMode());
    }

    /**
     * Builds the stored moves newest first, each with its attempts newest first and only those
     * with a verdict. Moves whose players are not in this game are skipped. A move is kept as long
     * as it has any stored attempt, even if none has a verdict.
     */
    public List<MoveView> getEditMoveViews() {
        List<Move> moves = moveDao.findByGame(game);
        Collections.sort(moves, new Comparator<Move>() {
            @Override
            public int compare(Move o1, Move o2) {
                return Long.compare(o2.getId(), o1.getId());
            }
        });

        List<MoveView> moveViews = new ArrayList<>();
        for (Move move : moves) {
            Player explainingPlayer = null;
            Player guessingPlayer = null;
            for (Player player : players) {
                if (move.getExplainingPlayerId() == player.getId()) {
                    explainingPlayer = player;
                }
                if (move.getGuessingPlayerId() == player.getId()) {
                    guessingPlayer = player;
                }
            }
            if (explainingPlayer == null || guessingPlayer == null) {
                continue;
            }
            MoveView moveView = new MoveView(move.getId(), explainingPlayer, guessingPlayer);
            List<Attempt> moveAttempts = attemptDao.findByMove(move);
            Collections.reverse(moveAttempts);
            for (Attempt attempt : moveAttempts) {
                if (attempt.getGuessed() != null) {
                    moveView.addAttempt(attempt);
                }
            }
            if (!moveAttempts.isEmpty()) {
                moveViews.add(moveView);
            }
        }
        return moveViews;
    }

    public void onEditMovesUpdateAttempt(Attempt attempt) {
        attemptDao.update(attempt);
    }

    /**
     * Recomputes every player's counts from scratch over all stored moves, so edits to any earlier
     * move are reflected. The game is then marked not uploaded and, if finished, sent again.
     */
    public void onEditMovesRecalculatePlayers() {
        List<MoveView> moveViews = getEditMoveViews();

        for (Player player : players) {
            player.setExplainedCount(0);
            player.setGuessedCount(0);
        }

        for (MoveView moveView : moveViews) {
            for (Attempt attempt : moveView.getAttempts()) {
                if (attempt.getGuessed() != null && attempt.getGuessed()) {
                    moveView.getExplainingPlayer().increaseExplainedCount(1);
                    moveView.getGuessingPlayer().increaseGuessedCount(1);
                }
            }
        }

        for (Player player : players) {
            playerDao.update(player);
        }

        game.setUploaded(false);
        gameDao.update(game);
        insertUserLogEntryMessage(UserLogEntryUtil.getAfterMoveEditMessage(this));

        if (game.isFinished()) {
            uploadGamesAsync(5);
        }
    }

    /**
     * Builds an (n+1)×(n+1) table: rows are explainers, columns are guessers, and the extra last
     * row and column hold totals. Diagonal cells, including the bottom-right corner, stay null.
     */
    public WhoWhomCell[][] getWhoWhomTable() {
        WhoWhomCell[][] tableView = new WhoWhomCell[1 + players.size()][1 + players.size()];
        int[][] tableScore = new int[1 + players.size()][1 + players.size()];
        int[][] tableSeconds = new int[1 + players.size()][1 + players.size()];
        int[][] tableMoveCount = new int[1 + players.size()][1 + players.size()];

        for (MoveView moveView : getEditMoveViews()) {
            int moveScore = 0;
            int moveSeconds = 0;
            for (Attempt attempt : moveView.getAttempts()) {
                // Safe to unbox, because getEditMoveViews keeps only attempts with a verdict.
                if (attempt.getGuessed()) {
                    moveScore++;
                }
                moveSeconds += attempt.getSeconds();
            }
            for (int i = 0; i < players.size(); i++) {
                if (players.get(i).getId() == moveView.explainingPlayer.getId()) {
                    for (int j = 0; j < players.size(); j++) {
                        if (players.get(j).getId() == moveView.guessingPlayer.getId()) {
                            tableScore[i][j] += moveScore;
                            tableSeconds[i][j] += moveSeconds;
                            tableScore[i][players.size()] += moveScore;
                            tableSeconds[i][players.size()] += moveSeconds;
                            tableScore[players.size()][j] += moveScore;
                            tableSeconds[players.size()][j] += moveSeconds;
                            if (!moveView.getAttempts().isEmpty()) {
                                tableMoveCount[i][j]++;
                                tableMoveCount[i][players.size()]++;
                                tableMoveCount[players.size()][j]++;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i <= players.size(); i++) {
            for (int j = 0; j <= players.size(); j++) {
                if (i != j) {
                    if (tableScore[i][j] == 0) {
                        tableView[i][j] = new WhoWhomCell(0, 0);
                    } else {
                        // Seconds per word is move duration times the number of moves divided by
                        // words guessed. For example, 2 moves of 30 seconds with 6 guessed words
                        // give 60 / 6 = 10 seconds per word. Cells with no guessed words show 0
                        // rather than dividing by zero.
                        tableView[i][j] = new WhoWhomCell(tableScore[i][j], 1.0 * game.getMoveDurationSeconds() * tableMoveCount[i][j] / tableScore[i][j]);
                    }
                }
            }
        }

        return tableView;
    }

    /**
     * Every log entry is saved locally first, then one upload try runs for all entries not yet
     * sent.
     */
    public void insertUserLogEntryMessage(UserLogEntry.Level level, String text) {
        userLogEntryDao.create(level, text);
        uploadUserLogEntriesAsync(1);
    }

    public void insertUserLogEntryMessage(String message) {
        insertUserLogEntryMessage(UserLogEntry.Level.NORMAL, message);
    }

    /**
     * The authenticated user is read on the calling thread; without one nothing is scheduled. The
     * worker opens its own database helper and closes it in finally, even after an interrupt.
     */
    public void uploadUserLogEntriesAsync(final int attempts) {
        final User authenticatedUser = dbHelper.getUserDao().findAuthenticated();
        if (authenticatedUser != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppDbHelper dbHelper = new AppDbHelper(State.this.context);
                    try {
                        for (int i = 0; i < attempts; i++) {
                            internalUploadUserLogEntries(dbHelper, authenticatedUser);
                            if (i + 1 < attempts) {
                                try {
                                    // The wait doubles between tries: 2 << 1 gives 4 seconds after
                                    // the first try and 8 after the second. No wait follows the
                                    // last try.
                                    Thread.sleep(TimeUnit.SECONDS.toMillis(2 << (i + 1)));
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }
                    } finally {
                        dbHelper.close();
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Sends every stored entry not yet marked uploaded. Entries are marked only when the server
     * confirms, so an entry whose request fails is picked up by a later try.
     */
    private void internalUploadUserLogEntries(AppDbHelper dbHelper, User authenticatedUser) {
        if (authenticatedUser != null) {
            INTEROP_LOCK.lock();
            try {
                for (UserLogEntry userLogEntry : dbHelper.getUserLogEntryDao().findNotUploaded()) {
                    InteropUserLogEntry interopUserLogEntry = InteropUtils.toInteropUserLogEntry(userLogEntry, authenticatedUser);
                    String jsonData = new Gson().toJson(interopUserLogEntry);
                    internalUploadUserLogEntry(userLogEntry, jsonData);
                }
            } finally {
                INTEROP_LOCK.unlock();
            }
        }
    }

    private void internalUploadUserLogEntry(final UserLogEntry userLogEntry, String jsonData) {
        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
            .add("action", "add")
            .add("interopUserLogEntryJson", jsonData)
            .build();

        Request request = new Request.Builder()
            .url(App.WEBSITE_URL + "/data/userLogEntry")
            .addHeader("X-Application", "Hat24")
            .post(formBody)
            .build();

        // enqueue returns at once and OkHttp runs the callback on its own thread, after the
        // interop lock may already have been released.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("App", "Exception", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String responseText = body.string();
                            JsonObject payload = new Gson().fromJson(responseText, JsonObject.class);
                            // Success needs status 200, a body, and a "success" field whose string
                            // form is "true". Any other reply leaves the entry unmarked for a
                            // later try.
                            if (payload.has("success") && payload.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                userLogEntryDao.updateUploadedTrue(userLogEntry);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("App", "Exception", e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Unlike the log-entry upload, this loop also waits after the last try, so five tries take
     * about 4 + 8 + 16 + 32 + 64 seconds before the helper closes.
     */
    public void uploadGamesAsync(final int attempts) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(State.this.context);
                try {
                    for (int i = 0; i < attempts; i++) {
                        internalUploadGames(dbHelper);
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(2 << (i + 1)));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } finally {
                    dbHelper.close();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Each finished game not yet uploaded is converted and sent in its own request. A game is
     * marked uploaded only in that request's success callback.
     */
    private void internalUploadGames(AppDbHelper dbHelper) {
        INTEROP_LOCK.lock();
        try {
            GameDao gameDao = dbHelper.getGameDao();
            for (Game game : gameDao.findFinishedAndNotUploaded()) {
                InteropGame interopGame = InteropUtils.toInteropGame(dbHelper, game);
                String interopGameJson = new Gson().toJson(interopGame);
                internalUploadGame(gameDao, game, interopGameJson);
            }
        } finally {
            INTEROP_LOCK.unlock();
        }
    }

    /**
     * Asks the server for the words shown to each global user, sending each uid with the day of
     * that user's latest stored show. The value is a comma list of uid entries, with ":" and a
     * yyyy-MM-dd day added when a show exists.
     */
    private void internalUpdateShows(final UserDao userDao, final ShowDao showDao) {
        Logger.info("State#internalUpdateShows: started");

        OkHttpClient okHttpClient = new OkHttpClient();

        Collection<User> users = userDao.findGlobals();

        StringBuilder sb = new StringBuilder();
        for (User user : users) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(user.getUid());
            Show show = showDao.findLast(user);
            if (show != null) {
                sb.append(':').append(DATE_FORMAT.get().format(show.getCreationTime()));
            }
        }

        RequestBody formBody = new FormBody.Builder()
            .add("action", "findByUserUids")
            .add("userUids", sb.toString())
            .build();

        Request request = new Request.Builder()
            .url(App.WEBSITE_URL + "/data/attempt")
            .addHeader("X-Application", "Hat24")
            .post(formBody)
            .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("App", "Exception", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        Logger.info("State#internalUpdateShows: OK");
                        ResponseBody body = response.body();
                        Logger.info("State#internalUpdateShows: body");
                        if (body != null) {
                            String responseText = body.string();
                            JsonObject payload = new Gson().fromJson(responseText, JsonObject.class);
                            if (payload.has("success") && payload.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                JsonObject result = payload.getAsJsonObject("result");
                                Logger.info("State#internalUpdateShows: uids");
                                // The result maps each uid to an object whose keys are days and
                                // whose values are words. Unknown uids are skipped, and a bad
                                // entry is skipped on its own without dropping the rest.
                                for (String userUid : result.keySet()) {
                                    User user = userDao.findByUid(userUid);
                                    if (user == null) {
                                        continue;
                                    }
                                    JsonObject showsJsonObject = result.getAsJsonObject(userUid);
                                    for (String s : showsJsonObject.keySet()) {
                                        try {
                                            showDao.insert(user.getId(), showsJsonObject.get(s).getAsString(), DATE_FORMAT.get().parse(s));
                                        } catch (Exception e) {
                                            // skipping
                                        }
                                    }
                                }
                                Logger.info("State#internalUpdateShows: done");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("App", "Exception", e);
                } finally {
                    response.close();
                }
            }
        });
    }


    /**
     * Marks the game uploaded only after a 200 reply whose "success" field reads "true"; failures
     * are only logged.
     */
    private void internalUploadGame(final GameDao gameDao, final Game game, String interopGameJson) {
        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
            .add("action", "add")
            .add("interopGameJson", interopGameJson)
            .build();

        Request request = new Request.Builder()
            .url(App.WEBSITE_URL + "/data/game")
            .addHeader("X-Application", "Hat24")
            .post(formBody)
            .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("App", "Exception", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String responseText = body.string();
                            JsonObject payload = new Gson().fromJson(responseText, JsonObject.class);
                            if (payload.has("success") && payload.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                gameDao.updateUploadedTrue(game);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("App", "Exception", e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Joins the values with commas and no spaces, so ["a", "b"] becomes "a,b". A null element is
     * written as the text "null".
     */
    private String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object value : values) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Same retry schedule as uploadGamesAsync: refreshes known global users and adds new ones
     * linked to the authenticated user, up to `attempts` times.
     */
    public void updateGlobalsAsync(final int attempts) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(State.this.context);
                try {
                    for (int i = 0; i < attempts; i++) {
                        internalUpdateGlobals(dbHelper);
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(2 << (i + 1)));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } finally {
                    dbHelper.close();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void internalUpdateGlobals(AppDbHelper dbHelper) {
        INTEROP_LOCK.lock();
        try {
            // Known users are refreshed before added ones are fetched; each step sends its own
            // request.
            internalUpdateGlobals(dbHelper.getUserDao());
            internalUpdateAddedGlobals(dbHelper.getUserDao());
        } finally {
            INTEROP_LOCK.unlock();
        }
    }

    /**
     * Sends all global uids with their mandates as two comma lists in the same order. The mandate
     * is cleared on each in-memory user beforehand.
     */
    private void internalUpdateGlobals(UserDao userDao) {
        final List<User> users = userDao.findGlobals();
        if (users == null || users.isEmpty()) {
            return;
        }

        List<String> uids = new ArrayList<>();
        List<String> mandates = new ArrayList<>();
        for (User user : users) {
            uids.add(user.getUid());
            mandates.add(user.getMandate());
            user.setMandate(null);
        }

        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
            .add("action", "findUsers")
            .add("uids", join(uids))
            .add("mandates", join(mandates))
            .build();

        Request request = new Request.Builder()
            .url(App.WEBSITE_URL + "/data/user")
            .addHeader("X-Application", "Hat24")
            .post(formBody)
            .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("App", "Exception", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String responseText = body.string();
                            JsonObject payload = new Gson().fromJson(responseText, JsonObject.class);
                            if (payload.has("success") && payload.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                JsonArray remoteUsersJson = payload.getAsJsonArray("users");
                                for (int i = 0; i < remoteUsersJson.size(); i++) {
                                    JsonObject remoteUserJson = remoteUsersJson.get(i).getAsJsonObject();
                                    String remoteFirstName = remoteUserJson.getAsJsonPrimitive("firstName").getAsString();
                                    String remoteLastName = remoteUserJson.getAsJsonPrimitive("lastName").getAsString();
                                    String remoteNickname = remoteUserJson.getAsJsonPrimitive("nickname").getAsString();
                                    String remoteShortName = remoteUserJson.getAsJsonPrimitive("shortName").getAsString();
                                    String remoteUid = remoteUserJson.getAsJsonPrimitive("uid").getAsString();
                                    String remoteMandate = remoteUserJson.getAsJsonPrimitive("mandate").getAsString();
                                    // Remote fields are copied onto the in-memory user with the
                                    // same uid. Every listed user is then saved, and users the
                                    // server did not return are saved with the mandate cleared
                                    // above.
                                    for (User user : users) {
                                        if (user.getUid().equals(remoteUid)) {
                                            user.setFirstName(remoteFirstName);
                                            user.setLastName(remoteLastName);
                                            user.setNickname(remoteNickname);
                                            user.setShortName(remoteShortName);
                                            user.setMandate(remoteMandate);
                                        }
                                    }
                                }
                                for (User user : users) {
                                    userDao.updateGlobal(user);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("App", "Exception", e);
                } finally {
                    response.close();
                }
            }
        });
    }


    /**
     * Fetches global users linked to the authenticated user. Users already stored are updated by
     * uid, and the rest are created from the JSON.
     */
    private void internalUpdateAddedGlobals(UserDao userDao) {
        final User authenticatedUser = userDao.findAuthenticated();
        if (authenticatedUser == null) {
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
            .add("action", "findAddedGlobals")
            .add("uid", authenticatedUser.getUid())
            .add("mandate", authenticatedUser.getMandate())
            .build();

        Request request = new Request.Builder()
            .url(App.WEBSITE_URL + "/data/user")
            .addHeader("X-Application", "Hat24")
            .post(formBody)
            .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("App", "Exception", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String responseText = body.string();
                            JsonObject payload = new Gson().fromJson(responseText, JsonObject.class);
                            if (payload.has("success") && payload.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                JsonArray remoteUsersJson = payload.getAsJsonArray("users");
                                List<User> localUsers = userDao.findGlobals();
                                for (int i = 0; i < remoteUsersJson.size(); i++) {
                                    JsonObject remoteUserJson = remoteUsersJson.get(i).getAsJsonObject();
                                    String remoteFirstName = remoteUserJson.getAsJsonPrimitive("firstName").getAsString();
                                    String remoteLastName = remoteUserJson.getAsJsonPrimitive("lastName").getAsString();
                                    String remoteNickname = remoteUserJson.getAsJsonPrimitive("nickname").getAsString();
                                    String remoteShortName = remoteUserJson.getAsJsonPrimitive("shortName").getAsString();
                                    String remoteUid = remoteUserJson.getAsJsonPrimitive("uid").getAsString();
                                    String remoteMandate = remoteUserJson.getAsJsonPrimitive("mandate").getAsString();
                                    boolean isNew = true;
                                    for (User user : localUsers) {
                                        if (user.getUid().equals(remoteUid)) {
                                            isNew = false;
                                            user.setFirstName(remoteFirstName);
                                            user.setLastName(remoteLastName);
                                            user.setNickname(remoteNickname);
                                            user.setShortName(remoteShortName);
                                            user.setMandate(remoteMandate);
                                            userDao.updateGlobal(user);
                                        }
                                    }
                                    if (isNew) {
                                        User newUser = new Gson().fromJson(remoteUserJson, User.class);
                                        // Clears any id that came from the JSON, so the stored row
                                        // does not take an id from the server.
                                        newUser.setId(0L);
                                        userDao.save(newUser);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("App", "Exception", e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Meanings shown after a move: words of the last move, or of the whole game once it finishes.
     * endMove rebuilds the map after each move.
     */
    private Map<String, List<Meaning>> previousMoveMeanings;

    /**
     * Uploads one game by id. An unfinished game is sent with its hidden flag set.
     */
    public void uploadGameAsync(final long gameId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(State.this.context);
                INTEROP_LOCK.lock();
                try {
                    final GameDao gameDao = State.this.dbHelper.getGameDao();
                    final Game game = gameDao.find(gameId);
                    InteropGame interopGame = InteropUtils.toInteropGame(State.this.dbHelper, game);
                    if (!game.isFinished()) {
                        interopGame.setHidden(true);
                    }
                    String interopGameJson = new Gson().toJson(interopGame);
                    internalUploadGame(gameDao, game, interopGameJson);
                } finally {
                    INTEROP_LOCK.unlock();
                    dbHelper.close();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the show sync once on its own thread under the interop lock, with no retries.
     */
    public void updateShowsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppDbHelper dbHelper = new AppDbHelper(State.this.context);
                INTEROP_LOCK.lock();
                try {
                    internalUpdateShows(State.this.dbHelper.getUserDao(), State.this.dbHelper.getShowDao());
                } finally {
                    INTEROP_LOCK.unlock();
                    dbHelper.close();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * While the dialog is open, the timer keeps ticking but does not count down.
     */
    public void startRulesViolationConfirmDialogFragment() {
        rulesViolationConfirmDialogFragmentVisible = true;
    }

    public void finishRulesViolationConfirmDialogFragment() {
        rulesViolationConfirmDialogFragmentVisible = false;
    }

    /**
     * Inner rather than static, because each tick reads the pause flag and calls update() on the
     * owning State.
     */
    public final class Timer {
        /**
         * Volatile, because the tick thread writes the value while the UI thread and
         * gotoNextAttempt read it.
         */
        private volatile int secondsLeft;

        private Timer(int seconds) {
            secondsLeft = seconds;
        }

        public int getSecondsLeft() {
            return secondsLeft;
        }

        /**
         * Starts a daemon thread that ticks once a second until the count is below zero. A move of
         * 60 seconds therefore ticks down through 0 to -1. Each tick refreshes the screens, and a
         * last update runs when the loop exits.
         */
        private void start() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (secondsLeft >= 0) {
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (!rulesViolationConfirmDialogFragmentVisible) {
                            secondsLeft--;
                        }
                        update();
                    }
                    update();
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Forces the count to -1 so the tick loop ends after its current sleep, and
         * gotoNextAttempt treats the time as used up.
         */
        public void stop() {
            secondsLeft = -1;
            update();
        }
    }
}
