/*
 * Keeps one process-wide holder of the reporter plugin's local data. The constructor copies fonts,
 * XSLT stylesheets and velocimacros from the plugin jar into the plugin data directory, and it
 * builds a class loader for i18n bundles, the standard field categories and a fixed set of FOP
 * font substitutions. All of this runs once, through initInstance; getInstance then returns the
 * same object and throws if called first. Extraction goes from streamJarDir to a per-entry
 * callback and then to copyFileToPluginDir, with cleanResourcePath making each jar path usable
 * both as a resource name and under the data directory. Setup failures are logged, not thrown, so
 * some getters can return null.
 */
package egr.eai.ws.plugins;

import egr.eai.ws.plugins.reporter.model.fields.FieldCategories;
import egr.eai.ws.plugins.reporter.model.fields.FieldFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.fop.fonts.substitute.FontQualifier;
import org.apache.fop.fonts.substitute.FontSubstitution;
import org.apache.fop.fonts.substitute.FontSubstitutions;

public class PluginDataManager {

  private static final String FONTS_DIR = "fonts";
  private static final String STYLESHEET_DIR = "xslt-templates";
  private static final String HTML2FO_SHEET = "xhtml2fo.xsl";
  private static final String VELOCIMACRO_DIR = "velocimacros";
  private static final String STANDARD_FIELDS = "fields/standard-fields.xml";

  /**
   * Volatile so that the double-checked locking in initInstance publishes a fully constructed
   * instance to threads that read it without the lock.
   */
  private static volatile PluginDataManager instance;

  private final Path pluginDir;
  private final ClassLoader resourceBundleLoader;
  private final FieldCategories fieldCategories;
  private final FontSubstitutions fontSubstitutions;

  private PluginDataManager(ReporterPlugin plugin) {
    // Assigned first because each install step below resolves its target paths against it.
    pluginDir = plugin.getPluginDataDir();
    resourceBundleLoader = initResourceBundleLoader();
    fieldCategories = initDefaultFieldCategories();
    fontSubstitutions = initFontSubstitutions();
    // Each install step catches its own I/O and runtime failures, so a broken jar entry is logged
    // and construction still completes.
    installFonts();
    installStylesheets();
    installVelocimacros();
  }

  public static PluginDataManager initInstance(ReporterPlugin plugin) {
    // The volatile field is read once into a local on the fast path; the second check under the
    // lock makes sure only one constructor runs when threads race, and the plugin argument is
    // ignored once an instance exists.
    PluginDataManager instance = PluginDataManager.instance;
    if (instance == null) {
      synchronized (PluginDataManager.class) {
        instance = PluginDataManager.instance;
        if (instance == null) {
          PluginDataManager.instance = instance = new PluginDataManager(plugin);
        }
      }
    }

    return instance;
  }

  public static PluginDataManager getInstance() throws IllegalStateException {
    if (instance == null) {
      throw new IllegalStateException("PluginDataManager instance should never be null!");
    }
    return instance;
  }

  public Path getPluginFontsDir() {
    return pluginDir.resolve(FONTS_DIR);
  }

  public Path getHtml2FoStylesheet() {
    return pluginDir.resolve(STYLESHEET_DIR).resolve(HTML2FO_SHEET);
  }

  public Path getVelocimacroDir() {
    return pluginDir.resolve(VELOCIMACRO_DIR);
  }

  public List<File> getGlobalVelocimacros() {
    File velocimacroDir = pluginDir.resolve(VELOCIMACRO_DIR).toFile();
    if (!velocimacroDir.isDirectory()) {
      return Collections.emptyList();
    }

    // Only files ending in ".vm" are returned, in whatever order File.listFiles yields.
    return Arrays.asList(velocimacroDir.listFiles(file -> file.getName().endsWith(".vm")));
  }

  public ClassLoader getResourceBundleLoader() {
    return resourceBundleLoader;
  }

  public FieldCategories getDefaultFieldCategories() {
    return fieldCategories;
  }

  public FontSubstitutions getFontSubstitutions() {
    return fontSubstitutions;
  }

