package egr.eai.ws.plugins.commons.exports;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.ofml.OFMLException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.ProjectException;
import egr.eai.server.ISessionContext;
import egr.eai.server.LockedSession;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exports.utils.PathManager;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.ObjectKey;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.w3c.dom.Element;

public final class ProjectFactory {

  private ProjectFactory() {}

  /**
   * Creates the view id for the specified <CODE>viewUUID</CODE> or returns the
   * {@link IBasketViewConfig#STANDARD_VIEW_ID} if <CODE>viewUUID</CODE>
   * is <CODE>null</CODE>.
   *
   * @param viewUUID - The id of the view for which the view id is returned.
   *            If <CODE>null</CODE> the standard view id is returned.
   */
  public static ViewId getViewId(UUID viewUUID)
  {
    return Optional.ofNullable(viewUUID)
                   .map(ViewId::new)
                   .orElse(IBasketViewConfig.STANDARD_VIEW_ID);
  }


  /**
   * <P>Gets the view associated with the specified id.</P>
   *
   * @param basket - The basket that contains the view.
   * @param viewUUID - The id of the view for which the view returns.
   *            If <CODE>null</CODE> the standard view is returned.
   */
  public static IBasketView getBasketView(IBasket basket, UUID viewUUID)
  {
    try {
      ViewId viewId = getViewId(viewUUID);
      // A null view id yields null without a lookup; any RuntimeException or ArgumentException
      // also yields null, so callers must check the result.
      return viewId.isNull() ? null : basket.getView(viewId);
    } catch (RuntimeException | ArgumentException ex) {
      return null;
    }
  }

  /**
   * Creates a copy of the session's project and removes all items that are
   * not accepted by the specified <CODE>filter</CODE>.
   */
  public static IProject newProjectWithItemFilter(LockedSession lockedSession,
                                                  Predicate<IBasketItem> filter,
                                                  String ppName)
    throws ArgumentException, ProjectException, FileCacheException,
           UnknownItemIdException, RuntimeException, InconsistentStateException,
           OFMLException
  {
    IProject newProject = null;
    try {
      IProjectManager manager = lockedSession.getSession().getProjectManager();
      ISessionContext sessionContext = lockedSession.getSessionContext();
      // A project key from the session context selects the project; without a context or key the
      // current project is used.
      ObjectKey projectKey = (sessionContext != null)
                              ? sessionContext.getProjectKey()
                              : null;
      IProject project;
      if (projectKey == null) {
        // use current project if no id is specified
        project = manager.getCurrentProject();
      } else {
        project = manager.getProject(projectKey);
      }
      if(project == null) {
        throw new IllegalStateException("Project not found!");
      }

      // The session project is never edited: it is saved to a temporary OBK file and reloaded as a
      // separate project, and only that copy is filtered and returned. On success the caller
      // becomes responsible for closing it.
      Path obkPath = saveProjectAsOBK(project, lockedSession, ppName);
      newProject = manager.loadProject(null, obkPath);
      newProject.setURI(obkPath.toUri());
      IBasket basket = newProject.getBasket();
      List<BItemId> itemIds = new ArrayList<>();
      forEachArticle(basket, item -> {
        // Runs for every item before the filter decides, so each kept article carries its position
        // from the original project in its app data. A failure here is an IllegalStateException,
        // which the catch below handles by closing the copy.
        storeArticlePosition(item);

        // A null filter keeps every item.
        if(filter == null || filter.test(item)) {
          // match -> keep item
          return;
        }

        // Ids are only collected during the walk and deleted afterwards in one call, so the tree
        // is not changed while it is being traversed.
        itemIds.add(item.getItemId());
      });
      if(!itemIds.isEmpty()) {
        Flags<OperationMode> opMode = new Flags<>(OperationMode.CollapsedSetArticleParts);
        basket.deleteItems(itemIds, opMode);
      }
      return newProject;
    } catch (RuntimeException
             | InconsistentStateException
             | UnknownItemIdException
             | ArgumentException
             | FileCacheException
             | OFMLException
             | ProjectException ex) {
      // Null when the failure happened before or during loading, leaving nothing to close. Every
      // caught exception is rethrown unchanged.
      if(newProject != null) {
        newProject.close();
      }
      throw ex;
    }
  }

