/*
 * Storage contract for attempts within a move; in AttemptDaoImpl, an attempt counts as finished
 * once its guessed value is set.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.Attempt;
import org.lorrenix.model.Move;

public interface AttemptDao {
    Attempt create(Move move, String word);

    Attempt find(long id);

    List<Attempt> findByMove(Move move);

    List<Attempt> findFinishedByMove(Move move);

    int findFinishedCountByMove(Move move);

    void update(Attempt attempt);
}
