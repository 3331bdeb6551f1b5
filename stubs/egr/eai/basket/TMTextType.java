// Stand-in for the host server (not the real one): where an article text comes from.
package egr.eai.basket;

public enum TMTextType
{
    UserText, ProductDataText;

    public boolean isProductDataText() { return this == ProductDataText; }
}
