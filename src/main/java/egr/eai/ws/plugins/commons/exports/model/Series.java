/*
 * Holds a series' id, name and owning manufacturer, plus a basket folder id attached later.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.BItemId;

import java.io.Serializable;

/**
 * A series of a manufacturer, with the basket folder that groups its articles.
 */
public class Series implements Serializable {

  /** Stands for all items without a series, under {@link Manufacturer#UNDEFINED}. */
  public static final Series UNDEFINED = new Series("", "-", Manufacturer.UNDEFINED);

  private final String id;
  private final String name;
  /**
   * Fixed at construction; for UNDEFINED it is Manufacturer.UNDEFINED, so initializing this class
   * also initializes Manufacturer.
   */
  private final Manufacturer manufacturer;
  /**
   * Null until setFolderId runs, and separate from the manufacturer's own folder id; UNDEFINED
   * shares it with all its users.
   */
  private BItemId folderId;

  public Series(String id, String name, Manufacturer manufacturer) {
    this.id = id;
    this.name = name;
    this.manufacturer = manufacturer;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Manufacturer getManufacturer() {
    return manufacturer;
  }

  public BItemId getFolderId() {
    return folderId;
  }

  public void setFolderId(BItemId folderId) {
    this.folderId = folderId;
  }
}
