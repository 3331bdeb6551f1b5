// Stand-in for the host server (not the real one): options for reading an article's features.
package egr.eai.basket;

public enum GetArticleFeaturesFlag
{
    OnlyVisible
}
