package org.lorrenix.model;

/**
 * A player known to the app. Global users come from the server and have a first name, a last
 * name and a mandate; local users have only a short name.
 */
public class User extends ModelObject {
  private String uid;
  private String firstName;
  private String lastName;
  private String nickname;
  private String shortName;
  private String mandate;
  private boolean authenticated;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public String getMandate() {
    return mandate;
  }

  public void setMandate(String mandate) {
    this.mandate = mandate;
  }

  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  /**
   * "@nickname – First Last" for a user with a first name, else the short name. The player-name
   * field cuts a picked "@nickname – …" back to "@nickname".
   */
  @Override
  public String toString() {
    if (firstName != null) {
      return "@" + nickname + " – " + firstName + " " + lastName;
    }
    return shortName;
  }
}
