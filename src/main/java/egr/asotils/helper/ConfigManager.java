package egr.asotils.helper;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.aeonbits.owner.Config;

/**
 * Base class for loading configurations of a plugin.
 *
 * @param <T> configuration type
 */
public abstract class ConfigManager<T extends Config> {

    /**
     * Shared lock object for synchronizing configuration creation.
     */
    protected static final Object CONFIG_FACTORY_LOCK = new Object();

    /**
     * The configuration class managed by this instance.
     */
    protected final Class<T> typeParameterClass;
    /**
     * The plugin instance that created the configuration management instance.
     */
    protected final Plugin plugin;
    /**
     * Stays null until setRootPath is called, so anything resolved against it needs that call
     * first.
     */
    protected Path rootPath;

    /**
     * Both arguments are stored as given, with no null checks.
     */
    public ConfigManager(Class<T> typeParameterClass, Plugin plugin) {
        this.typeParameterClass = typeParameterClass;
        this.plugin = plugin;
    }

    public Class<T> getConfigClass() {
        return typeParameterClass;
    }

    public Path getRootPath() {
        return rootPath;
    }

    /**
     * Not synchronized and the field is not volatile, so another thread may not see the new path.
     */
    public void setRootPath(Path path) {
        this.rootPath = path;
    }

    /**
     * Get the configuration for the given name.
     *
     * @param product_type name of the configuration to load.
     * @return configuration instance.
     */
    public abstract T getConfig(String product_type) throws IOException, NotFoundException, InternalServerErrorException;

    /**
     * Get the names of the configurations this manager can load.
     *
     * @return list of configuration names.
     */
    public abstract List<String> getConfigNames() throws InternalServerErrorException;
}
