// Stand-in for the host server (not the real one): which text the text manager prefers.
package egr.eai.basket;

public enum TMProductTextMode
{
    PreferUserText, PreferProductText
}
