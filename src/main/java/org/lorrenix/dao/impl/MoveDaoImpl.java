/*
 * Persists the Move rows of a game and answers counts about them through GenericDaoImpl's helpers.
 * clear removes the Attempt rows of a move, while delete touches only the Move table, so the two
 * are separate calls.
 */
package org.lorrenix.dao.impl;

import java.util.List;

import org.lorrenix.dao.MoveDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Game;
import org.lorrenix.model.Move;
import org.lorrenix.model.Player;

public class MoveDaoImpl extends GenericDaoImpl implements MoveDao {
    public MoveDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Move create(Game game, Player explainingPlayer, Player guessingPlayer) {
        // Returns the move as read back after the insert, with its generated id.
        return create(Move.class,
                "gameId", game.getId(),
                "explainingPlayerId", explainingPlayer.getId(),
                "guessingPlayerId", guessingPlayer.getId());
    }

    @Override
    public Move find(long id) {
        return find(Move.class, id);
    }

    @Override
    public List<Move> findByGame(Game game) {
        return findManyBy(Move.class, "gameId", game.getId());
    }

    @Override
    public int findCountByGame(Game game) {
        return findInteger("SELECT COUNT(*) FROM " + Move.class.getSimpleName() + " WHERE gameId = ?", new String[]{Long.toString(game.getId())});
    }

    @Override
    public int findCountByGame(Game game, Move move) {
        // Counts the game's moves with an id up to and including this move's; when ids grow with
        // insertion, this is the move's 1-based position in the game.
        return findInteger("SELECT COUNT(*) FROM " + Move.class.getSimpleName() + " WHERE gameId = ? AND id <= ?", new String[]{Long.toString(game.getId()), Long.toString(move.getId())});
    }

    @Override
    public int findCountHavingAttemptsByGame(Game game) {
        String moveTableName = Move.class.getSimpleName();
        String attemptTableName = Attempt.class.getSimpleName();
        // Counts only the moves that at least one Attempt row points at through moveId.
        return findInteger("SELECT COUNT(*) FROM " + moveTableName + " WHERE gameId = ? AND EXISTS (SELECT * FROM " + attemptTableName + " WHERE " + attemptTableName + ".moveId = " + moveTableName + ".id)", new String[]{Long.toString(game.getId())});
    }

    @Override
    public void clear(long id) {
        execute("DELETE FROM Attempt WHERE moveId = ?", new String[]{Long.toString(id)});
    }

    @Override
    public void delete(Move move) {
        execute("DELETE FROM Move WHERE id = ?", new String[]{Long.toString(move.getId())});
    }
}
