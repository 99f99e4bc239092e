/*
 * Keeps a per-day record of used words in the Usage table, with one row per calendar day whose
 * word column joins that day's words with ';'. The insert method appends to today's row or creates
 * it, and readers split the column back apart. The normalize method converts a table holding one
 * word per row into the joined form. All day keys come from eraseTime, so each creationTime
 * written here is local midnight.
 */
package org.lorrenix.dao.impl;

import android.util.Log;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.lorrenix.dao.UsageDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Usage;

public class UsageDaoImpl extends GenericDaoImpl implements UsageDao {

    /**
     * Holds the word most recently passed to insert on this instance; it lives only in memory and
     * starts as null.
     */
    private String lastInsertedWord = null;

    public UsageDaoImpl(final AppDbHelper helper) {
        super(helper);
    }

    @Override
    public void normalize() {
        // Reads every row in id order; an empty table needs no rewrite.
        final List<Usage> usages = findMany(Usage.class, "SELECT * FROM Usage ORDER BY id", new String[0]);
        if (usages.isEmpty()) {
            return;
        }
        // Entries that already hold ';'-joined words mean the table is normalized
        for (final Usage usage : usages) {
            if (usage.getWord().contains(";")) {
                return;
            }
        }

        // The TreeMap orders the days ascending, and each TreeSet sorts and de-duplicates that
        // day's words. For example, "cat" at 10:15, "apple" at 18:00 and "cat" at 20:00 on one day
        // become the single entry {apple, cat}.
        final Map<Date, Set<String>> usagesByDate = new TreeMap<>();
        for (final Usage usage : usages) {
            final GregorianCalendar usageDate = new GregorianCalendar();
            usageDate.setTime(usage.getCreationTime());
            eraseTime(usageDate);
            final Date date = usageDate.getTime();
            if (!usagesByDate.containsKey(date)) {
                usagesByDate.put(date, new TreeSet<>());
            }
            final Set<String> words = usagesByDate.get(date);
            for (final String splitWord : usage.getWord().split(";")) {
                if (splitWord != null && !splitWord.isEmpty()) {
                    Objects.requireNonNull(words).add(splitWord);
                }
            }
        }

        // The old rows are deleted only after every word has been grouped in memory. The rows
        // rebuilt below then replace them with one row per day.
        execute("DELETE FROM Usage", new String[0]);
        for (final Map.Entry<Date, Set<String>> entry : usagesByDate.entrySet()) {
            final Date date = entry.getKey();
            final StringBuilder words = new StringBuilder();
            for (final String word : entry.getValue()) {
                if (words.length() > 0) {
                    words.append(';');
                }
                words.append(word);
            }
            // Each new row stores the sorted words joined by ';' (for example "apple;cat") and a
            // creationTime at midnight of that day.
            create(Usage.class, "word", words.toString(), "creationTime", date);
        }
    }

    @Override
    public Collection<String> findRecent(final int days) {
        Log.d("Hat", "before days=" + days);
        try {
            // The days value is written into the SQL text as the offset. SQLite evaluates 'now' in
            // UTC, so days=7 compares creationTime against the date seven days before the current
            // UTC date.
            final List<Usage> usages = findMany(Usage.class, "SELECT * FROM Usage WHERE creationTime > DATE(DATETIME('now'), '-" + days + " DAY')", new String[0]);
            final Set<String> words = new TreeSet<>();
            for (final Usage usage : usages) {
                // Splitting skips empty segments, so "a;;b" yields a and b. The TreeSet merges
                // repeats across rows and returns the words sorted.
                for (final String splitWord : usage.getWord().split(";")) {
                    if (splitWord != null && !splitWord.isEmpty()) {
                        words.add(splitWord);
                    }
                }
            }
            return words;
        } finally {
            // Runs on success and on exception, so each call logs both lines.
            Log.d("Hat", "after days=" + days);
        }
    }

    @Override
    public void insert(final String word) {
        // Only a word equal to the previous call's word is skipped. The sequence a, b, a stores
        // "a;b;a", and readers remove the repeat. The word must be non-null because equals is
        // called on it.
        if (word.equals(lastInsertedWord)) {
            return;
        }
        lastInsertedWord = word;
        final GregorianCalendar today = new GregorianCalendar();
        eraseTime(today);
        // Looks up today's row by its midnight timestamp, which matches rows written by this class
        // because they all go through eraseTime.
        final Usage usage = findBy(Usage.class, "creationTime", today.getTime());
        if (usage == null) {
            create(Usage.class, "word", word, "creationTime", today.getTime());
        } else {
            usage.setWord(usage.getWord() + ";" + word);
            update(usage, "word", usage.getWord());
        }
    }

    /**
     * Sets the given calendar to 00:00:00.000 of the same day in that calendar's time zone,
     * changing the argument itself.
     */
    private void eraseTime(final GregorianCalendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
    }
}
