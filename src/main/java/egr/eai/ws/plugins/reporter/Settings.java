/*
 * Reporter configuration read by the Owner library from the first listed config.xml that exists
 * and reloaded when that file changes; each method falls back to its default when its key is
 * missing.
 */
package egr.eai.ws.plugins.reporter;

import java.io.File;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.Reloadable;

/**
 * Variable expansion and parameter formatting are turned off, so values containing "${x}" or "%s"
 * are read literally.
 */
@Config.DisableFeature({ Config.DisableableFeature.VARIABLE_EXPANSION,
		Config.DisableableFeature.PARAMETER_FORMATTING })
@Config.HotReload
@Config.Sources({ "file:etc/plugins/reporter/config.xml",
		"file:plugins/reporter/config.xml" })
public interface Settings extends Config, Accessible, Reloadable
{
	@Key("templates_directory")
	@DefaultValue("etc/plugins/reporter/templates/")
	File templateDirectory();

	@Key("remote_templates_url")
	@DefaultValue("https://templates.example")
	String remoteTemplatesURL();

	@Key("i18n_directory")
	@DefaultValue("plugins/reporter/i18n/")
	File i18nDirectory();

	@Key("thread_pool_size")
	@DefaultValue("10")
	int threadPoolSize();

	@Key("report_task_timeout")
	@DefaultValue("120")
	long reportTaskTimeout();
}
