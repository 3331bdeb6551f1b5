/*
 * Fetches template/standard/options.json and checks the template's categories and their field
 * counts. It checks that a field named only by key is completed with a label, type and default,
 * and that attachment links are absolute URLs under the host's base URL. An unknown template must
 * answer 404.
 */
package egr.eai.ws.plugins.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.host.HostStart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET template/{key}/options.json, through the plug-in as the host start creates it. */
class TemplateOptionsJsonTest {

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
  void answersTheCategoriesFieldsAndAttachmentsOfTheTemplate() throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(host.baseUrl() + "template/standard/options.json")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode(), response.body());
    // The answer wraps everything in an options member.
    JsonNode options = new ObjectMapper().readTree(response.body()).get("options");

    List<String> categories = new ArrayList<>();
    for (JsonNode category : options.get("categories")) {
      // Each category is reduced to "key label fieldCount", so the whole list is compared in one
      // assertion.
      categories.add(category.get("key").asText() + " " + category.get("label").asText() + " " + category.get("fields").size());
    }
    assertEquals(List.of("header Header 4", "articles Articles 6", "prices Prices 4"), categories);
    // The template names the field by key only; label, type and default come from the standard fields.
    JsonNode field = options.get("categories").get(0).get("fields").get(0);
    assertEquals("showProjectDate Show project date boolean true", String.join(" ", field.get("key").asText(),
        field.get("label").asText(), field.get("type").asText(), field.get("default").asText()));
    // The link under "both" is absolute and points to the attachments route, the same one that
    // ReportGenerationTest downloads from.
    assertEquals(host.baseUrl() + "template/standard/attachments/terms.pdf", options.get("attachments").get("both").get(0).asText());

    HttpResponse<String> unknown = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(host.baseUrl() + "template/unknown/options.json")).build(),
        HttpResponse.BodyHandlers.ofString());
    // An unknown key answers 404 on this route, as it does on generate.
    assertEquals(404, unknown.statusCode());
  }
}
