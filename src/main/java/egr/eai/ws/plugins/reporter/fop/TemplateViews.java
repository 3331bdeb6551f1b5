/*
 * Binds a <views> element holding repeated <view> names.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "views")
@XmlAccessorType(XmlAccessType.NONE)
public class TemplateViews {

	@XmlElement(name = "view")
	private List<String> views;

	/**
	 * Returns an immutable empty list when no views are set, otherwise the stored list itself, so
	 * changes to that list affect this object.
	 */
	public List<String> getViews() {
		if (views == null) {
			return Collections.emptyList();
		}
		return views;
	}

	public void setViews(List<String> views) {
		this.views = views;
	}
}
