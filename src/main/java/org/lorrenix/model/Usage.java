package org.lorrenix.model;

import java.util.Date;

/**
 * Words drawn on this device on one day, joined by ';'.
 */
public class Usage extends ModelObject {
  private String word;
  private Date creationTime;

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
