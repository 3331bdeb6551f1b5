// Stand-in for the host server (not the real one): kinds of article specification (article numbers, variant codes).
package egr.eai.basket;

public enum ArtSpecType
{
    Base, Final, VarCode, OFMLVarCode
}
