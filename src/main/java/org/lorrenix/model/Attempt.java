/*
 * Holds one word from a move: its move id, whether it was guessed, and its seconds. All fields are
 * boxed, so each may be null, meaning unset.
 */
package org.lorrenix.model;

public class Attempt extends ModelObject {
  private Long moveId;
  private String word;
  private Boolean guessed;
  private Integer seconds;

  public Long getMoveId() {
    return moveId;
  }

  public void setMoveId(Long moveId) {
    this.moveId = moveId;
  }

  public String getWord() {
    return word;
  }

  public void setWord(String word) {
    this.word = word;
  }

  public Boolean getGuessed() {
    return guessed;
  }

  public void setGuessed(Boolean value) {
    guessed = value;
  }

  public Integer getSeconds() {
    // A null value stays null; any other value is clamped so that it is never below 0.
    return seconds == null ? null : Math.max(0, seconds);
  }

  public void setSeconds(Integer value) {
    if (value != null) {
      // A negative input such as -3 is stored as 0.
      seconds = Math.max(0, value);
    } else {
      seconds = null;
    }
  }
}
