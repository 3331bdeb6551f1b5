// Stand-in for the host server (not the real one): a folder of a basket view.
package egr.eai.basket;

public interface IFolderViewItem extends IBasketViewItem
{
    boolean getShowSubTotal() throws InconsistentStateException;
}
