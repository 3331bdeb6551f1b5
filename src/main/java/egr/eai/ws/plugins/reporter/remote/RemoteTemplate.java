/*
 * Pairs the metadata of one remote template with the template built from it, which is null when
 * downloading or loading it failed.
 */
package egr.eai.ws.plugins.reporter.remote;

import egr.eai.ws.plugins.reporter.fop.FopTemplate;

public class RemoteTemplate
{

	private final FopTemplate template;

	private final RemoteTemplateData templateData;

	public RemoteTemplate(FopTemplate template, RemoteTemplateData templateData)
	{
		this.template = template;
		this.templateData = templateData;
	}

	public FopTemplate getTemplate()
	{
		return template;
	}

	public RemoteTemplateData getTemplateData()
	{
		return templateData;
	}

}
