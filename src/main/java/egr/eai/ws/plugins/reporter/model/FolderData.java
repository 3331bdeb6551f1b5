/*
 * A folder tree node for JSON output. At construction it precomputes the folders grouped by depth,
 * the terminal folders, its own item quantity and the quantity of its whole subtree. All of these
 * are derived from the children passed in, so the children must be fully built first, and later
 * changes to the passed lists are not reflected in these values.
 */
package egr.eai.ws.plugins.reporter.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import egr.eai.ws.plugins.commons.jackson.EmptyListSerializer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Jackson sees only public getters. Fields, setters and creators are ignored, and
 * getItemQuantity(List) is not a getter because it takes a parameter.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
    isGetterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class FolderData {

  private final List<FolderData> children;
  /**
   * Index 0 holds only this folder, index 1 its children, and so on.
   */
  private final List<List<FolderData>> foldersByDepth;
  private final String id;
  private final BigDecimal itemQuantity;
  private final List<ItemData> items;
  private final String label;
  private final List<FolderData> terminalChildren;
  private final BigDecimal totalItemQuantity;

  public FolderData(String id, String label, List<FolderData> children, List<ItemData> items) {
    this.id = id;
    this.label = label;
    this.children = children;
    this.items = items;
    // Each constructor walks its whole subtree again, so the work grows with tree depth.
    foldersByDepth = collectFoldersByDepth();
    terminalChildren = collectTerminalChildren();
    itemQuantity = calculateItemQuantity();
    totalItemQuantity = calculateTotalItemQuantity();
  }

  @JsonSerialize(using = EmptyListSerializer.class)
  public List<FolderData> getChildren() {
    return children;
  }

  @JsonSerialize(using = EmptyListSerializer.class)
  public List<List<FolderData>> getFoldersByDepth() {
    return foldersByDepth;
  }

  public String getId() {
    return id;
  }

  public BigDecimal getItemQuantity() {
    return itemQuantity;
  }

  /**
   * Only this folder's direct items count, not its descendants. An item that is listed twice is
   * added twice, and the sum is zero when nothing matches.
   */
  public BigDecimal getItemQuantity(List<String> ids) {
    BigDecimal quantity = BigDecimal.ZERO;
    for (ItemData item: items) {
      if (ids.contains(item.getId())) {
        quantity = quantity.add(item.getQuantity());
      }
    }
    return quantity;
  }

  @JsonSerialize(using = EmptyListSerializer.class)
  public List<ItemData> getItems() {
    return items;
  }

  public String getLabel() {
    return label;
  }

  @JsonSerialize(using = EmptyListSerializer.class)
  public List<FolderData> getTerminalChildren() {
    return terminalChildren;
  }

  public BigDecimal getTotalItemQuantity() {
    return totalItemQuantity;
  }

  private BigDecimal calculateItemQuantity() {
    return items.stream()
      .map((itemData) -> itemData.getQuantity())
      .reduce(BigDecimal.ZERO, (subTotal, quantity) -> subTotal.add(quantity));
  }

  private BigDecimal calculateTotalItemQuantity() {
    // Unlike calculateItemQuantity, this sums the items of all descendants as well as this
    // folder's own.
    return getAllItems().stream()
      .map((itemData) -> itemData.getQuantity())
      .reduce(BigDecimal.ZERO, (subTotal, quantity) -> subTotal.add(quantity));
  }

  private List<List<FolderData>> collectFoldersByDepth() {
    List<List<FolderData>> result = new ArrayList<>();
    traverseByDepth(this, 0, result);
    return result;
  }

  private void traverseByDepth(FolderData folder, int depth, List<List<FolderData>> result) {
    // A pre-order walk. Depth rises by one per level, so a new level list is added exactly when
    // the walk first reaches that depth. Example: a root with children A and B, where A has child
    // C, gives [[root],[A,B],[C]].
    if (result.size() <= depth) {
      result.add(new ArrayList<>());
    }
    result.get(depth).add(folder);
    for (FolderData child : folder.getChildren()) {
      traverseByDepth(child, depth + 1, result);
    }
  }

  private List<FolderData> collectTerminalChildren() {
    // A folder without children is terminal even if it has no items.
    if (children.isEmpty()) {
      return Collections.singletonList(this);
    }
    List<FolderData> termList = new ArrayList<>();
    // A folder with children counts only if it has its own items, and it is placed before its
    // descendants' terminals.
    if (!items.isEmpty()) {
      termList.add(this);
    }
    for (FolderData child : children) {
      termList.addAll(child.collectTerminalChildren());
    }
    return termList;
  }

  private List<ItemData> getAllItems() {
    // Hope, we never reach the recursion depth limit...
    // This will only be called once for each folder.
    List<ItemData> list = new ArrayList<>();
    collectItems(this, list::addAll);
    return list;
  }

  private void collectItems(FolderData folder, Consumer<List<ItemData>> consumer) {
    consumer.accept(folder.getItems());
    folder.getChildren().forEach((child) -> collectItems(child, consumer));
  }
}
