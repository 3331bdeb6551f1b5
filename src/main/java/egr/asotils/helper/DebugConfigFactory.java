/*
 * Creates Owner configuration instances and records each one in two shared static maps: one from
 * canonical class name to class, and one from class to instance. Creation builds the instance
 * under the lock it shares with ConfigManager and then registers it, so a later call for the same
 * class replaces the earlier entries.
 */
package egr.asotils.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;

public abstract class DebugConfigFactory {

  public static final Map<String, Class> class_index = new ConcurrentHashMap<>();
  public static final Map<Class, Config> config_index = new ConcurrentHashMap<>();

  public static <T extends Config> T create(Class config_class) {

    // Both Config and Accessible are checked before anything is built, so a rejected class throws
    // and leaves both maps unchanged.
    for (Class interface_class: new Class[]{Config.class, Accessible.class}) {
      if (!interface_class.isAssignableFrom(config_class)) {
        throw new ExceptionInInitializerError(
            "Missing interface implementation ("
                .concat(interface_class.getCanonicalName())
                .concat(") for config class: ")
                .concat(config_class.getCanonicalName())
        );
      }
    }

    T config_instance;

    synchronized (ConfigManager.CONFIG_FACTORY_LOCK) {
      config_instance = (T) ConfigFactory.create(config_class);
    }

    class_index.put(config_class.getCanonicalName(), config_class);
    config_index.put(config_class, config_instance);
    return config_instance;

  }

}
