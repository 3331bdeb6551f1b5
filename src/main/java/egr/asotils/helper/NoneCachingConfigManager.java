package egr.asotils.helper;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;
import org.aeonbits.owner.loaders.XMLLoader;

/**
 * non-caching config manager for owner library
 *
 * @param <T> The config interface
 */
public class NoneCachingConfigManager<T extends Config> extends ConfigManager<T> {

    /**
     * Depth 1 lets Files.find list only files directly inside the root path. allowSubDirectories
     * lifts the limit.
     */
    protected int max_config_depth = 1;

    /**
     * @param typeParameterClass the config interface
     * @param plugin the plugin that uses the config
     */
    public NoneCachingConfigManager(Class<T> typeParameterClass, Plugin plugin) {
        super(typeParameterClass, plugin);
    }

    /**
     * allow scanning of sub-directories
     */
    public void allowSubDirectories() {
        this.max_config_depth = Integer.MAX_VALUE;
    }

    @Override
    public T getConfig(String relativePath) throws IOException, NotFoundException, InternalServerErrorException {
        return this.getConfig(Paths.get(relativePath));
    }

    /**
     * Fetches the config
     * @param relativePath path to config relative to the root path
     * @return the config
     * @throws IOException file IO exception
     * @throws NotFoundException no config under the given path
     * @throws InternalServerErrorException if the root path was not set
     */
    public T getConfig(Path relativePath) throws IOException, NotFoundException, InternalServerErrorException {
        this.checkRootPath();
        // The path is resolved and the file read anew on every call. Nothing is cached, so edits
        // on disk show up at once.
        final URI config_uri = PathHelper.secureResolvePath(this.rootPath, relativePath).toUri();

        XMLLoader loader = new XMLLoader();
        final Properties properties = new Properties();
        // Only a missing file becomes NotFoundException. Other read errors propagate as
        // IOException.
        try {
            loader.load(properties, config_uri);
        }
        catch (FileNotFoundException e) {
            throw new NotFoundException();
        }

        // expose the location of the loaded file to the created config
        final Config config;
        // ConfigFactory.setProperty is global. Setting it and creating the config share one lock,
        // or a concurrent load could build its config with another file's path.
        synchronized (CONFIG_FACTORY_LOCK) {
            ConfigFactory.setProperty("runtime_config_path" ,config_uri.toString());
            config = ConfigFactory.create(this.typeParameterClass, properties);
        }

        // Unchecked cast: create was given typeParameterClass, so the result implements T.
        return (T) config;
    }

    @Override
    public List<String> getConfigNames() throws InternalServerErrorException {
        this.checkRootPath();

        // Only regular files ending in .xml count, so a directory named like a.xml is skipped.
        try (final Stream<Path> paths = Files.find(this.rootPath,
                this.max_config_depth,
                (file_path, file_attr) ->
                        file_path.toString().endsWith(".xml") && file_attr.isRegularFile())) {

            // Names are relative to the root and sorted, so the list is stable across calls and
            // each name can be passed back to getConfig.
            return paths.map(path -> this.rootPath.relativize(path).toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new InternalServerErrorException(e);
        }
    }

    private void checkRootPath() throws InternalServerErrorException {
        if (this.rootPath == null) {
            throw new InternalServerErrorException(new Exception("Root path was not set!"));
        }
    }
}
