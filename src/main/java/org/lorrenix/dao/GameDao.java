/*
 * Storage contract for games, covering creation, lookups, progress updates, the finished flag and
 * the uploaded flag. In GameDaoImpl, non-empty means at least one attempt exists in the game.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Game;

public interface GameDao {
    Game create(String dictionaries, int roundCount, int moveDurationSeconds, boolean dontReturnWords, boolean dontPublishGame, boolean teamMode, int extraTimeEndedSeconds, boolean extraTimeEndedStopResponse);

    Game find(long id);

    List<Game> findAll();

    List<Game> findRecentNonEmpty();

    List<Game> findNonEmpty();

    void update(Game game);

    List<Game> findFinishedAndNotUploaded();

    void updateUploadedTrue(Game game);

    void stop(Game game);
}
