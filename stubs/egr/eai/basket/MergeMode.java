// Stand-in for the host server (not the real one): how a view merges basket items; Compact keeps main and sub-articles together.
package egr.eai.basket;

public enum MergeMode
{
    Standard, Compact;

    public boolean isCompact() { return this == Compact; }

    public boolean wholeCompositeSelectSupported() { return this == Compact; }
}
