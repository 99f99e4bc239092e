/*
 * Defines the schema of the app's SQLite file and gives out one shared DAO per table. Each table,
 * index or added column is declared as an array of SQL statements, and the execSQL helper runs an
 * array in order. A fresh install runs every creation array, then the later ALTER arrays, in the
 * same order as the upgrade steps, so new and upgraded installs end up with the same schema.
 * Upgrades from version 32 or later run one switch case per version. Older versions, and any
 * downgrade, drop every table and rebuild it empty.
 */
package org.lorrenix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.lorrenix.dao.AttemptDao;
import org.lorrenix.dao.FavoriteDao;
import org.lorrenix.dao.GameDao;
import org.lorrenix.dao.HatItemDao;
import org.lorrenix.dao.MoveDao;
import org.lorrenix.dao.PlayerDao;
import org.lorrenix.dao.ShowDao;
import org.lorrenix.dao.UsageDao;
import org.lorrenix.dao.UserDao;
import org.lorrenix.dao.UserLogEntryDao;
import org.lorrenix.dao.impl.AttemptDaoImpl;
import org.lorrenix.dao.impl.FavoriteDaoImpl;
import org.lorrenix.dao.impl.GameDaoImpl;
import org.lorrenix.dao.impl.HatItemDaoImpl;
import org.lorrenix.dao.impl.MoveDaoImpl;
import org.lorrenix.dao.impl.PlayerDaoImpl;
import org.lorrenix.dao.impl.ShowDaoImpl;
import org.lorrenix.dao.impl.UsageDaoImpl;
import org.lorrenix.dao.impl.UserDaoImpl;
import org.lorrenix.dao.impl.UserLogEntryDaoImpl;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Favorite;
import org.lorrenix.model.Game;
import org.lorrenix.model.HatItem;
import org.lorrenix.model.Move;
import org.lorrenix.model.Player;
import org.lorrenix.model.Show;
import org.lorrenix.model.Usage;
import org.lorrenix.model.User;
import org.lorrenix.model.UserLogEntry;

