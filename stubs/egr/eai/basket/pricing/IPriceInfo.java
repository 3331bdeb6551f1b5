// Stand-in for the host server (not the real one): selected price values of a calculation.
package egr.eai.basket.pricing;

import java.util.Collection;

public interface IPriceInfo
{
    Collection<PriceInfoElement> getExtraPriceInfo();
}
