// Stand-in for the host server (not the real one): options for moving basket items; flat moves each item without its sub-items.
package egr.eai.basket;

public final class MoveItemsOptions
{
    public boolean flat;
}
