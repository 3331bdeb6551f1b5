// Stand-in for the host server (not the real one): a column of a basket (a field every item may have a value for).
package egr.eai.basket;

public interface IBasketColumn
{
    ColumnId getId();
}
