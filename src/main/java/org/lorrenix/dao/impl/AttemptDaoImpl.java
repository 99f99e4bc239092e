/*
 * Stores Attempt rows through the generic helpers of GenericDaoImpl, with each query keyed by the
 * move's id.
 */
package org.lorrenix.dao.impl;

import java.util.List;

import org.lorrenix.dao.AttemptDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Move;

public class AttemptDaoImpl extends GenericDaoImpl implements AttemptDao {
    public AttemptDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Attempt create(Move move, String word) {
        // Sets only moveId and word; guessed and seconds stay unset, so the new attempt is not
        // finished.
        return create(Attempt.class, "moveId", move.getId(),
                "word", word);
    }

    @Override
    public Attempt find(long attemptId) {
        return find(Attempt.class, attemptId);
    }

    @Override
    public List<Attempt> findByMove(Move move) {
        // The move id is bound as a string parameter; ordering by id returns attempts in creation
        // order.
        return findMany(Attempt.class, "SELECT * FROM Attempt " +
                "WHERE moveId=? " +
                "ORDER BY id", Long.toString(move.getId()));
    }

    @Override
    public List<Attempt> findFinishedByMove(Move move) {
        // Finished means guessed is not NULL, whether the word was guessed or not.
        return findMany(Attempt.class, "SELECT * FROM Attempt " +
                "WHERE moveId=? AND guessed IS NOT NULL " +
                "ORDER BY id", Long.toString(move.getId()));
    }

    @Override
    public int findFinishedCountByMove(Move move) {
        // Uses the same filter as findFinishedByMove, so it returns that list's size without
        // loading any rows.
        return findInteger("SELECT COUNT(*) FROM Attempt " +
                "WHERE moveId=? AND guessed IS NOT NULL", Long.toString(move.getId()));
    }

    @Override
    public void update(Attempt attempt) {
        // Writes moveId, guessed and seconds only; word is never rewritten after create.
        update(attempt,
                "moveId", attempt.getMoveId(),
                "guessed", attempt.getGuessed(),
                "seconds", attempt.getSeconds());
    }
}
