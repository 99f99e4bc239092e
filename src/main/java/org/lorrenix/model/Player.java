/*
 * Keeps one player's running score. The explained and guessed counts can be set outright or moved
 * by a signed delta through the increase methods. The user and game links are plain ids, and the
 * game id can only be set, not read.
 */
package org.lorrenix.model;

/**
 * One user's place in one game, with the words explained and guessed so far.
 */
public class Player extends ModelObject {
  private String name;
  private int explainedCount;
  private int guessedCount;
  private long userId;
  private long gameId;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getExplainedCount() {
    return explainedCount;
  }

  public void setExplainedCount(int explainedCount) {
    this.explainedCount = explainedCount;
  }

  /**
   * Adds delta as given, with no lower bound, so a negative delta lowers the count.
   */
  public void increaseExplainedCount(int delta) {
    explainedCount += delta;
  }

  public int getGuessedCount() {
    return guessedCount;
  }

  public void setGuessedCount(int guessedCount) {
    this.guessedCount = guessedCount;
  }

  /**
   * Works like increaseExplainedCount, on the guessed count.
   */
  public void increaseGuessedCount(int delta) {
    guessedCount += delta;
  }

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public void setGameId(long gameId) {
    this.gameId = gameId;
  }
}
