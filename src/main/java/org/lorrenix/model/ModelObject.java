package org.lorrenix.model;

/**
 * Base of the stored models: each table has an integer primary key named id.
 */
public class ModelObject {
  private long id;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}
