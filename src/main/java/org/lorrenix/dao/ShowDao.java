/*
 * Storage contract for records of words shown to users.
 */
package org.lorrenix.dao;

import java.util.Collection;
import java.util.Date;

import org.lorrenix.model.Show;
import org.lorrenix.model.User;

public interface ShowDao {
    Show findLast(User user);

    Collection<String> findRecent(long nonSkippedLast, int size);

    void insert(long userId, String word, Date identityDate);
}