  private void installStylesheets() {
    ReporterPlugin.LOG.info("Installing stylesheets...");
    try {
      // Each entry is a path in the jar's zip file system, which closes when streamJarDir returns,
      // so it is turned into a string and copied inside this callback.
      streamJarDir(STYLESHEET_DIR, (jarStylesheet) -> {
        String jarStylesheetPath = cleanResourcePath(jarStylesheet.toString());
        ReporterPlugin.LOG.info(jarStylesheetPath);
        copyFileToPluginDir(jarStylesheetPath);
      });

      ReporterPlugin.LOG.info("Finished installing stylesheets");
    } catch (IOException | URISyntaxException ex) {
      ReporterPlugin.LOG.err(ex, "Failed to install stylesheets!");
    } catch (RuntimeException ex) {
      ReporterPlugin.LOG.debug(ex);
    }
  }

  private void installVelocimacros() {
    ReporterPlugin.LOG.info("Installing velocimacros...");
    try {
      streamJarDir(VELOCIMACRO_DIR, (jarMacro) -> {
        String jarMacroPath = cleanResourcePath(jarMacro.toString());
        ReporterPlugin.LOG.info(jarMacroPath);
        copyFileToPluginDir(jarMacroPath);
      });

      ReporterPlugin.LOG.info("Finished installing velocimacros");
    } catch (IOException | URISyntaxException ex) {
      ReporterPlugin.LOG.err(ex, "Failed to install velocimacros!");
    } catch (RuntimeException ex) {
      ReporterPlugin.LOG.debug(ex);
    }
  }

  private void installFonts() {
    ReporterPlugin.LOG.info("Installing fonts...");
    try {
      // Each top-level entry under the fonts directory is handled as a font directory, and
      // extractFonts must run inside this callback because it opens a directory stream on the same
      // zip file system.
      streamJarDir(FONTS_DIR, (jarFontDir) -> {
        extractFonts(jarFontDir);
      });

      ReporterPlugin.LOG.info("Finished installing fonts");
    } catch (IOException | URISyntaxException ex) {
      ReporterPlugin.LOG.err(ex, "Failed to install fonts!");
    } catch (RuntimeException ex) {
      ReporterPlugin.LOG.debug(ex);
    }
  }

  private FieldCategories initDefaultFieldCategories() {
    ReporterPlugin.LOG.info("Loading standard template field categories...");
    // Any exception, including one from a missing resource, is logged at debug level and leads to
    // the null return below, so getDefaultFieldCategories may return null.
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(STANDARD_FIELDS)) {
      return FieldFactory.read(is);
    } catch (Exception ex) {
      ReporterPlugin.LOG.debug(ex, "Failed to get resource: %s", STANDARD_FIELDS);
    }

