/*
 * Sends asotils: messages through Plugin.sendMessage with the host's session, on a host started
 * once for the class and stopped after all its tests. getVersion answers name/value pairs for the
 * plug-in and the library. getAdminPath answers an empty Optional when no admin handler is set up.
 * An unknown message name throws SendMessageException instead of answering empty.
 */
package egr.eai.ws.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import egr.eai.host.HostStart;
import egr.eai.server.SendMessageException;
import egr.generic.Pair;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in messages of Plugin.sendMessage, sent to the plug-in as the host start creates it. */
class PluginMessagesTest {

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
  void getVersionAnswersThePluginAndLibraryVersions() throws Exception {
    // The answer is a list of pairs; Collectors.toMap turns it into name to value and throws if a
    // name appears twice.
    Map<String, String> answer = host.plugin()
        .sendMessage(host.sessionId(), "asotils:getVersion", List.of())
        .orElseThrow()
        .stream()
        .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));

    // The plugin entry must match the version that the plug-in proxy reports.
    assertEquals(host.plugin().getPluginProxy().getPluginVersion().toString(), answer.get("plugin"));
    // The library version must be resolved, not left at the "unknown" fallback.
    assertNotEquals("unknown", answer.get("asotils"));
  }

  @Test
  void getAdminPathAnswersNothingWithoutAdminHandler() throws Exception {
    assertEquals(Optional.empty(), host.plugin().sendMessage(host.sessionId(), "asotils:getAdminPath", List.of()));
  }

  @Test
  void anUnknownMessageIsRefused() {
    assertThrows(SendMessageException.class,
        () -> host.plugin().sendMessage(host.sessionId(), "asotils:unknown", List.of()));
  }
}
