/*
 * Keeps favorites as an append-only log of rows for each user: insert adds an enabled row holding
 * the word's meanings as JSON, and remove adds a disabled row for the same word.
 * findEnabledFavorites replays a user's rows to work out the current set, and hasEnabledFavorites
 * runs that replay for the authenticated user.
 */
package org.lorrenix.dao.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lorrenix.dao.FavoriteDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Favorite;
import org.lorrenix.model.User;
import org.lorrenix.util.DictionaryUtils;

public class FavoriteDaoImpl extends GenericDaoImpl implements FavoriteDao {
    public FavoriteDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Favorite insert(User user, String word, List<DictionaryUtils.Meaning> meanings) {
        return create(Favorite.class, "userId", user.getId(),
                "word", word,
                "meaningsJson", Favorite.toMeaningsJson(meanings)
        );
    }

    @Override
    public Favorite remove(User user, String word) {
        // No row is deleted; this disabled row cancels earlier rows for the word when the log is
        // replayed.
        return create(Favorite.class, "userId", user.getId(),
                "word", word,
                "disabled", true
        );
    }

    @Override
    public List<Favorite> findEnabledFavorites(User user) {
        // A null user, such as when no user is authenticated, gives an empty list.
        if (user == null) {
            return Collections.emptyList();
        }
        // The replay follows the order findManyBy returns rows in. Putting a word that is already
        // present keeps its old position and swaps in the newer row, while a removal followed by a
        // re-add moves the word to the end. Example: add A, add B, disable A, add A gives the
        // order B, A.
        Map<String, Favorite> favoriteByWord = new LinkedHashMap<>();
        for (Favorite favorite : findManyBy(Favorite.class, "userId", user.getId())) {
            if (favorite.isDisabled()) {
                favoriteByWord.remove(favorite.getWord());
            } else {
                favoriteByWord.put(favorite.getWord(), favorite);
            }
        }
        List<Favorite> result = new ArrayList<>(favoriteByWord.values());
        // Reversed so the word placed most recently comes first; the example above returns A, B.
        Collections.reverse(result);
        return result;
    }

    @Override
    public boolean hasEnabledFavorites() {
        // False whenever no user is authenticated, because that null user leads to an empty list.
        return !findEnabledFavorites(getDbHelper().getUserDao().findAuthenticated()).isEmpty();
    }
}
