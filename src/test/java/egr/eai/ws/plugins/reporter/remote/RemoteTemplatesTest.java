/*
 * Starts RemoteTemplatesService on a free port, serving a fresh copy of one template folder with
 * the token T, and sets it as the JVM's HTTP proxy. The host is then started, so that
 * templates.json with a valid authToken includes the remote template. A single test checks the
 * listing per token, the encoded attachment link, the remote template's article limit, and
 * re-listing with update before and after a file changes. It also checks the refusal for a wrong
 * token and, at the end, the exact sequence of requests the service received. The proxy properties
 * are set before the host starts and cleared in finally, together with stopping both servers.
 */
package egr.eai.ws.plugins.reporter.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.host.HostStart;
import egr.eai.host.RemoteTemplatesService;
import egr.eai.ws.plugins.reporter.template.TemplateManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * templates.json with an authToken lists the template of the remote templates service (its
 * stand-in, as the JVM's HTTP proxy; templates.example resolves through the hosts file that the
 * failsafe argLine names), downloaded and served like a local one.
 */
class RemoteTemplatesTest {

  /**
   * The prefix of a listing request; the test appends the status, 200 or 401.
   */
  private static final String LISTING = "GET http://templates.example/api/v1/reporting_templates -> ";
  private static final String DOWNLOAD = "GET http://templates.example/api/v1/reporting_templates/files/remote-1 -> 200";

  /**
   * A new directory for each test method, so the copy always lands in an empty folder.
   */
  @TempDir
  Path served;

  /**
   * Null until HostStart.start returns, so finally stops the host only if it was started.
   */
  private HostStart host;

  private HttpResponse<String> get(String route) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(host.baseUrl() + route)));
  }

  private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> templateData(String templateKey, String items) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(host.baseUrl() + "template/" + templateKey + "/generate/data.json"))
        .POST(HttpRequest.BodyPublishers.ofString("{\"sessionId\":\"" + host.sessionId() + "\"" + items + "}")));
  }

  /**
   * Each entry becomes "key source", sorted so the listing order does not matter. The token is
   * pasted raw into the query, so "T&update" also adds an update parameter.
   */
  private List<String> templates(String token) throws Exception {
    List<String> templates = new ArrayList<>();
    for (JsonNode template : new ObjectMapper().readTree(get("templates.json?authToken=" + token).body())) {
      templates.add(template.get("key").asText() + " " + template.get("source").asText());
    }
    templates.sort(null);
    return templates;
  }

  @Test
  void listsDownloadsAndServesTheRemoteTemplate() throws Exception {
    // A fresh copy, so its modification times (last_changed_at) differ from any earlier download
    Path source = Path.of("src/test/resources/remote-templates/templates/remote-1");
    Path template = served.resolve("remote-1");
    // Files.walk yields each directory before its contents, starting with source itself, so every
    // directory exists before files are copied into it.
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, template.resolve(source.relativize(file).toString()));
      }
    }
    RemoteTemplatesService service = RemoteTemplatesService.start(0, served, "T");
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(service.port()));
    try {
      host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
      List<String> withRemote = List.of("remote-1-article list owds", "standard server", "standard-grouped server");
      // The remote template's key contains a space and its source is owds; the local templates
      // have the source server.
      assertEquals(withRemote, templates("T"));
      // The attachment link of a key with a space is encoded, and it serves the attachment
      String attachment = new ObjectMapper().readTree(get("template/remote-1-article%20list/options.json").body())
          .path("options").path("attachments").path("both").path(0).asText();
      assertEquals(host.baseUrl() + "template/remote-1-article%20list/attachments/terms.pdf", attachment);
      assertEquals(200, send(HttpRequest.newBuilder(URI.create(attachment))).statusCode());
      // The template takes at most two articles: the selected folder and its subtotal don't count
      List<String> ids = new ArrayList<>();
      // The full row list of the standard template supplies the viewIds used to select items
      // below.
      for (JsonNode article : new ObjectMapper().readTree(templateData("standard", "").body()).get("data")) {
        ids.add("\"" + article.get("viewId").asText() + "\"");
      }
      // The first three rows are the folder and two of its articles, which is within the limit.
      // The answer holds four rows: the folder, the two articles and the folder's subtotal.
      HttpResponse<String> selected = templateData("remote-1-article%20list", ",\"items\":[" + String.join(",", ids.subList(0, 3)) + "]");
      assertEquals(200, selected.statusCode(), selected.body());
      assertEquals(4, new ObjectMapper().readTree(selected.body()).get("data").size());
      // The first four rows hold three articles, one more than the limit allows, so the request
      // answers 500 with the limit's message.
      HttpResponse<String> tooMany = templateData("remote-1-article%20list", ",\"items\":[" + String.join(",", ids.subList(0, 4)) + "]");
      assertEquals(500, tooMany.statusCode());
      assertTrue(tooMany.body().contains("greater than the maximum"), tooMany.body());
      // An update while the files are unchanged lists again but does not download.
      assertEquals(withRemote, templates("T&update"));
      // Moving the modification time 60 s ahead changes last_changed_at, so the next update
      // downloads the template again.
      Files.setLastModifiedTime(template.resolve("report.fo.vm"), FileTime.from(Instant.now().plusSeconds(60)));
      assertEquals(withRemote, templates("T&update"));
      // With a wrong token the listing is refused, yet templates.json still answers, with only the
      // local templates.
      assertEquals(List.of("standard server", "standard-grouped server"), templates("wrong"));
      // The refusal keeps the service's status and message
      OWDSException refused = assertThrows(OWDSException.class, () -> new RemoteTemplateManager(host.plugin(),
          new TemplateManager(host.plugin())).getTemplates(new OWDSRequest("wrong", null)));
      assertEquals(401, refused.getResponseCode());
      assertEquals("{\"error\":\"invalid token\"}", refused.getMessage());

      // The first listing is followed by a download and the unchanged update lists only. The
      // update after the time change lists and downloads. The wrong-token listing and the direct
      // call each add a refused listing. The options, attachment and data requests add none.
      assertEquals(List.of(LISTING + 200, DOWNLOAD, LISTING + 200, LISTING + 200, DOWNLOAD, LISTING + 401, LISTING + 401),
          service.requests());
    } finally {
      if (host != null) {
        host.stop();
      }
      service.stop();
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }
}
