// Stand-in for the host server (not the real one): a feature of an article (e.g. colour) with its chosen value.
package egr.eai.ofml.oi;

import egr.generic.Flags;

public final class ArticleFeature
{
    private final String nameKey, nameText, valueKey, valueText;
    private final Flags<ArticleFeatureFlag> flags;

    public ArticleFeature(final String nameKey, final String nameText, final String valueKey, final String valueText,
                          final Flags<ArticleFeatureFlag> flags)
    {
        this.nameKey = nameKey;
        this.nameText = nameText;
        this.valueKey = valueKey;
        this.valueText = valueText;
        this.flags = flags;
    }

    public String getNameKey() { return nameKey; }

    public String getNameText() { return nameText; }

    public String getValueKey() { return valueKey; }

    public String getValueText() { return valueText; }

    public Flags<ArticleFeatureFlag> getFlags() { return flags; }
}