  /**
   * Saves the project to a temporary OBK file.
   *
   * @return the path of the temporary file
   */
  public static final Path saveProjectAsOBK(IProject project,
                                            LockedSession lockedSession,
                                            String ppName)
    throws ArgumentException, ProjectException, FileCacheException
  {
    BasketSaveOptions bskSaveOpts = new BasketSaveOptions();
    Path obkPath = PathManager.createTemporaryFile(lockedSession, "obk");
    lockedSession.getSession().saveSession(project, obkPath, bskSaveOpts, true);

    return obkPath;
  }

 public static void saveProjectAsOBX(IProject project, Path path)
   throws UnknownItemIdException, ArgumentException, InconsistentStateException,
          IOException, FeatureNotEnabledException
 {
   if (project == null || path == null) {
     throw new NullPointerException("project and path cannot be null!");
   }

   IBasket basket = project.getBasket();
   // With no basket or top folder nothing is written and no file is created at path.
   if (basket == null || basket.getTopFolderId() == null) {
     // no valid basket or empty basket
     return;
   }

   Flags<OperationMode> opMode = Flags.empty();
   opMode.set(OperationMode.MainArticles, false);
   opMode.set(OperationMode.SubPositions, true);
   List<BItemId> itemIds = new ArrayList<>();
   forEachArticle(basket, bItem -> itemIds.add(bItem.getItemId()));
   Map<BItemId, List<BItemId>> treeMap = basket.prepareForCutOrCopy(itemIds, opMode, true);
   BasketCopyOptions bskOpts = new BasketCopyOptions();
   Charset cs = bskOpts.getEncoding();
   // CREATE_NEW makes this fail with an IOException when a file already exists at path instead of
   // overwriting it. The encoding comes from the copy options so the writer matches them.
   try (BufferedWriter writer = Files.newBufferedWriter(path, cs,
                                                        StandardOpenOption.WRITE,
                                                        StandardOpenOption.CREATE_NEW)) {
     basket.copy(treeMap, bskOpts, writer);
   }
 }

 public static void removeSetArticle(IProject project, String ppName)
   throws UnknownItemIdException, InconsistentStateException, OFMLException
 {
   if (project == null) {
     throw new NullPointerException("project cannot be null!");
   }

   IBasket basket = project.getBasket();
   if (basket == null || basket.getTopFolderId() == null) {
     // no valid basket or empty basket
     return;
   }

   // collect all SetArticleItems
   List<ISetArticleItem> setItems = new ArrayList<>();
   List<BItemId> setItemIds = new ArrayList<>();
   forEachArticle(basket, bItem -> {
     if (bItem instanceof ISetArticleItem) {
       ISetArticleItem setItem = (ISetArticleItem) bItem;
       setItems.add(setItem);
       setItemIds.add(setItem.getItemId());
     }
   });

   // Before the set items go, each main-article part takes over its set's quantity and inactive
   // state; parts that are not main article items are left unchanged.
   for (ISetArticleItem setItem : setItems) {
     Decimal64 parentQty = setItem.getQuantity();
     Set<BItemId> setPartIds = setItem.getAllSetArticlePartIds();
     IInactivePositionState posState = setItem.getInactivePositionState();
     for (BItemId bItemId : setPartIds) {
       IBasketItem bItem = basket.getItem(bItemId);
       if(bItem instanceof IBasketArticleItem) {
         IBasketArticleItem bskArtItem = (IBasketArticleItem) bItem;
         if(bskArtItem.isMainArticleItem()) {
           updateSetPartQuantity(bskArtItem, parentQty);
           updateSetPartPositionState(bskArtItem, posState, ppName);
         }
       }
     }
   }
   // Set items are deleted only after the loop, once every set has passed its quantity and state
   // on to its parts.
   basket.deleteItems(setItemIds, Flags.empty());
 }


