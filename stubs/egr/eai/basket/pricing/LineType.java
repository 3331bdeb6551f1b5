// Stand-in for the host server (not the real one): kinds of pricing procedure lines.
package egr.eai.basket.pricing;

public enum LineType
{
    Condition, Subtotal, Text, CalculationBreak
}
