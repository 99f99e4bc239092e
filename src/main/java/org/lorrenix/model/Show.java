/*
 * Plain stored row: userId links it to a user and creationTime marks its day. The whole joined
 * list lives in the single word field, so callers split it themselves.
 */
package org.lorrenix.model;

import java.util.Date;

/**
 * Words shown to a global user on one day, joined by ';'.
 */
public class Show extends ModelObject {
  private long userId;
  private String word;
  private Date creationTime;

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public String getWord() {
    return word;
  }

  public void setWord(String word) {
    this.word = word;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }
}
