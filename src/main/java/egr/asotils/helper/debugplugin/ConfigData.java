/*
 * Builds a read-only debug snapshot of one configuration named by a ConfigId: its id, its values
 * as a properties XML document, its declared source locations and whether it hot-reloads.
 * Compiled-class configs are resolved through the static indexes shared in DebugConfigFactory.
 * Runtime configs come from the plugin's named ConfigManager. Both paths end in getConfigContent,
 * which masks or drops annotated values and strips undeclared keys before serializing.
 */
package egr.asotils.helper.debugplugin;

import egr.asotils.eaiws.Plugin;
import egr.asotils.helper.ConfigManager;
import egr.asotils.helper.DebugConfigFactory;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;

public class ConfigData {

    public final String name;
    public final String content;
    public final List<String> sources;
    public final boolean hotReload;

    public ConfigData(Plugin plugin, ConfigId configId) throws NotFoundException, IOException, InternalServerErrorException {
        // The name is the raw id for both config types.
        this.name = configId.id;
        if (configId.type == ConfigId.ConfigType.COMPILED_CLASS) {
            Class configClass = DebugConfigFactory.class_index.get(configId.id);
            // Both a class missing from the index and a class without a live instance are reported
            // as NotFoundException.
            if (configClass == null) {
                throw new NotFoundException();
            }
            Accessible configInstance = (Accessible) DebugConfigFactory.config_index.get(configClass);
            if (configInstance == null) {
                throw new NotFoundException();
            }
            // Hot reload is reported only when the class carries the HotReload annotation.
            this.hotReload = configClass.getAnnotation(Config.HotReload.class) != null;
            this.content = this.getConfigContent(configClass, configInstance);
            this.sources = this.getSources((Config.Sources) configClass.getAnnotation(Config.Sources.class));
        } else {
            // Runtime configs are always reported as hot-reloadable, whatever their class
            // declares.
            this.hotReload = true;
            ConfigManager manager = plugin.getConfigManagers(configId.manager);
            if (manager == null || manager.getRootPath() == null) {
                throw new NotFoundException();
            }
            // The pattern match also rejects a null config, so an unknown id becomes
            // NotFoundException.
            if (!(manager.getConfig(configId.id) instanceof Accessible configInstance)) {
                throw new NotFoundException();
            }
            this.content = this.getConfigContent(manager.getConfigClass(), configInstance);
            // The runtime path placeholder is resolved per config, e.g. root "/etc/app" with id
            // "db.properties" yields "/etc/app/db.properties".
            this.sources = this.getSources((Config.Sources) manager.getConfigClass().getAnnotation(Config.Sources.class))
                    .stream()
                    .map((source) -> source.replace("${runtime_config_path}", manager.getRootPath().resolve(configId.id).toString()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Uses the Key annotation's value when present, otherwise the method name, so the keys line up
     * with those that fill() writes.
     */
    private static String getConfigKey(Method method) {
        Config.Key key = method.getAnnotation(Config.Key.class);
        if (key != null) {
            return key.value();
        } else {
            return method.getName();
        }
    }

    /**
     * A class without a Sources annotation yields an empty, mutable list rather than null.
     */
    private List<String> getSources(Config.Sources annotation) {
        if (annotation != null) {
            return Arrays.asList(annotation.value());
        } else {
            return new ArrayList<>();
        }
    }

    private String getConfigContent(Class configClass, Accessible configInstance) {
        ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        try {
            Map map = new HashMap();
            configInstance.fill(map);
            // The keys are snapshotted into a separate set so the later removals from map don't
            // alter the set being iterated.
            Set<String> keys = (Set<String>) map.keySet()
                    .stream()
                    .collect(Collectors.toSet());
            Set<String> definedKeys = new HashSet<>();
            // getMethods includes inherited public methods, so keys declared on superinterfaces
            // count as defined.
            for (Method method : configClass.getMethods()) {
                String key = getConfigKey(method);
                definedKeys.add(key);
                for (HiddenConfigValue annotation : method.getAnnotationsByType(HiddenConfigValue.class)) {
                    // Masking applies only to keys that actually hold a value; a hidden key that
                    // is absent is not added as a placeholder.
                    if (map.containsKey(key)) {
                        if (annotation.remove()) {
                            map.remove(key);
                        } else {
                            map.replace(key, annotation.replaceWith());
                        }
                    }
                }
            }
            // Drops every filled key that no method of the class declares, e.g. extra properties
            // from a source file.
            for (String key : keys) {
                if (!definedKeys.contains(key)) {
                    map.remove(key);
                }
            }
            // Wraps the filtered map in a fresh Accessible only to reuse its storeToXML
            // serialization.
            Accessible instance = ConfigFactory.create(Accessible.class, map);
            instance.storeToXML(output_stream, null);
            return output_stream.toString("UTF-8");
        } catch (IOException ex) {
            Logger.getLogger(ConfigData.class.getName()).log(Level.SEVERE, "generating the config content failed", ex);
            // On failure the content is logged and left null, and the snapshot is still returned.
            return null;
        }
    }
}
