/*
 * Mutable bean for one player's entry in a game, holding user identity strings and three integer
 * counters. The ints default to 0 and the strings to null until set, so a player built without
 * setters reads rank 0 and zero counts. Setters accept any value, including negatives; no
 * invariants between the counters are enforced here.
 */
package org.lorrenix.api.model;

public class InteropPlayer {
    private int explainingCount;
    private int guessedCount;
    /**
     * Stored as given; nothing here computes it from the other counts.
     */
    private int rank;
    /**
     * Kept as an opaque string; nothing here reads or checks its content.
     */
    private String userMandate;
    private String userShortName;
    private String userUid;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public String getUserShortName() {
        return userShortName;
    }

    public void setUserShortName(String userShortName) {
        this.userShortName = userShortName;
    }

    public String getUserMandate() {
        return userMandate;
    }

    public void setUserMandate(String userMandate) {
        this.userMandate = userMandate;
    }

    public int getExplainingCount() {
        return explainingCount;
    }

    public void setExplainingCount(int explainingCount) {
        this.explainingCount = explainingCount;
    }

    public int getGuessedCount() {
        return guessedCount;
    }

    public void setGuessedCount(int guessedCount) {
        this.guessedCount = guessedCount;
    }
}
