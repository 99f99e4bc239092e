/*
 * Records log entries, each with a generated uid, the level's enum name, a message and the current
 * time. Entries can be read back as the newest 2000 or as the not-yet-uploaded ones in insertion
 * order. The updateUploadedTrue method then marks an entry both on the object and in its row.
 */
package org.lorrenix.dao.impl;

import java.util.Date;
import java.util.List;

import org.lorrenix.dao.UserLogEntryDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.UserLogEntry;

public class UserLogEntryDaoImpl extends GenericDaoImpl implements UserLogEntryDao {

    /**
     * Shared empty argument array for queries that bind no parameters.
     */
    private final String[] EMPTY_PARAMS = new String[0];

    public UserLogEntryDaoImpl(final AppDbHelper helper) {
        super(helper);
    }

    @Override
    public UserLogEntry create(final UserLogEntry.Level level, final String message) {
        return create(UserLogEntry.class, "uid", newUid(), "level", level.name(), "message", message, "creationTime", new Date());
    }

    @Override
    public List<UserLogEntry> findRecent() {
        // Returns the newest entries first, capped at 2000 rows.
        return findMany(UserLogEntry.class, "SELECT * FROM UserLogEntry ORDER BY id DESC LIMIT 2000", EMPTY_PARAMS);
    }

    @Override
    public List<UserLogEntry> findNotUploaded() {
        return findMany(UserLogEntry.class, "SELECT * FROM UserLogEntry WHERE uploaded=0 ORDER BY id", EMPTY_PARAMS);
    }

    @Override
    public void updateUploadedTrue(final UserLogEntry userLogEntry) {
        // Updates the in-memory object as well, so callers holding it see the same value as the
        // row.
        userLogEntry.setUploaded(true);
        execute("UPDATE UserLogEntry SET uploaded=1 WHERE id=?", new String[]{Long.toString(userLogEntry.getId())});
    }
}
