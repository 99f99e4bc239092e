/*
 * Holds the settings and progress of one game: dictionaries as one string, the current turn as an
 * explaining-player index plus a guessing offset, the round count, the move length and option
 * flags, the ids of the current move and attempt, and the extra-time settings. A second index and
 * offset pair can hold a snapshot of the turn. It is filled from the current pair, reset to -1,
 * and counts as present only when both values are non-negative. A static helper computes how many
 * moves a game has.
 */
package org.lorrenix.model;

public class Game extends ModelObject {
  private String uid;
  private String dictionaries;
  private int explainingPlayerIndex;
  private int guessingPlayerIndexOffset;
  /**
   * -1 means that no snapshot is held. These two fields have no setters and change only through
   * the initialize and clear methods.
   */
  private int delayedExplainingPlayerIndex = -1;
  private int delayedGuessingPlayerIndexOffset = -1;
  private int roundCount;
  private int moveDurationSeconds;
  private boolean dontReturnWords;
  private boolean dontPublishGame;
  /**
   * Boxed so that it can be null when no attempt or move is recorded.
   */
  private Long attemptId;
  private Long moveId;
  private String creationTime;
  private boolean finished;
  private boolean uploaded;
  private boolean teamMode;
  private int extraTimeEndedSeconds;
  private boolean extraTimeEndedStopResponse;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getDictionaries() {
    return dictionaries;
  }

  public void setDictionaries(String dictionaries) {
    this.dictionaries = dictionaries;
  }

  public int getExplainingPlayerIndex() {
    return explainingPlayerIndex;
  }

  public void setExplainingPlayerIndex(int explainingPlayerIndex) {
    this.explainingPlayerIndex = explainingPlayerIndex;
  }

  public int getGuessingPlayerIndexOffset() {
    return guessingPlayerIndexOffset;
  }

  public void setGuessingPlayerIndexOffset(int guessingPlayerIndexOffset) {
    this.guessingPlayerIndexOffset = guessingPlayerIndexOffset;
  }

  public int getRoundCount() {
    return roundCount;
  }

  public void setRoundCount(int roundCount) {
    this.roundCount = roundCount;
  }

  public int getMoveDurationSeconds() {
    return moveDurationSeconds;
  }

  public void setMoveDurationSeconds(int moveDurationSeconds) {
    this.moveDurationSeconds = moveDurationSeconds;
  }

  public boolean isDontReturnWords() {
    return dontReturnWords;
  }

  public void setDontReturnWords(boolean dontReturnWords) {
    this.dontReturnWords = dontReturnWords;
  }

  public boolean isDontPublishGame() {
    return dontPublishGame;
  }

  public void setDontPublishGame(boolean dontPublishGame) {
    this.dontPublishGame = dontPublishGame;
  }

  public Long getAttemptId() {
    return attemptId;
  }

  public void setAttemptId(Long attemptId) {
    this.attemptId = attemptId;
  }

  public Long getMoveId() {
    return moveId;
  }

  public void setMoveId(Long moveId) {
    this.moveId = moveId;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  public boolean isTeamMode() {
    return teamMode;
  }

  public void setTeamMode(boolean teamMode) {
    this.teamMode = teamMode;
  }

  public static int getMoveCount(int playerCount, int roundCount, boolean teamMode) {
    // Example: 4 players over 2 rounds without team mode gives 4 * 3 * 2 = 24 moves; with team
    // mode it gives 4 * 1 * 2 = 8. One player without team mode gives 0.
    int moveCount = playerCount * (teamMode ? 1 : playerCount - 1) * roundCount;
    // A negative product, for example from a negative round count, is clamped to 0.
    return Math.max(0, moveCount);
  }

  public int getExtraTimeEndedSeconds() {
    return extraTimeEndedSeconds;
  }

  public void setExtraTimeEndedSeconds(int extraTimeEndedSeconds) {
    this.extraTimeEndedSeconds = extraTimeEndedSeconds;
  }

  public boolean isExtraTimeEndedStopResponse() {
    return extraTimeEndedStopResponse;
  }

  public void setExtraTimeEndedStopResponse(boolean extraTimeEndedStopResponse) {
    this.extraTimeEndedStopResponse = extraTimeEndedStopResponse;
  }

  public int getDelayedExplainingPlayerIndex() {
    return delayedExplainingPlayerIndex;
  }

  public void clearDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset() {
    delayedExplainingPlayerIndex = -1;
    delayedGuessingPlayerIndexOffset = -1;
  }

  public int getDelayedGuessingPlayerIndexOffset() {
    return delayedGuessingPlayerIndexOffset;
  }

  /**
   * Copies the current values, so later changes to the current turn do not alter the snapshot.
   */
  public void initializeDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset() {
    delayedExplainingPlayerIndex = explainingPlayerIndex;
    delayedGuessingPlayerIndexOffset = guessingPlayerIndexOffset;
  }

  public boolean hasDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset() {
    // Both values must be non-negative. If either is -1, no snapshot counts as present.
    return delayedExplainingPlayerIndex >= 0 && delayedGuessingPlayerIndexOffset >= 0;
  }

  /**
   * Nested enum with two constants; this class holds no field of this type.
   */
  public enum RuleViolationStrategy {
    INTERRUPT_MOVE,
    INTERRUPT_ATTEMPT;
  }
}