  /**
   * Iterates recursively through the tree and passes every article to the
   * specified <CODE>consumer</CODE>. The articles will be passed in order of
   * their appearance in the tree.
   *
   * @param basket the basket to iterate.
   * @param consumer - A consumer (mustn't be <CODE>null</CODE>)
   *                   to consume all articles of the tree.
   * @throws UnknownItemIdException if the tree has references to unknown items.
   */
  public static void forEachArticle(IBasket basket, Consumer<IBasketItem> consumer)
    throws UnknownItemIdException
  {
    BItemId root = basket.getTopFolderId();
    if (root == null) {
      // empty basket
      return;
    }

    forEachArticle(basket.getItem(root), consumer);
  }

  public static void forEachArticle(IBasketView view, Consumer<IBasketViewItem> consumer)
    throws UnknownItemIdException
  {
    VItemId root = view.getTopFolderId();
    if (root == null) {
      // empty view
      return;
    }

    forEachArticle(view.getItem(root), consumer);
  }

  /**
   * See {@link #forEachArticle(IBasket, Consumer)}. The difference
   * is that this method iterates starting from the item <CODE>item</CODE>.
   * That means the specified item itself is passed to the consumer if it
   * has a father.
   */
  public static void forEachArticle(IBasketItem item, Consumer<IBasketItem> consumer)
  {
    if (item == null) {
      return;
    }

    // The top folder has no father and is never passed; every other item is passed whatever its
    // type, each parent before its children. Callers filter by type themselves.
    if (item.getFather() != null) {
      consumer.accept(item);
    }

    List<? extends IBasketItem> children = item.getChildren();
    if (children == null || children.isEmpty()) {
      // no children -> finished
      return;
    }

    // Recursion depth equals the depth of the tree.
    children.forEach(child -> forEachArticle(child, consumer));
  }

  public static void forEachArticle(IBasketViewItem item, Consumer<IBasketViewItem> consumer)
  {
    if (item == null) {
      return;
    }

    if (item.getFather() != null) {
      consumer.accept(item);
    }

    List<? extends IBasketViewItem> children = item.getChildren();
    if (children == null || children.isEmpty()) {
      // no children -> finished
      return;
    }

    children.forEach(child -> forEachArticle(child, consumer));
  }

  private static void storeArticlePosition(IBasketItem basketItem)
  {
    if (basketItem instanceof IArticleItem) {
      IArticleItem articleItem = (IArticleItem) basketItem;
      try {
        // Positions are always taken from the standard view. A null view or view item surfaces as
        // a RuntimeException and is rethrown as IllegalStateException like the other failures.
        IBasketView view = ProjectFactory.getBasketView(articleItem.getBasket(), null);
        IBasketViewItem viewItem = view.getViewItem(articleItem.getItemId());
        String position = viewItem.getPositionNumber().toString();
        Element el = articleItem.getAppData("export_metadata", true);
        AppDataAccess ada = new AppDataAccess();
        ada.set(el, "originalProjectPosition", position);
      } catch (RuntimeException | UnknownItemIdException | ParseException ex) {
        throw new IllegalStateException("Failed to store article position in appdata!", ex);
      }
    }
  }

  private static void updateSetPartQuantity(IBasketArticleItem bskArtItem, Decimal64 parentQty)
    throws InconsistentStateException
  {
    Decimal64 qty = bskArtItem.getQuantity();
    // The part stays unchanged when either quantity is null or NaN, or the part quantity is zero.
    // Example: part quantity 2 in a set of 3 becomes 6.
    if (parentQty == null || parentQty.isNaN() || qty == null || qty.isNaN() || qty.isZero()) {
      return;
    }

    bskArtItem.setQuantity(qty.multiply(parentQty), true);
  }

  private static void updateSetPartPositionState(IBasketArticleItem bskArtItem,
                                                 IInactivePositionState posState,
                                                 String ppName)
  {
    // Only an inactive set is passed on, so the state written below is always inactive. Failures
    // are logged and the remaining parts are still processed.
    if (!posState.isInactivePosition(ppName)) {
      return;
    }

    try {
      bskArtItem.updateInactivePositionState(ppName, posState.isInactivePosition(ppName),
                                             Optional.of(posState.isOptionalPosition(ppName)), true);
    } catch (InconsistentStateException | ArgumentException | OperationNotSupportedException e) {
      ExportPlugin.LOG.warn(e, "Failed to update inactive position state of set children while creating temp project!");
    }
  }

}
