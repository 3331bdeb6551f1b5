// Stand-in for the host server (not the real one): names a price value: "TAG:V" (the value of the line tagged TAG) or "TAG:A" (that value per unit).
package egr.eai.basket.pricing;

public final class PriceInfoSelector
{
    final String tag;
    final boolean perUnit;

    private PriceInfoSelector(final String tag, final boolean perUnit)
    {
        this.tag = tag;
        this.perUnit = perUnit;
    }

    public static PriceInfoSelector fromString(final String text)
    {
        final int colon = text.lastIndexOf(':');
        final String kind = colon < 0 ? "" : text.substring(colon + 1);
        if (colon <= 0 || !(kind.equals("V") || kind.equals("A")))
            throw new IllegalArgumentException("not a price info selector: " + text);
        return new PriceInfoSelector(text.substring(0, colon), kind.equals("A"));
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof PriceInfoSelector selector && tag.equals(selector.tag) && perUnit == selector.perUnit;
    }

    @Override
    public int hashCode() { return tag.hashCode() * 2 + (perUnit ? 1 : 0); }

    @Override
    public String toString() { return tag + (perUnit ? ":A" : ":V"); }
}
