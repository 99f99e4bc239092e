/*
 * Records one move of a game by its game id and the ids of the explaining and guessing players.
 * These are primitive longs, so an unset id reads as 0 rather than null.
 */
package org.lorrenix.model;

public class Move extends ModelObject {
  private long gameId;
  private long explainingPlayerId;
  private long guessingPlayerId;

  public long getGameId() {
    return gameId;
  }

  public void setGameId(long gameId) {
    this.gameId = gameId;
  }

  public long getExplainingPlayerId() {
    return explainingPlayerId;
  }

  public void setExplainingPlayerId(long explainingPlayerId) {
    this.explainingPlayerId = explainingPlayerId;
  }

  public long getGuessingPlayerId() {
    return guessingPlayerId;
  }

  public void setGuessingPlayerId(long guessingPlayerId) {
    this.guessingPlayerId = guessingPlayerId;
  }
}
