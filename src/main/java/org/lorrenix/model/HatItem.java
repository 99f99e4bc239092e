package org.lorrenix.model;

/**
 * A word still in a game's hat.
 */
public class HatItem extends ModelObject {
  private String word;
  private long gameId;

  public String getWord() {
    return word;
  }

  public void setWord(String word) {
    this.word = word;
  }

  public void setGameId(long gameId) {
    this.gameId = gameId;
  }
}
