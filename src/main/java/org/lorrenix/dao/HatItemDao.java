/*
 * Storage contract for the words held for a game, with single and batch adds.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Game;
import org.lorrenix.model.HatItem;

public interface HatItemDao {
    void addWord(Game game, String word);

    void addWords(Game game, List<String> words);

    void removeWord(Game game, String word);

    List<HatItem> findByGame(Game game);

    int findCount(Game game);
}
