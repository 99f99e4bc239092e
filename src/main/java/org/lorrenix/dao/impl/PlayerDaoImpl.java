/*
 * Creates, loads and updates Player rows belonging to a game and a user through GenericDaoImpl's
 * reflective helpers.
 */
package org.lorrenix.dao.impl;

import java.util.List;

import org.lorrenix.dao.PlayerDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Game;
import org.lorrenix.model.Player;
import org.lorrenix.model.User;

public class PlayerDaoImpl extends GenericDaoImpl implements PlayerDao {
    public PlayerDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Player create(Game game, User user, String name) {
        return create(Player.class, "userId", user.getId(), "name", name, "gameId", game.getId());
    }

    @Override
    public Player find(long id) {
        return find(Player.class, id);
    }

    @Override
    public List<Player> findByGame(Game game) {
        return findManyBy(Player.class, "gameId", game.getId());
    }

    @Override
    public void update(Player player) {
        // Only the two counters are written back; other changes to the player object are not saved
        // by this call.
        update(player, "explainedCount", player.getExplainedCount(), "guessedCount", player.getGuessedCount());
    }
}
