/*
 * Storage contract for the moves of a game. The second findCountByGame overload takes a move to
 * leave out of the count.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Game;
import org.lorrenix.model.Move;
import org.lorrenix.model.Player;

public interface MoveDao {
    Move create(Game game, Player explainingPlayer, Player guessingPlayer);

    void delete(Move move);

    Move find(long id);

    List<Move> findByGame(Game game);

    int findCountByGame(Game game);

    int findCountByGame(Game game, Move exceptMove);

    void clear(long gameId);

    int findCountHavingAttemptsByGame(Game game);
}
