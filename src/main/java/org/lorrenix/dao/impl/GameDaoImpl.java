/*
 * Persists Game rows through the generic helpers of GenericDaoImpl. create fixes a game's
 * settings, update later writes only the progress and flag columns, and stop and
 * updateUploadedTrue each set one flag with a direct SQL UPDATE. List queries return the newest
 * games first, except the upload queue, which returns the oldest first.
 */
package org.lorrenix.dao.impl;

import java.util.Date;
import java.util.List;

import org.lorrenix.dao.GameDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Game;

public class GameDaoImpl extends GenericDaoImpl implements GameDao {
    /**
     * A shared empty argument array for queries that have no placeholders.
     */
    private final String[] EMPTY_PARAMS = new String[0];

    public GameDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Game create(String dictionaries, int roundCount, int moveDurationSeconds, boolean dontReturnWords, boolean dontPublishGame, boolean teamMode, int extraTimeEndedSeconds, boolean extraTimeEndedStopResponse) {
        // Each new game gets a fresh uid from newUid() and the current time as creationTime;
        // columns not listed here, such as finished and uploaded, are left to their defaults.
        return create(Game.class, "uid", newUid(),
                "dictionaries", dictionaries,
                "roundCount", roundCount,
                "moveDurationSeconds", moveDurationSeconds,
                "dontReturnWords", dontReturnWords,
                "dontPublishGame", dontPublishGame,
                "creationTime", new Date(),
                "teamMode", teamMode,
                "extraTimeEndedSeconds", extraTimeEndedSeconds,
                "extraTimeEndedStopResponse", extraTimeEndedStopResponse
        );
    }

    @Override
    public Game find(long id) {
        return find(Game.class, id);
    }

    @Override
    public List<Game> findAll() {
        return findMany(Game.class, "SELECT * FROM Game " +
                "ORDER BY id DESC", EMPTY_PARAMS);
    }

    @Override
    public List<Game> findRecentNonEmpty() {
        // A game counts as non-empty when any of its moves has at least one attempt, so games with
        // moves but no attempts are skipped. LIMIT 100 keeps only the 100 highest ids.
        return findMany(Game.class, "SELECT * FROM Game " +
                "WHERE EXISTS (SELECT * FROM Attempt, Move WHERE Attempt.moveId=Move.id AND Move.gameId=Game.id) " +
                "ORDER BY Game.id DESC LIMIT 100", EMPTY_PARAMS);
    }

    @Override
    public List<Game> findNonEmpty() {
        // Same filter as findRecentNonEmpty, but with no limit.
        return findMany(Game.class, "SELECT * FROM Game " +
                "WHERE EXISTS (SELECT * FROM Attempt, Move WHERE Attempt.moveId=Move.id AND Move.gameId=Game.id) " +
                "ORDER BY Game.id DESC", EMPTY_PARAMS);
    }

    @Override
    public void update(Game game) {
        // Writes only the turn state (explaining index, guessing offset, current attempt and move)
        // along with finished, uploaded and dontPublishGame. Settings such as roundCount and
        // dictionaries are never rewritten after create.
        update(game,
                "explainingPlayerIndex", game.getExplainingPlayerIndex(),
                "guessingPlayerIndexOffset", game.getGuessingPlayerIndexOffset(),
                "attemptId", game.getAttemptId(),
                "moveId", game.getMoveId(),
                "finished", game.isFinished(),
                "uploaded", game.isUploaded(),
                "dontPublishGame", game.isDontPublishGame());
    }

    @Override
    public List<Game> findFinishedAndNotUploaded() {
        // Lists games waiting to upload, oldest first. Games with dontPublishGame set are never
        // listed, even when finished.
        return findMany(Game.class, "SELECT * FROM Game " +
                "WHERE finished=1 AND uploaded=0 AND dontPublishGame=0 " +
                "ORDER BY id", EMPTY_PARAMS);
    }

    @Override
    public void updateUploadedTrue(Game game) {
        // The in-memory flag is set before the SQL runs so the caller's object matches the row; no
        // other column is touched.
        game.setUploaded(true);
        execute("UPDATE Game SET uploaded=1 WHERE id=?", Long.toString(game.getId()));
    }

    @Override
    public void stop(Game game) {
        // Same pattern as updateUploadedTrue: set finished on the object, then write only that
        // column.
        game.setFinished(true);
        execute("UPDATE Game SET finished=1 WHERE id=?", Long.toString(game.getId()));
    }
}
