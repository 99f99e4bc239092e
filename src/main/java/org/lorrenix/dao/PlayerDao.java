/*
 * Storage contract for the players of a game, each tied to a user.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Game;
import org.lorrenix.model.Player;
import org.lorrenix.model.User;

public interface PlayerDao {
    Player create(Game game, User user, String shortName);

    Player find(long id);

    List<Player> findByGame(Game game);

    void update(Player player);
}
