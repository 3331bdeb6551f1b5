/*
 * Starts the host with the sample basket and checks the plug-in's configuration API. The Settings
 * class must appear among the keys as "COMPILED_CLASS||" plus its class name. Asking values for
 * that key and for an unknown class answers only the known key. Its value is JSON that carries the
 * class name, the config file it was read from and the file's content.
 */
package egr.eai.ws.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import egr.eai.host.HostStart;
import egr.eai.ws.plugins.reporter.Settings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** getConfigurationKeys / getConfigurationValues of the plug-in as the host start creates it. */
class ConfigurationApiTest {

  private static HostStart host;

  @BeforeAll
  static void startHost() throws Exception {
    host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  @Test
  void theSettingsAreListedAndReadWithTheirSource() throws Exception {
    // A key joins a kind and a fully qualified class name with two bars.
    String settingsKey = "COMPILED_CLASS||" + Settings.class.getName();
    Collection<String> keys = host.plugin().getConfigurationKeys();
    assertTrue(keys.contains(settingsKey), keys::toString);

    Map<String, String> values = host.plugin().getConfigurationValues(List.of(settingsKey, "COMPILED_CLASS||no.such.Config"));
    // The unknown key is left out entirely, not mapped to an empty value, so the key set has
    // exactly one entry.
    assertEquals(List.of(settingsKey), List.copyOf(values.keySet()));

    JsonNode data = new ObjectMapper().readTree(values.get(settingsKey));
    assertEquals(Settings.class.getName(), data.get("name").asText());
    assertEquals("file:etc/plugins/reporter/config.xml", data.get("sources").get(0).asText());
    // The content must contain the templates_directory setting; data::toString builds the message
    // only when the check fails.
    assertTrue(data.get("content").asText().contains("templates_directory"), data::toString);
  }
}
