/*
 * Immutable pair of an item id and its quantity.
 */
package egr.eai.ws.plugins.reporter.model;

import java.math.BigDecimal;

/**
 * An article item of a folder, by its id and quantity.
 */
public class ItemData {

  private final String id;
  /**
   * Kept as given, including null; no scale or sign check is made.
   */
  private final BigDecimal quantity;

  public ItemData(String id, BigDecimal quantity) {
    this.id = id;
    this.quantity = quantity;
  }

  public String getId() {
    return id;
  }

  public BigDecimal getQuantity() {
    return quantity;
  }
}
