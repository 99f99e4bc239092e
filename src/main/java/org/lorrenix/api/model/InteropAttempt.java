/*
 * Mutable bean for one attempt, holding a word, a guessed flag and a seconds count. The boxed
 * Boolean and Integer fields stay null until they are set, so readers must allow for null.
 */
package org.lorrenix.api.model;

public class InteropAttempt {
    private Boolean guessed;
    private Integer seconds;
    private String word;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public Boolean getGuessed() {
        return guessed;
    }

    public void setGuessed(Boolean guessed) {
        this.guessed = guessed;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }
}
