/*
 * Mutable bean that holds one game's settings, its creator, its players and the moves played. Each
 * move holds its own attempts, so a whole game forms one object tree of InteropGame, InteropMove,
 * InteropAttempt and InteropPlayer. The getters hand back the same list objects that were set,
 * with no copy, so changes made through a returned list show in the game. Primitive fields default
 * to false or 0 until set, and reference fields default to null.
 */
package org.lorrenix.api.model;

import java.util.List;

public class InteropGame {
    /**
     * Kept as text exactly as supplied; nothing here parses or checks its format.
     */
    private String creationClientTimeString;
    /**
     * May be the same object as an entry in players, or a separate one; nothing here links the
     * two.
     */
    private InteropPlayer creatorPlayer;
    /**
     * Null until set; an empty list and an unset list are not the same here.
     */
    private List<InteropDictionary> dictionaries;
    private boolean dontReturnWords;
    private boolean hidden;
    /**
     * Defaults to 0 when never set; no range is enforced.
     */
    private int moveDurationSeconds;
    private List<InteropMove> moves;
    private List<InteropPlayer> players;
    private int roundCount;
    /**
     * Plain string identifier; nothing here checks that it is unique.
     */
    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public InteropPlayer getCreatorPlayer() {
        return creatorPlayer;
    }

    public void setCreatorPlayer(InteropPlayer creatorPlayer) {
        this.creatorPlayer = creatorPlayer;
    }

    public List<InteropPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(List<InteropPlayer> players) {
        this.players = players;
    }

    public List<InteropDictionary> getDictionaries() {
        return dictionaries;
    }

    public void setDictionaries(List<InteropDictionary> dictionaries) {
        this.dictionaries = dictionaries;
    }

    public int getMoveDurationSeconds() {
        return moveDurationSeconds;
    }

    public void setMoveDurationSeconds(int moveDurationSeconds) {
        this.moveDurationSeconds = moveDurationSeconds;
    }

    public int getRoundCount() {
        return roundCount;
    }

    public void setRoundCount(int roundCount) {
        this.roundCount = roundCount;
    }

    public boolean isDontReturnWords() {
        return dontReturnWords;
    }

    public void setDontReturnWords(boolean dontReturnWords) {
        this.dontReturnWords = dontReturnWords;
    }

    public List<InteropMove> getMoves() {
        return moves;
    }

    public void setMoves(List<InteropMove> moves) {
        this.moves = moves;
    }

    public String getCreationClientTimeString() {
        return creationClientTimeString;
    }

    public void setCreationClientTimeString(String creationClientTimeString) {
        this.creationClientTimeString = creationClientTimeString;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
