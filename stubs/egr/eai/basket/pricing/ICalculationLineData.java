// Stand-in for the host server (not the real one): the data of a calculation line: description, amount (price or percentage) and value.
package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Value;
import egr.generic.LanguageList;

public interface ICalculationLineData
{
    String getDescription(LanguageList languages);

    /** A Money, a Percentage or null. */
    Value getAmount();

    Money getValue();
}
