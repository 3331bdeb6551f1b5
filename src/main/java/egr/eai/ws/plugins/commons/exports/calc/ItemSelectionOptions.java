/*
 * Holds three nullable selection switches bound to XML under the root element selectionOptions,
 * where only annotated fields are mapped. The accessor methods read null as false, and
 * toOperationMode turns wholeComposite and subItems into operation-mode flags.
 */
package egr.eai.ws.plugins.commons.exports.calc;

import egr.eai.basket.OperationMode;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("javadoc")
@XmlRootElement(name = "selectionOptions")
@XmlAccessorType(XmlAccessType.NONE)
public class ItemSelectionOptions
{
	@XmlElement(defaultValue = "false")
	public Boolean wholeComposite;
	@XmlElement(defaultValue = "false")
	public Boolean subItems;
	@XmlElement(defaultValue = "false")
	public Boolean parentItems;

	public boolean wholeComposite()
	{
		return Boolean.TRUE.equals(wholeComposite);
	}

	public boolean subItems()
	{
		return Boolean.TRUE.equals(subItems);
	}

	public boolean parentItems()
	{
		return Boolean.TRUE.equals(parentItems);
	}

	/**
	 * A null options object, or switches that are null or false, give an empty flag set;
	 * parentItems is not mapped to any mode.
	 */
	public static Flags<OperationMode> toOperationMode(ItemSelectionOptions options)
	{
		Flags<OperationMode> flags = Flags.empty();
		if (options != null)
		{
			if (Boolean.TRUE.equals(options.wholeComposite))
			{
				flags = flags.set(OperationMode.MainArticles);
			}
			if (Boolean.TRUE.equals(options.subItems))
			{
				flags = flags.set(OperationMode.SubPositions);
			}
		}
		return flags;
	}
}
