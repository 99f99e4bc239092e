/*
 * Storage contract for a user's favorite words; in FavoriteDaoImpl a removal is recorded as a
 * disabled row, not deleted.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Favorite;
import org.lorrenix.model.User;
import org.lorrenix.util.DictionaryUtils;

public interface FavoriteDao {
    Favorite insert(User user, String word, List<DictionaryUtils.Meaning> meanings);
    Favorite remove(User user, String word);
    List<Favorite> findEnabledFavorites(User user);
    boolean hasEnabledFavorites();
}
