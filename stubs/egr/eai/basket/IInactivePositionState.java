// Stand-in for the host server (not the real one): whether a position is inactive (an alternative) or optional for a pricing procedure.
package egr.eai.basket;

public interface IInactivePositionState
{
    boolean isInactivePosition(String ppName);

    boolean isOptionalPosition(String ppName);
}
