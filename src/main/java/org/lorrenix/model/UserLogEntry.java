package org.lorrenix.model;

/**
 * A line of the game log that is shown on the device and uploaded for the logged-in user. The
 * level is stored as the name of a Level constant.
 */
public class UserLogEntry extends ModelObject {
  private String uid;
  private String message;
  private String creationTime;
  private String level;
  private boolean uploaded;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  public enum Level {
    NORMAL,
    HARD
  }
}
