package org.lorrenix.dao;

import java.util.Collection;

/**
 * Storage contract for word usage: record, list recent, normalize.
 */
public interface UsageDao {
    Collection<String> findRecent(int maxSize);

    void insert(String word);

    void normalize();
}
