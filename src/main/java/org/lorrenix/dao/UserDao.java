/*
 * Storage contract for users: the authenticated user, global users found by nickname, local users
 * found by short name, plus lookups, saving and creation. insert and validateUserToInsert take the
 * same four arguments and both can throw InsertValidationException.
 */
package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.User;

public interface UserDao {
    User findAuthenticated();

    void updateAuthenticated(User authenticatedParam);

    User findGlobalByNickname(String nickname);

    User findNotGlobalByShortName(String shortName);

    List<String> findNicknames();

    List<User> findGlobals();

    void updateGlobal(User userParam);

    User create(String shortName);

    User findByUid(String uid);

    List<User> findAll();

    User save(User userParam);

    User find(long id);

    void validateUserToInsert(String userUid, String userShortName, String nickname, String mandate) throws InsertValidationException;

    User insert(String userUid, String userShortName, String nickname, String mandate) throws InsertValidationException;

    /**
     * Checked exception whose message explains why a user may not be inserted.
     */
    class InsertValidationException extends Exception {
        public InsertValidationException(String message) {
            super(message);
        }
    }
}
