// Stand-in for the host server (not the real one): options for saving a basket: whether to write a calculation's lines into the file too.
package egr.eai.basket;

public final class BasketSaveOptions
{
    String legacyCalculationName;
    boolean saveLegacyCalculation;

    public void setLegacyCalculationName(final String name) { this.legacyCalculationName = name; }

    public void setSaveLegacyCalculation(final boolean flag) { this.saveLegacyCalculation = flag; }
}
