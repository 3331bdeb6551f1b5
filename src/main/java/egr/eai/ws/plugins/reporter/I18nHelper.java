/*
 * Resource bundle that merges several "labels" property bundles and returns XML-escaped
 * translations for report output. getInstance calls ResourceBundle.getBundle with a custom
 * Control. Its newBundle builds the helper from up to four labels bundles: the requested locale
 * and then English from the given loader, followed by the same pair from the plugin's internal
 * loader. Each lookup walks that list and takes the first non-blank value, falling back to the key
 * itself, so t and f do not fail on a missing key.
 */
package egr.eai.ws.plugins.reporter;

import egr.eai.ws.plugins.PluginDataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class I18nHelper extends ResourceBundle
{


	/**
	 * Labels bundles in lookup order, where earlier entries win; a loader or locale that has no
	 * labels file adds no entry.
	 */
	private final Collection<ResourceBundle> bundles;

	private I18nHelper(Collection<ResourceBundle> bundles)
	{
		this.bundles = bundles;
	}

	public static I18nHelper getInstance(Locale locale, final ClassLoader loader)
	{
		ResourceBundle bundle = getBundle("I18nHelper", locale, loader, CONTROL_INSTANCE);
		if (bundle instanceof I18nHelper i18nHelper)
		{
			return i18nHelper;
		}
		throw new IllegalArgumentException("ResourceBundle is not an instance of I18nHelper!");
	}

	@Override
	public Enumeration<String> getKeys()
{
		return Collections.enumeration(keySet());
	}

	@Override
	protected Set<String> handleKeySet()
{
		Set<String> keys = new HashSet<>();
		bundles.forEach(rb -> keys.addAll(rb.keySet()));
		return keys;
	}

	@Override
	protected Object handleGetObject(String key)
{
		if (key == null)
		{
			return null;
		}
		// lookup value logic:
		// try the given loader (locale, english), then the internal loader (locale, english)
		Iterator<ResourceBundle> rbIterator = bundles.iterator();
		String message = null;
		// Blank values count as missing, so an empty entry in the requested-locale bundle falls
		// through to English or to the internal bundles.
		while (rbIterator.hasNext() && StringUtils.isBlank(message))
		{
			message = getValue(rbIterator.next(), key);
		}
		// if no value was found, return key
		if (StringUtils.isBlank(message))
		{
			// For a key "total" that no bundle holds, the result is "total", so callers get the
			// key text instead of a MissingResourceException.
			message = key;
		}
		return message;
	}

	public String t(String textKey)
{
		return org.apache.commons.text.StringEscapeUtils.escapeXml10(this.getString(textKey));
	}

	public String f(String format, Collection<String> args)
{
		format = getString(format);
		if (format == null)
		{
			return null;
		}
		try
		{
			// Both the format and each argument go through getString, so arguments that are label
			// keys are translated and other arguments pass through unchanged. For example, format
			// key "page" = "Page %s" with args ["3"] gives "Page 3".
			return StringEscapeUtils.escapeXml10(String.format(format, args.stream().map(this::getString).toArray()));
		}
		catch (RuntimeException ex)
		{
			// If formatting throws, for instance because the format has more %s than there are
			// arguments, the translated format is returned escaped and without arguments instead
			// of failing.
			return StringEscapeUtils.escapeXml10(format);
		}
	}

	public String f(String format, String... args)
{
		return f(format, Arrays.asList(args));
	}

	private String getValue(ResourceBundle bundle, final String key)
{
		if (bundle == null || key == null)
			return null;
		try
		{
			// MissingResourceException, and ClassCastException for a non-string value, both become
			// null so that the caller moves on to the next bundle.
			return bundle.getString(key);
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	private static final Control CONTROL_INSTANCE = new Control()
	{

		private final List<String> formats = Arrays.asList("egr.i18n.helper");

		@Override
		public List<String> getFormats(final String baseName)
		{
			if (baseName == null)
			{
				throw new NullPointerException();
			}
			return formats;
		}

		@Override
		public Locale getFallbackLocale(final String baseName, final Locale locale)
		{
			return null;
		}

		@Override
		public ResourceBundle newBundle(final String baseName, final Locale locale, final String format,
				final ClassLoader loader,
				final boolean reload) throws IllegalAccessException, InstantiationException, IOException
		{
			if (format.equals("egr.i18n.helper"))
			{
				// collect the bundles in lookup order: requested locale first, english as fallback
				final var internalBundleLoader = PluginDataManager.getInstance().getResourceBundleLoader();
				final var bundles = new ArrayList<ResourceBundle>();
				// handleGetObject takes the first non-blank hit, so entries from the caller's
				// loader override the internal loader's, and the requested locale overrides
				// English within each loader.
				initBundle(locale, loader, bundles::add);
				initBundle(Locale.ENGLISH, loader, bundles::add);
				initBundle(locale, internalBundleLoader, bundles::add);
				initBundle(Locale.ENGLISH, internalBundleLoader, bundles::add);

				return new I18nHelper(bundles);
			}
			return null;
		}

		private void initBundle(final Locale locale, final ClassLoader loader,
				Consumer<ResourceBundle> bundleConsumer)
{
			if (loader == null || locale == null)
				return;
			try
			{
				// PROPERTIES_INSTANCE limits the search to .properties files with no
				// default-locale fallback; when no file exists, the MissingResourceException is
				// swallowed below and that bundle is left out.
				final ResourceBundle bundle = ResourceBundle.getBundle("labels", locale, loader, PROPERTIES_INSTANCE);
				if (bundle != null)
				{
					bundleConsumer.accept(bundle);
				}
			}
			catch (RuntimeException ignored)
			{
			}
		}
	};

	/**
	 * CONTROL_INSTANCE reads this field only inside newBundle, which runs after class
	 * initialisation, so it may be declared after that field.
	 */
	private static final ResourceBundle.Control PROPERTIES_INSTANCE = new ResourceBundle.Control()
	{
		@Override
		public List<String> getFormats(final String baseName)
		{
			if (baseName == null)
			{
				throw new NullPointerException();
			}
			return FORMAT_PROPERTIES;
		}

		@Override
		public Locale getFallbackLocale(final String baseName, final Locale locale)
		{
			return null;
		}
	};
}
