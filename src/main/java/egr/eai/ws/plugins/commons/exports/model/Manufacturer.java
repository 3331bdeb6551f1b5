/*
 * Holds a manufacturer's id and name, plus a basket folder id attached later.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.BItemId;

import java.io.Serializable;

/**
 * A manufacturer of articles, with the basket folder that groups its articles.
 */
public class Manufacturer implements Serializable {

  /** Stands for all items without a manufacturer. */
  public static final Manufacturer UNDEFINED = new Manufacturer("", "-");

  private final String id;
  private final String name;
  /**
   * Null until setFolderId runs; UNDEFINED is one shared instance, so a folder set on it is seen
   * by every user of UNDEFINED.
   */
  private BItemId folderId;

  public Manufacturer(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public BItemId getFolderId() {
    return folderId;
  }

  public void setFolderId(BItemId folderId) {
    this.folderId = folderId;
  }
}
