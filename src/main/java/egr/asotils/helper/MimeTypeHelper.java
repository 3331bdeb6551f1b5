package egr.asotils.helper;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.LOG_FACILITY;
import egr.eai.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.activation.MimetypesFileTypeMap;

/**
 * The helper is a wrapper to return a MIME type for a file.
 */
public class MimeTypeHelper {
	/**
	 * The private subclass gives getConfigurationData a distinct class key and makes the cast in
	 * the constructor possible.
	 */
	private static final class MediaTypeMap extends MimetypesFileTypeMap {
		MediaTypeMap() {}
		MediaTypeMap(InputStream is) {
			super(is);
		}
	}

	private final IApplication m_app;
	private final MediaTypeMap m_mediaTypes;

	/**
	 * Constructs and initializes the helper
	 * @param app the ASOTILS application
	 */
	public MimeTypeHelper(IApplication app) {
		m_app = app;
		// The map comes from the application's configuration data, so helper instances may share
		// it.
		m_mediaTypes = (MediaTypeMap) m_app.getConfigurationData(MediaTypeMap.class, this::getMediaTypeMap);
	}

	/**
	 * Returns the content type for the given file name.
	 * @param filename a file name without path
	 * @return the MIME type
	 */
	public final String getContentType(final String filename) {
		// The map may be shared through the configuration data, so lookups are serialized on it.
		synchronized (m_mediaTypes) {
			return m_mediaTypes.getContentType(filename);
		}
	}

	protected final ILogger log() {
		return Logger.get(m_app, LOG_FACILITY.get());
	}

	private MediaTypeMap getMediaTypeMap() {
		final Path etc_dir = m_app.getEtcDir();
		Path mime_types = null;
		if (etc_dir != null) {
			mime_types = etc_dir.resolve("mime.types");
			// A missing mime.types file falls back to the default map instead of failing.
			if (!Files.exists(mime_types)) {
				mime_types = null;
			}
		}
		if (mime_types == null) {
			return new MediaTypeMap();
		}
		try (InputStream mime_file = Files.newInputStream(mime_types)) {
			return new MediaTypeMap(mime_file);
		}
		catch (IOException e) {
			log().errp(e, "loading of %s failed", mime_types);
			return new MediaTypeMap();
		}
	}
}