public class AppDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hat42.db";
    // increment version every time when some changes happen to the database
    private static final int DATABASE_VERSION = 40;

    /**
     * Each DAO is built once, with a reference to this helper, while the helper is being
     * constructed. The getters always return these same instances, so all callers of one helper
     * share one DAO per table.
     */
    private final UsageDao usageDao = new UsageDaoImpl(this);
    private final AttemptDao attemptDao = new AttemptDaoImpl(this);
    private final GameDao gameDao = new GameDaoImpl(this);
    private final HatItemDao hatItemDao = new HatItemDaoImpl(this);
    private final MoveDao moveDao = new MoveDaoImpl(this);
    private final PlayerDao playerDao = new PlayerDaoImpl(this);
    private final UserDao userDao = new UserDaoImpl(this);
    private final FavoriteDao favoriteDao = new FavoriteDaoImpl(this);
    private final ShowDao showDao = new ShowDaoImpl(this);
    private final UserLogEntryDao userLogEntryDao = new UserLogEntryDaoImpl(this);

    /**
     * The trailing space is needed because the table name is appended directly. IF EXISTS keeps
     * recreate from failing on old files that lack a newer table, such as Show before version 37.
     */
    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";

    /**
     * In every creation array the CREATE TABLE statement comes first, because the index statements
     * that follow need the table to exist. AUTOINCREMENT here, and on Show, stops SQLite from
     * reusing ids of deleted rows, unlike the plain INTEGER PRIMARY KEY tables.
     */
    private static final String[] SQL_CREATE_USAGE_TABLE = {
            "CREATE TABLE Usage (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "word TEXT NOT NULL," +
                    "creationTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
            "CREATE INDEX index_Usage_word ON Usage(word)",
            "CREATE INDEX index_Usage_creationTime ON Usage(creationTime)",
    };

    private static final String[] SQL_CREATE_ATTEMPT_TABLE = {
            "CREATE TABLE Attempt (" +
                    "id INTEGER PRIMARY KEY NOT NULL," +
                    "moveId INTEGER NULL DEFAULT NULL," +
                    "word TEXT," +
                    "guessed INTEGER NULL DEFAULT NULL," +
                    "seconds INTEGER NULL DEFAULT NULL)",
            "CREATE INDEX index_Attempt_moveId ON Attempt(moveId)",
            "CREATE INDEX index_Attempt_word ON Attempt(word)",
            "CREATE INDEX index_Attempt_guessed ON Attempt(guessed)",
    };

    /**
     * The teamMode and extra-time columns are not listed here; they are added later by the ALTER
     * arrays, on both fresh and upgraded databases. A SQLite unique index lets many rows hold
     * NULL, so games without a uid never clash. The three-column index serves lookups that filter
     * on uploaded, then finished, then dontPublishGame.
     */
    private static final String[] SQL_CREATE_GAME_TABLE = {
            "CREATE TABLE Game (" +
                    "id INTEGER PRIMARY KEY," +
                    "uid TEXT NULL DEFAULT NULL," +
                    "dictionaries TEXT NOT NULL," +
                    "explainingPlayerIndex INTEGER NOT NULL DEFAULT 0," +
                    "guessingPlayerIndexOffset INTEGER NOT NULL DEFAULT 1," +
                    "moveDurationSeconds INTEGER NOT NULL," +
                    "roundCount INTEGER NOT NULL DEFAULT 0," +
                    "dontReturnWords INTEGER NOT NULL DEFAULT 0," +
                    "dontPublishGame INTEGER NOT NULL DEFAULT 0," +
                    "attemptId INTEGER NULL DEFAULT NULL," +
                    "moveId INTEGER NULL DEFAULT NULL," +
                    "finished INTEGER NOT NULL DEFAULT 0," +
                    "uploaded INTEGER NOT NULL DEFAULT 0," +
                    "creationTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
            "CREATE UNIQUE INDEX unique_Game_uid ON Game(uid)",
            "CREATE INDEX index_Game_attemptId ON Game(attemptId)",
            "CREATE INDEX index_Game_moveId ON Game(moveId)",
            "CREATE INDEX index_Game_finished ON Game(finished)",
            "CREATE INDEX index_Game_dontPublishGame ON Game(dontPublishGame)",
            "CREATE INDEX index_Game_uploaded_finished_dontPublishGame ON Game(uploaded, finished, dontPublishGame)",
    };

    private static final String[] SQL_CREATE_HAT_ITEM_TABLE = {
            "CREATE TABLE HatItem (" +
                    "id INTEGER PRIMARY KEY," +
                    "word TEXT NOT NULL," +
                    "gameId INTEGER NOT NULL)",
            "CREATE INDEX index_HatItem_word ON HatItem(word)",
            "CREATE INDEX index_HatItem_gameId ON HatItem(gameId)",
    };

    private static final String[] SQL_CREATE_MOVE_TABLE = {
            "CREATE TABLE Move (" +
                    "id INTEGER PRIMARY KEY," +
                    "gameId INTEGER NOT NULL," +
                    "explainingPlayerId INTEGER NOT NULL," +
                    "guessingPlayerId INTEGER NOT NULL)",
            "CREATE INDEX index_Move_gameId ON Move(gameId)",
    };

    private static final String[] SQL_CREATE_PLAYER_TABLE = {
            "CREATE TABLE Player (" +
                    "id INTEGER PRIMARY KEY," +
                    "name TEXT NOT NULL," +
                    "explainedCount INTEGER NOT NULL DEFAULT 0," +
                    "guessedCount INTEGER NOT NULL DEFAULT 0," +
                    "userId INTEGER NOT NULL," +
                    "gameId INTEGER NOT NULL)",
            "CREATE INDEX index_Player_name ON Player(name)",
            "CREATE INDEX index_Player_userId ON Player(userId)",
            "CREATE INDEX index_Player_gameId ON Player(gameId)",
    };

    /**
     * Only nickname is both required and unique. Two users cannot share a nickname, while uid and
     * mandate are unique only among rows where they are not NULL.
     */
    private static final String[] SQL_CREATE_USER_TABLE = {
            "CREATE TABLE User (" +
                    "id INTEGER PRIMARY KEY," +
                    "uid TEXT NULL DEFAULT NULL," +
                    "firstName TEXT NULL DEFAULT NULL," +
                    "lastName TEXT NULL DEFAULT NULL," +
                    "nickname TEXT NOT NULL," +
                    "shortName TEXT NULL DEFAULT NULL," +
                    "mandate TEXT NULL DEFAULT NULL," +
                    "authenticated INTEGER NOT NULL DEFAULT 0)",
            "CREATE UNIQUE INDEX unique_User_uid ON User(uid)",
            "CREATE INDEX index_User_shortName ON User(shortName)",
            "CREATE UNIQUE INDEX unique_User_nickname ON User(nickname)",
            "CREATE UNIQUE INDEX unique_User_mandate ON User(mandate)",
            "CREATE INDEX index_User_authenticated ON User(authenticated)"
    };

    /**
     * The version 35 step drops this table and runs this array again, so it must always describe
     * the full current Favorite table.
     */
    private static final String[] SQL_CREATE_FAVORITE_TABLE = {
            "CREATE TABLE Favorite (" +
                    "id INTEGER PRIMARY KEY," +
                    "userId INTEGER NOT NULL," +
                    "word TEXT NOT NULL," +
                    "meaningsJson TEXT NULL DEFAULT NULL," +
                    "disabled INTEGER NOT NULL DEFAULT 0," +
                    "uploaded INTEGER NOT NULL DEFAULT 0," +
                    "creationTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
            "CREATE INDEX index_Favorite_userId ON Favorite(userId)",
            "CREATE INDEX index_Favorite_word ON Favorite(word)",
            "CREATE INDEX index_Favorite_disabled ON Favorite(disabled)",
            "CREATE INDEX index_Favorite_uploaded ON Favorite(uploaded)",
            "CREATE INDEX index_Favorite_creationTime ON Favorite(creationTime)",
    };

    /**
     * SQLite only allows ADD COLUMN with NOT NULL when a default is given. DEFAULT 0 fills the new
     * column for rows that already exist.
     */
    private static final String[] SQL_ALTER_GAME_ADD_COLUMN_TEAM_MODE = {
            "ALTER TABLE Game ADD COLUMN teamMode INTEGER NOT NULL DEFAULT 0",
    };

    private static final String[] SQL_CREATE_SHOW_TABLE = {
            "CREATE TABLE Show (" +
                    "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "userId INTEGER NOT NULL," +
                    "word TEXT NOT NULL," +
                    "creationTime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)",
            "CREATE INDEX index_Show_word ON Show(word)",
            "CREATE INDEX index_Show_userId_creationTime ON Show(userId, creationTime)",
            "CREATE INDEX index_Show_creationTime ON Show(creationTime)",
    };

    /**
     * Both columns are added in one step, so a database at version 38 or later always has both.
     */
    private static final String[] SQL_ALTER_GAME_ADD_COLUMN_EXTRA_TIME_POLICIES = {
            "ALTER TABLE Game ADD COLUMN extraTimeEndedSeconds INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE Game ADD COLUMN extraTimeEndedStopResponse INTEGER NOT NULL DEFAULT 0",
    };

    /**
     * The level column is not declared here but added by the next array. This keeps the version 39
     * upgrade step and a fresh install on the same statements.
     */
    private static final String[] SQL_CREATE_USER_LOG_ENTRY_TABLE = {
            "CREATE TABLE UserLogEntry (" +
                    "id INTEGER PRIMARY KEY," +
                    "uid TEXT NULL DEFAULT NULL," +
                    "message TEXT NOT NULL," +
                    "creationTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "uploaded INTEGER NOT NULL DEFAULT 0)",
            "CREATE UNIQUE INDEX unique_UserLogEntry_uid ON UserLogEntry(uid)",
            "CREATE INDEX index_UserLogEntry_uploaded_id ON UserLogEntry(uploaded, id)",
    };

    /**
     * Existing log rows get 'NORMAL' as their level when this runs during an upgrade.
     */
    private static final String[] SQL_ALTER_USER_LOG_ENTRY_ADD_COLUMN_LEVEL = {
            "ALTER TABLE UserLogEntry ADD COLUMN level TEXT NOT NULL DEFAULT 'NORMAL'",
    };

    public AppDbHelper(Context context) {
        // No cursor factory is given. The framework calls onCreate, onUpgrade or onDowngrade when
        // the database is first opened and its stored version differs from DATABASE_VERSION.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void dropTable(SQLiteDatabase database, String tableName) {
        database.execSQL(SQL_DROP_TABLE + tableName);
    }

    public UsageDao getUsageDao() {
        return usageDao;
    }

    public AttemptDao getAttemptDao() {
        return attemptDao;
    }

    public GameDao getGameDao() {
        return gameDao;
    }

    public HatItemDao getHatItemDao() {
        return hatItemDao;
    }

    public MoveDao getMoveDao() {
        return moveDao;
    }

    public PlayerDao getPlayerDao() {
        return playerDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public ShowDao getShowDao() {
        return showDao;
    }

    public UserLogEntryDao getUserLogEntryDao() {
        return userLogEntryDao;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        execSQL(database, SQL_CREATE_USAGE_TABLE);
        execSQL(database, SQL_CREATE_ATTEMPT_TABLE);
        execSQL(database, SQL_CREATE_GAME_TABLE);
        execSQL(database, SQL_CREATE_HAT_ITEM_TABLE);
        execSQL(database, SQL_CREATE_MOVE_TABLE);
        execSQL(database, SQL_CREATE_PLAYER_TABLE);
        execSQL(database, SQL_CREATE_USER_TABLE);
        execSQL(database, SQL_CREATE_FAVORITE_TABLE);
        execSQL(database, SQL_ALTER_GAME_ADD_COLUMN_TEAM_MODE);
        execSQL(database, SQL_CREATE_SHOW_TABLE);
        execSQL(database, SQL_ALTER_GAME_ADD_COLUMN_EXTRA_TIME_POLICIES);
        execSQL(database, SQL_CREATE_USER_LOG_ENTRY_TABLE);
        execSQL(database, SQL_ALTER_USER_LOG_ENTRY_ADD_COLUMN_LEVEL);
    }

    /**
     * Statements run in array order. If one throws, the rest of the array is skipped and the
     * exception reaches the caller; inside onCreate or onUpgrade, the framework's transaction then
     * rolls the change back.
     */
    private void execSQL(SQLiteDatabase database, String[] instructions) {
        for (String instruction : instructions) {
            database.execSQL(instruction);
        }
    }

    /**
     * Drops all ten tables, and with them their indexes and every stored row, then builds the
     * current schema from scratch with onCreate.
     */
    private void recreate(SQLiteDatabase database) {
        dropTable(database, Attempt.class.getSimpleName());
        dropTable(database, Game.class.getSimpleName());
        dropTable(database, HatItem.class.getSimpleName());
        dropTable(database, Move.class.getSimpleName());
        dropTable(database, Player.class.getSimpleName());
        dropTable(database, User.class.getSimpleName());
        dropTable(database, Usage.class.getSimpleName());
        dropTable(database, Favorite.class.getSimpleName());
        dropTable(database, Show.class.getSimpleName());
        dropTable(database, UserLogEntry.class.getSimpleName());
        onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Files older than version 32 have no migration path; their data is discarded.
        if (oldVersion < 32) {
            recreate(database);
        } else {
            int checkedVersion = oldVersion;

            // The pre-increment starts at the version after oldVersion and stops at newVersion
            // itself. For example, old 36 and new 40 runs cases 37, 38, 39 and 40: create Show,
            // add the extra-time columns, create UserLogEntry, then add level.
            while (++checkedVersion <= newVersion) {
                switch (checkedVersion) {
                    case 33:
                    case 34:
                        // nothing to migrate for these versions
                        break;
                    // Favorite is dropped and rebuilt rather than altered, so favorites stored
                    // before version 35 are lost.
                    case 35:
                        dropTable(database, Favorite.class.getSimpleName());
                        execSQL(database, SQL_CREATE_FAVORITE_TABLE);
                        break;
                    case 36:
                        execSQL(database, SQL_ALTER_GAME_ADD_COLUMN_TEAM_MODE);
                        break;
                    case 37:
                        execSQL(database, SQL_CREATE_SHOW_TABLE);
                        break;
                    case 38:
                        execSQL(database, SQL_ALTER_GAME_ADD_COLUMN_EXTRA_TIME_POLICIES);
                        break;
                    case 39:
                        execSQL(database, SQL_CREATE_USER_LOG_ENTRY_TABLE);
                        break;
                    case 40:
                        execSQL(database, SQL_ALTER_USER_LOG_ENTRY_ADD_COLUMN_LEVEL);
                        break;
                    // Reached for any version without a case, for example DATABASE_VERSION raised
                    // to 41 with no case 41. The upgrade stops there and the database stays at its
                    // old version.
                    default:
                        throw new UnsupportedOperationException("Can't find " +
                                "migration for the version " + checkedVersion + ".");
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any downgrade wipes all data and applies the schema this code knows, rather than leaving
        // tables from a newer version in place.
        recreate(database);
    }
}
