/*
 * Keeps per-user records of shown words in the Show table, merging all words shown on one calendar
 * day into a single row as a semicolon-separated list. insert finds that day's row and either
 * creates it or rewrites its list. findRecent splits the lists of recent rows back into distinct
 * words.
 */
package org.lorrenix.dao.impl;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.lorrenix.dao.ShowDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Show;
import org.lorrenix.model.Usage;
import org.lorrenix.model.User;

public class ShowDaoImpl extends GenericDaoImpl implements ShowDao {
    /**
     * Day-only pattern, used in insert to match a time against DATE(creationTime).
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public ShowDaoImpl(AppDbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public Collection<String> findRecent(long userId, int days) {
        Log.d("Hat", "ShowDao: before days="+days);
        try {
            // days goes into the SQLite date modifier, e.g. 7 gives '-7 DAY', so only rows created
            // after the start of the day seven days back are read.
            List<Usage> shows= findMany(Usage.class,
                    "SELECT * FROM Show WHERE userId=? AND creationTime > DATE(DATETIME('now'), '-"+days+" DAY')",
                    new String[]{Long.toString(userId)});
            // TreeSet drops duplicates across rows and yields the words sorted; empty pieces from
            // leading, trailing or doubled semicolons are skipped.
            Set<String> result = new TreeSet<>();
    
            for (Usage show : shows) {
                String[] words= show.getWord().split(";");
                for (String word : words) {
                    if (word != null && !word.isEmpty()) {
                        result.add(word);
                    }
                }
            }
    
            return result;
        } finally {
            Log.d("Hat", "ShowDao: after days="+days);
        }
    }

    @Override
    public Show findLast(User user) {
        return findOnly(Show.class,
                "SELECT * FROM Show WHERE userId=? ORDER BY creationTime DESC LIMIT 1",
                new String[]{Long.toString(user.getId())});
    }

    @Override
    public void insert(long userId, String word, Date time) {
        // Looks for this user's row on the same day as time, comparing the day part of
        // creationTime with time formatted as yyyy-MM-dd.
        List<Show> shows = findMany(Show.class,
                "SELECT * FROM Show WHERE userId=? AND DATE(creationTime)=?",
                new String[]{Long.toString(userId), Objects.requireNonNull(DATE_FORMAT.get()).format(time)});
        if (shows.isEmpty()) {
            // The first show of the day stores word as given, even when it already holds several
            // semicolon-separated words.
            create(Show.class, "userId", userId, "word", word, "creationTime", time);
        } else {
            Set<String> wordSet= new TreeSet<>();
            // Only the first row of the day is merged into. The union of saved and new words is
            // written back sorted and deduplicated, e.g. saved "dog;cat" plus "cat;ant" becomes
            // "ant;cat;dog", while creationTime is left unchanged.
            Show show = shows.get(0);
            for (String savedWord : show.getWord().split(";")) {
                if (!savedWord.isEmpty()) {
                    wordSet.add(savedWord);
                }
            }
            for (String newWord : word.split(";")) {
                if (!newWord.isEmpty()) {
                    wordSet.add(newWord);
                }
            }
            StringBuilder res= new StringBuilder();
            for (String savedWord : wordSet) {
                if (res.length() > 0) {
                    res.append(';');
                }
                res.append(savedWord);
            }
            update(show, "word", res.toString());
        }
    }
}
