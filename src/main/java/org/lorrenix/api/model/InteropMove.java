/*
 * Mutable bean for one move, pairing an explaining player with a guessing player and the attempts
 * made during the move. The attempts list is stored and returned as the same object, and every
 * field is null until set.
 */
package org.lorrenix.api.model;

import java.util.List;

public class InteropMove {
    /**
     * Holds the same InteropAttempt objects the caller set, in the caller's order.
     */
    private List<InteropAttempt> attempts;
    private InteropPlayer explainingPlayer;
    private InteropPlayer guessingPlayer;

    public InteropPlayer getExplainingPlayer() {
        return explainingPlayer;
    }

    public void setExplainingPlayer(InteropPlayer explainingPlayer) {
        this.explainingPlayer = explainingPlayer;
    }

    public InteropPlayer getGuessingPlayer() {
        return guessingPlayer;
    }

    public void setGuessingPlayer(InteropPlayer guessingPlayer) {
        this.guessingPlayer = guessingPlayer;
    }

    public List<InteropAttempt> getAttempts() {
        return attempts;
    }

    public void setAttempts(List<InteropAttempt> attempts) {
        this.attempts = attempts;
    }
}