    return null;
  }

  private void streamJarDir(String dir, Consumer<Path> dirContentConsumer)
      throws IOException, URISyntaxException {
    // getResource returns null for a missing directory, so toURI then throws a
    // NullPointerException that callers handle as a RuntimeException.
    URI uri = this.getClass().getClassLoader().getResource(dir).toURI();
    // The resource directory must be inside the plugin jar.
    if (!"jar".equals(uri.getScheme())) {
      throw new IllegalStateException(String.format("%s resource is not in plugin jar!", dir));
    }

    // A new zip file system is opened on the jar URI for each call and closed after the loop, so
    // consumer paths are valid only during the callback; because each call closes its file system
    // before the next one starts, the three install calls do not collide on the same jar.
    try (FileSystem fileSystem =
        FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap(), null);
        DirectoryStream<Path> dirStream = Files.newDirectoryStream(fileSystem.getPath(dir))) {
      for (Path path : dirStream) {
        dirContentConsumer.accept(path);
      }
    }
  }

  private void extractFonts(Path jarFontDir) {
    // First, try and remove old fonts to prevent conflict in updates.
    try {
      // A failed delete is only logged and extraction still runs, possibly over leftover files.
      File targetDir = pluginDir.resolve(cleanResourcePath(jarFontDir.toString())).toFile();
      if (targetDir.isDirectory()) {
        FileUtils.deleteDirectory(targetDir);
      }
    } catch (RuntimeException | IOException ex) {
      ReporterPlugin.LOG.err("Failed to clear old plugin fonts: %s", jarFontDir);
    }

    // Extract fonts from jar to plugin directory.
    try (DirectoryStream<Path> fontStream = Files.newDirectoryStream(jarFontDir)) {
      for (Path jarFont : fontStream) {
        String jarFontPath = cleanResourcePath(jarFont.toString());
        ReporterPlugin.LOG.info(jarFontPath);
        // Each font is copied by its resource name through the class loader, not read from the zip
        // path directly.
        copyFileToPluginDir(jarFontPath);
      }
    } catch (RuntimeException | IOException ex) {
      ReporterPlugin.LOG.err("Failed to extract fonts: %s", jarFontDir);
    }
  }

  private void copyFileToPluginDir(String jarPath) {
    // Try loading resource from jar...
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(jarPath)) {
      // A missing resource is turned into a NullPointerException so it falls into the
      // RuntimeException branch and is logged at debug level, not as an error.
      if (is == null)
        throw new NullPointerException("Resource is null!");

      // jarPath must be relative: Path.resolve returns an absolute argument unchanged, which would
      // bypass pluginDir, hence cleanResourcePath before every call.
      File targetFile = pluginDir.resolve(jarPath).toFile();
      File parent = targetFile.getParentFile();
      // Make sure parent directories exist...
      if (!parent.exists()) {
        parent.mkdirs();
      }
      // REPLACE_EXISTING overwrites copies from earlier runs; unlike fonts, the stylesheet and
      // velocimacro directories are not cleared first, so files dropped from the jar stay on disk.
      Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      ReporterPlugin.LOG.err(ex, "Failed to extract resource: %s", jarPath);
    } catch (RuntimeException ex) {
      ReporterPlugin.LOG.debug(ex);
    }
  }

  private String cleanResourcePath(String resourcePath) {
    // Removes at most one leading '/' or '\', e.g. "/xslt-templates/a.xsl" becomes
    // "xslt-templates/a.xsl"; class-loader resource names must not start with a separator, and the
    // result is also resolved under pluginDir.
    if (resourcePath.startsWith("/") || resourcePath.startsWith("\\")) {
      resourcePath = resourcePath.substring(1);
    }

    return resourcePath;
  }

  /**
   * Initializes a {@link URLClassLoader} for loading resource bundles from the
   * plugin i18n directory.
   * 
   * @return A classLoader initialized with the plugin i18n directory, or
   *         {@code null} if the directory could not be read.
   */
  private ClassLoader initResourceBundleLoader() {
    URLClassLoader classLoader = null;
    try {
      File i18nDirectory = ReporterPlugin.PLUGIN_SETTINGS.i18nDirectory();

      if (i18nDirectory.isDirectory()) {
        // File.toURI ends the URL with a slash for an existing directory, which URLClassLoader
        // needs to search it as a directory rather than as a jar.
        URL[] urls = {i18nDirectory.toURI().toURL()};
        classLoader = new URLClassLoader(urls);
      } else {
        // Thrown only to reach the shared catch below, so a missing directory, a settings failure
        // or a bad URL all leave the loader null.
        throw new FileNotFoundException();
      }
    } catch (RuntimeException | MalformedURLException | FileNotFoundException ex) {
      classLoader = null;
    }

    return classLoader;
  }

  /**
   * Maps standard fonts to free and open source fonts included with the plugin
   * distribution.
   * 
   * @return A list of {@link FontSubstitution} instruction objects for mapping
   *         standard font to open source alternatives.
   */
  private FontSubstitutions initFontSubstitutions() {
    // @formatter:off
    Map<String, String> fontMap = Map.of(
        "sans-serif", "Open Sans",
        "Helvetica", "Open Sans",
        "monospace", "Courier Prime",
        "Courier", "Courier Prime",
        "serif", "Tinos",
        "Times", "Tinos",
        "Times Roman", "Tinos",
        "Times-Roman", "Tinos",
        "Symbol", "Noto Sans Symbols",
        "ZapfDingbats", "Noto Sans Symbols 2");
    // @formatter:on

    return fontMap.entrySet().stream().map(fontSub -> {
      // Each map entry becomes one substitution whose qualifiers set only the font family, e.g.
      // "Times-Roman" to "Tinos"; Map.of has no fixed iteration order, so list order is
      // unspecified, and FontSubstitutions being a list type lets ArrayList::add and
      // ArrayList::addAll serve as accumulator and combiner.
      FontQualifier from = new FontQualifier();
      from.setFontFamily(fontSub.getKey());
      FontQualifier to = new FontQualifier();
      to.setFontFamily(fontSub.getValue());
      return new FontSubstitution(from, to);
    }).collect(FontSubstitutions::new, // supplier
        ArrayList::add, // accumulator
        ArrayList::addAll);
  }
}
