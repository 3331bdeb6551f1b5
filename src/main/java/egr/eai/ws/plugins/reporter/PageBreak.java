/*
 * Serializable holder for one page break, with itemId, posNo and value strings stored as given;
 * ReportRequest carries a list of them and ReportHelper hands that list out.
 */
package egr.eai.ws.plugins.reporter;

import java.io.Serializable;

public class PageBreak implements Serializable
{
	private String itemId;
	private String posNo;
	private String value;

	public PageBreak()
{
	}

	public PageBreak(final String itemId, final String posNo, final String value)
	{
		this.itemId = itemId;
		this.posNo = posNo;
		this.value = value;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(final String itemId)
	{
		this.itemId = itemId;
	}

	public String getPosNo()
	{
		return posNo;
	}

	public void setPosNo(final String posNo)
	{
		this.posNo = posNo;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(final String value)
	{
		this.value = value;
	}
}
