/*
 * Stores the words of a game as HatItem rows keyed by gameId, using the generic helpers for
 * lookups, counts, single inserts and deletes. addWords instead builds one multi-row INSERT and
 * runs it in a transaction under the lock shared with GenericDaoImpl.
 */
package org.lorrenix.dao.impl;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.lorrenix.dao.HatItemDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Game;
import org.lorrenix.model.HatItem;

public class HatItemDaoImpl extends GenericDaoImpl implements HatItemDao {
    public HatItemDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public List<HatItem> findByGame(Game game) {
        return findManyBy(HatItem.class, "gameId", game.getId());
    }

    @Override
    public int findCount(Game game) {
        // COUNT(*) always yields one row, so findInteger returns a number here and the unboxing to
        // int gets a value.
        return findInteger("SELECT COUNT(*) FROM " + HatItem.class.getSimpleName() + " WHERE gameId = ?", new String[]{Long.toString(game.getId())});
    }

    @Override
    public void addWord(Game game, String word) {
        create(HatItem.class, "gameId", game.getId(), "word", word);
    }

    @Override
    public void addWords(Game game, List<String> words) {
        // An INSERT without any VALUES rows is invalid SQL
        if (words.isEmpty()) {
            return;
        }
        // Words are escaped and put into the SQL text rather than bound, e.g. two words for game 5
        // give VALUES (5, 'cat'), (5, 'dog').
        StringBuilder sql = new StringBuilder("INSERT INTO " + HatItem.class.getSimpleName() + " (gameId, word) VALUES");
        boolean first = true;
        for (String word : words) {
            if (first) {
                first = false;
                sql.append(" ");
            } else {
                sql.append(", ");
            }
            sql.append("(").append(game.getId()).append(", ").append(DatabaseUtils.sqlEscapeString(word)).append(")");
        }
        // The shared lock keeps this insert from interleaving with other DAO calls. The
        // transaction commits only when execute returns normally; otherwise endTransaction rolls
        // it back.
        getLock().lock();
        try {
            db.beginTransaction();
            try {
                try (SQLiteStatement stmt = db.compileStatement(sql.toString())) {
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            getLock().unlock();
        }
    }

    @Override
    public void removeWord(Game game, String word) {
        // Removes every row of this game with that word, so duplicate entries go together.
        execute("DELETE FROM " + HatItem.class.getSimpleName() + " WHERE gameId = ? AND word = ?", new String[]{Long.toString(game.getId()), word});
    }
}
