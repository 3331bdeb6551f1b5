// Stand-in for the host server (not the real one): properties of an article feature.
package egr.eai.ofml.oi;

public enum ArticleFeatureFlag
{
    Visible
}
