/*
 * Immutable pair of a feature name and its chosen value, each kept as a key and a display text,
 * plus a visibility flag; it is built either from an ArticleFeature or from explicit values.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureFlag;

import java.io.Serializable;

public class Feature implements Serializable {

	private final String nameKey;
	private final String nameText;
	private final String valueKey;
	private final String valueText;
	private final boolean visible;

	public Feature(ArticleFeature articleFeature) {
		this.nameKey = articleFeature.getNameKey();
		this.nameText = articleFeature.getNameText();
		this.valueKey = articleFeature.getValueKey();
		this.valueText = articleFeature.getValueText();
		// Visible is true only when the Visible flag is set among the feature's flags.
		this.visible = articleFeature.getFlags().isSet(ArticleFeatureFlag.Visible);
	}

	public Feature(String nameKey, String nameText, String valueKey, String valueText, boolean visible) {
		this.nameKey = nameKey;
		this.nameText = nameText;
		this.valueKey = valueKey;
		this.valueText = valueText;
		this.visible = visible;
	}

	public String getNameKey() {
		return nameKey;
	}

	public String getNameText() {
		return nameText;
	}

	public String getValueKey() {
		return valueKey;
	}

	public String getValueText() {
		return valueText;
	}

	public boolean isVisible() {
		return visible;
	}
}
