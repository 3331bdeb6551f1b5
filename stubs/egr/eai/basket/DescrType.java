// Stand-in for the host server (not the real one): kinds of article description.
package egr.eai.basket;

public enum DescrType
{
    Short, Long, Features
}
