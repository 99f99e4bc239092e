/*
 * Stores and queries User rows, which fall into two kinds. Global users have a firstName and a
 * mandate; rows with a null firstName are treated as not global. The insert method creates users
 * from typed-in names after trimming and validation, and create(shortName) makes a row whose
 * generated uid also fills nickname and mandate. The save method inserts or updates by uid. A
 * single authenticated flag is managed through findAuthenticated and updateAuthenticated.
 */
package org.lorrenix.dao.impl;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.lorrenix.dao.UserDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.User;

public class UserDaoImpl extends GenericDaoImpl implements UserDao {

    public UserDaoImpl(final AppDbHelper helper) {
        super(helper);
    }

    @Override
    public User find(final long id) {
        return find(User.class, id);
    }

    @Override
    public User findByUid(final String uid) {
        return findBy(User.class, "uid", uid);
    }

    @Override
    public User findNotGlobalByShortName(final String shortName) {
        // Sorting by descending id makes the newest matching non-global user win, and null is
        // returned when none match.
        final List<User> users = findMany(User.class, "SELECT * FROM User WHERE firstName IS NULL AND shortName=? ORDER BY id DESC", new String[]{shortName});
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public User findGlobalByNickname(final String nickname) {
        return findOnly(User.class, "SELECT * FROM User WHERE nickname=? AND mandate IS NOT NULL AND firstName IS NOT NULL", new String[]{nickname});
    }

    @Override
    public User findAuthenticated() {
        return findOnly(User.class, "SELECT * FROM User WHERE authenticated=1 AND mandate IS NOT NULL AND firstName IS NOT NULL", new String[0]);
    }

    @Override
    public void updateAuthenticated(final User user) {
        // Passing null clears the flag on every user. A user is marked only when no qualifying
        // user is already authenticated and the row has a mandate and firstName. Switching users
        // therefore needs a call with null first, or the second user is silently left unmarked.
        if (user == null) {
            execute("UPDATE USER SET authenticated=0", new String[0]);
        } else if (findAuthenticated() == null) {
            execute("UPDATE USER SET authenticated=1 WHERE id=? AND mandate IS NOT NULL AND firstName IS NOT NULL", new String[]{Long.toString(user.getId())});
        }
    }

    @Override
    public List<String> findNicknames() {
        // Queries the database handle directly, so it takes the inherited lock itself. The finally
        // block releases the lock even if the query throws.
        final Lock lock = getLock();
        lock.lock();
        try {
            final List<String> result = new ArrayList<>();
            // The try-with-resources block closes the cursor. A null or empty cursor leaves the
            // result as an empty list.
            try (final Cursor cursor = db.rawQuery("SELECT DISTINCT(nickname) FROM User ORDER BY id DESC", new String[0])) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<User> findAll() {
        return findMany(User.class, "SELECT * FROM User WHERE mandate IS NOT NULL ORDER BY id DESC", null);
    }

    @Override
    public List<User> findGlobals() {
        return findMany(User.class, "SELECT * FROM User WHERE firstName IS NOT NULL AND lastName IS NOT NULL AND mandate IS NOT NULL ORDER BY id DESC", null);
    }

    @Override
    public User save(final User user) {
        // Matches existing users by uid only, then either overwrites all six fields on the found
        // row or creates a new row with them.
        final User foundUser = findBy(User.class, "uid", user.getUid());
        if (foundUser != null) {
            super.update(foundUser, "uid", user.getUid(), "firstName", user.getFirstName(), "lastName", user.getLastName(), "nickname", user.getNickname(), "shortName", user.getShortName(), "mandate", user.getMandate());
            // Returns the previously stored object instead of the argument, so callers keep the
            // database identity of the row.
            return foundUser;
        } else
            return super.create(User.class, "uid", user.getUid(), "firstName", user.getFirstName(), "lastName", user.getLastName(), "nickname", user.getNickname(), "shortName", user.getShortName(), "mandate", user.getMandate());
    }

    @Override
    public User insert(final String firstName, final String lastName, final String nickname, final String shortName) throws InsertValidationException {
        // The trimmed values are both validated and stored, so "  Anna " is saved as "Anna".
        final String firstNameTrim = firstName.trim();
        final String lastNameTrim = lastName.trim();
        final String nicknameTrim = nickname.trim();
        final String shortNameTrim = shortName.trim();
        // Checks run in a fixed order and the first failure throws, so a user with a bad first
        // name and a bad nickname sees only the first-name message.
        validateFirstName(firstNameTrim);
        validateLastName(lastNameTrim);
        validateNickname(nicknameTrim);
        validateShortName(shortNameTrim);
        // Uniqueness is checked against the trimmed nickname. The validateUserToInsert method
        // checks the same fields but skips this database check.
        if (findBy(User.class, "nickname", nicknameTrim) != null) {
            throw new InsertValidationException("Ник уже используется");
        }

        return create(User.class, "firstName", firstNameTrim, "lastName", lastNameTrim, "nickname", nicknameTrim, "shortName", shortNameTrim);
    }

    @Override
    public void validateUserToInsert(final String firstName, final String lastName, final String nickname, final String shortName) throws InsertValidationException {
        final String firstNameTrim = firstName.trim();
        final String lastNameTrim = lastName.trim();
        final String nicknameTrim = nickname.trim();
        final String shortNameTrim = shortName.trim();
        validateFirstName(firstNameTrim);
        validateLastName(lastNameTrim);
        validateNickname(nicknameTrim);
        validateShortName(shortNameTrim);
    }

    @Override
    public void updateGlobal(final User user) {
        super.update(user, "uid", user.getUid(), "firstName", user.getFirstName(), "lastName", user.getLastName(), "nickname", user.getNickname(), "shortName", user.getShortName(), "mandate", user.getMandate());
        // When the mandate is null, this statement writes NULL to the column, so the stored
        // mandate matches the object afterwards.
        if (user.getMandate() == null) {
            execute("UPDATE User SET mandate=NULL WHERE id=?", new String[]{Long.toString(user.getId())});
        }
    }

    private void validateFirstName(final String firstName) throws InsertValidationException {
        // Lengths are measured after trimming: 2 to 15 chars.
        if (firstName.length() < 2 || firstName.length() > 15) {
            throw new InsertValidationException("Имя должно содержать от 2 до 15 символов");
        }
        // The first char must be unchanged by toUpperCase, so "anna" fails and "Anna" passes.
        if (Character.toUpperCase(firstName.charAt(0)) != firstName.charAt(0)) {
            throw new InsertValidationException("Имя должно начинаться с прописной буквы");
        }
        boolean hasLower = false;
        for (int k = 0; k < firstName.length(); k++) {
            // A char counts as lower when toLowerCase leaves it unchanged, so digits and
            // punctuation count too. "ANNA" fails, while "Anna" passes on its 'n'.
            if (Character.toLowerCase(firstName.charAt(k)) == firstName.charAt(k)) {
                hasLower = true;
            }
        }
        if (!hasLower) {
            throw new InsertValidationException("Имя не должно быть полностью набрано ПРОПИСНЫМИ буквами");
        }
    }

    private void validateLastName(final String lastName) throws InsertValidationException {
        // Same rules as validateFirstName, except that up to 25 chars are allowed.
        if (lastName.length() < 2 || lastName.length() > 25) {
            throw new InsertValidationException("Фамилия должна содержать от 2 до 25 символов");
        }
        if (Character.toUpperCase(lastName.charAt(0)) != lastName.charAt(0)) {
            throw new InsertValidationException("Фамилия должна начинаться с прописной буквы");
        }
        boolean hasLower = false;
        for (int k = 0; k < lastName.length(); k++) {
            if (Character.toLowerCase(lastName.charAt(k)) == lastName.charAt(k)) {
                hasLower = true;
            }
        }
        if (!hasLower) {
            throw new InsertValidationException("Фамилия не должна быть полностью набрана ПРОПИСНЫМИ буквами");
        }
    }

    private void validateNickname(final String nickname) throws InsertValidationException {
        if (nickname.length() < 2 || nickname.length() > 24) {
            throw new InsertValidationException("Ник должен содержать от 2 до 24 символов");
        }
        // This pattern constrains only the first char to a letter, digit or underscore. For
        // example, ".abc" fails here while "ab c" gets past it.
        if (!nickname.matches("[0-9a-zA-Z_].{1,23}")) {
            throw new InsertValidationException("Ник должен начинаться с буквы, цифры или подчеркивания");
        }
        // The full pattern then limits the remaining 1 to 23 chars to letters, digits, '_', '.'
        // and '-'. "_ab.c-d" passes and "ab c" fails.
        if (!nickname.matches("[0-9a-zA-Z_][0-9a-zA-Z_.-]{1,23}")) {
            throw new InsertValidationException("Ник должен состоять из букв, цифр, подчеркиваний, дефисов и точек");
        }
    }

    private void validateShortName(final String shortName) throws InsertValidationException {
        // Same rules as validateFirstName, for the display-name field.
        if (shortName.length() < 2 || shortName.length() > 15) {
            throw new InsertValidationException("Отображаемое имя должно содержать от 2 до 15 символов");
        }
        if (Character.toUpperCase(shortName.charAt(0)) != shortName.charAt(0)) {
            throw new InsertValidationException("Отображаемое имя должно начинаться с прописной буквы");
        }
        boolean hasLower = false;
        for (int k = 0; k < shortName.length(); k++) {
            if (Character.toLowerCase(shortName.charAt(k)) == shortName.charAt(k)) {
                hasLower = true;
            }
        }
        if (!hasLower) {
            throw new InsertValidationException("Отображаемое имя не должно быть полностью набрано ПРОПИСНЫМИ буквами");
        }
    }

    @Override
    public User create(final String shortName) {
        // One generated uid fills uid, nickname and mandate. The row has no firstName, so
        // findNotGlobalByShortName can find it, and the set mandate makes it appear in findAll.
        final String uid = newUid();
        return create(User.class, "uid", uid, "nickname", uid, "shortName", shortName, "mandate", uid);
    }
}
