/*
 * Exposes configurations to a debug plugin in two steps: list every config as a ConfigId string,
 * then turn chosen strings into JSON snapshots. Ids come from the compiled config classes in
 * DebugConfigFactory's shared index and from the configs each of the plugin's ConfigManagers
 * reports. Values are built by parsing each string back into a ConfigId, building ConfigData and
 * serializing it with a shared Jackson mapper.
 */
package egr.asotils.helper.debugplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import egr.asotils.eaiws.Plugin;
import egr.asotils.helper.ConfigManager;
import egr.asotils.helper.DebugConfigFactory;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aeonbits.owner.Config;

public class DebugPluginApi {

    /**
     * Jackson serializes ConfigData through its public final fields.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Plugin plugin;

    public DebugPluginApi(Plugin plugin) {
        this.plugin = plugin;
    }

    public Collection<String> getConfigurationKeys() {
        return this.getConfigIds()
                .map(configId -> configId.toString())
                .collect(Collectors.toList());
    }

    /**
     * A key that fails to parse, resolve or serialize is logged and left out of the result, so the
     * map may hold fewer entries than requested.
     */
    public Map<String, String> getConfigurationValues(Collection<String> keys) {
        Map<String, String> mapping = new HashMap<>();
        for (String key : keys) {
            try {
                ConfigId configId = ConfigId.fromString(key);
                ConfigData data = new ConfigData(this.plugin, configId);
                mapping.put(key, mapper.writeValueAsString(data));
            } catch (NotFoundException | IOException | InternalServerErrorException | RuntimeException ex) {
                Logger.getLogger(DebugPluginApi.class.getName()).log(Level.SEVERE, key, ex);
            }
        }
        return mapping;
    }

    private Stream<ConfigId> getConfigIds() {
        return Stream.concat(
                DebugConfigFactory.config_index.keySet()
                        .stream()
                        .map(config_class -> new ConfigId(ConfigId.ConfigType.COMPILED_CLASS, "", config_class.getCanonicalName())),
                this.plugin.getConfigManagers()
                        .stream()
                        .flatMap(entry -> {
                            String managerKey = entry.getKey();
                            ConfigManager<Config> manager = entry.getValue();
                            try {
                                List<String> configNames = manager.getConfigNames();
                                return configNames.stream()
                                        .map(configName -> new ConfigId(ConfigId.ConfigType.RUNTIME_FILENAME, managerKey, configName));
                            } catch (InternalServerErrorException ex) {
                                Logger.getLogger(DebugPluginApi.class.getName()).log(Level.SEVERE, null, ex);
                                return Stream.empty();
                            }
                        }));
    }
}
