package org.lorrenix.dao;

import java.util.List;

import org.lorrenix.model.UserLogEntry;

public interface UserLogEntryDao {
    UserLogEntry create(UserLogEntry.Level level, String text);

    /**
     * Works together with updateUploadedTrue on each entry's uploaded flag.
     */
    List<UserLogEntry> findNotUploaded();

    void updateUploadedTrue(UserLogEntry userLogEntry);

    List<UserLogEntry> findRecent();
}
