/*
 * Stores a word a user has saved, with its meanings kept as a JSON string, plus disabled and
 * uploaded flags and a creation time as a string. Static helpers use Gson to convert between that
 * JSON and a list of DictionaryUtils.Meaning. On either side, null and empty count as having no
 * meanings.
 */
package org.lorrenix.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import org.lorrenix.util.DictionaryUtils;

public class Favorite extends ModelObject {
  private long userId;
  private String word;
  private String meaningsJson;
  private boolean disabled;
  private boolean uploaded;
  private String creationTime;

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

  public String getMeaningsJson() {
    return meaningsJson;
  }

  /**
   * A null or empty string gives an empty immutable list without parsing; any other string is
   * parsed by Gson, which throws on malformed JSON.
   */
  public static List<DictionaryUtils.Meaning> toMeanings(String meaningsJson) {
    if (meaningsJson != null && !meaningsJson.isEmpty()) {
      Gson gson = new Gson();
      // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Meaning
      // objects instead of generic maps.
      return gson.fromJson(meaningsJson, new TypeToken<List<DictionaryUtils.Meaning>>() {}.getType());
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * A null or empty list becomes null, not "[]". The round trip still holds, because toMeanings
   * turns null back into an empty list.
   */
  public static String toMeaningsJson(List<DictionaryUtils.Meaning> meanings) {
    if (meanings != null && !meanings.isEmpty()) {
      Gson gson = new Gson();
      return gson.toJson(meanings, new TypeToken<List<DictionaryUtils.Meaning>>() {}.getType());
    } else {
      return null;
    }
  }

  public void setMeaningsJson(String meaningsJson) {
    this.meaningsJson = meaningsJson;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isUploaded() {
    return uploaded;
  }

  public void setUploaded(boolean uploaded) {
    this.uploaded = uploaded;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }
}
