/*
 * Identifies a debug-viewable config by type, manager key and id, and round-trips through a
 * "TYPE|manager|id" string.
 */
package egr.asotils.helper.debugplugin;

public class ConfigId {

    public enum ConfigType {
        COMPILED_CLASS,
        RUNTIME_FILENAME
    }

    public final ConfigType type;
    public final String manager;
    public final String id;

    public static ConfigId fromString(String value) {
        // split drops trailing empty strings, so "COMPILED_CLASS||Foo" gives three parts, but an
        // id ending in "|" gives fewer and is rejected.
        String[] parts = value.split("\\|");
        if (parts.length != 3) {
            throw new IllegalArgumentException(String.format("Not a valid config id: %s", value));
        }
        ConfigType type = ConfigType.valueOf(parts[0]); // throws IllegalArgumentException
        return new ConfigId(type, parts[1], parts[2]);
    }

    public ConfigId(ConfigType type, String manager, String id) {
        this.type = type;
        this.manager = manager;
        this.id = id;
    }

    @Override
    public String toString() {
        // Compiled-class ids carry an empty manager, giving e.g. "COMPILED_CLASS||a.b.Foo", which
        // fromString parses back.
        return String.format("%s|%s|%s", this.type.name(), this.manager, this.id);
    }
}
