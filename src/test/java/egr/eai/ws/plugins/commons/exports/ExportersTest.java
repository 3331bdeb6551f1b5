/*
 * Defines CallerPlugin, a second plug-in added beside the reporter in the same host application.
 * Its POST route calls Exporters.generateReport for a session and a template and writes the PDF
 * into a temporary directory. The tests call that route over HTTP and read the PDF back. They also
 * check that an unknown template, or an application whose reporter proxy was never given an
 * implementation, ends in ReporterException. Setup order matters: the proxy gets the caller as its
 * implementation, the proxy is added to the application, and only then is the caller initialized.
 */
package egr.eai.ws.plugins.commons.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.handler.RouteHandler;
import egr.eai.fw.IPluginProxy;
import egr.eai.host.HostStart;
import egr.eai.host.StandInApplication;
import egr.eai.host.StandInPluginProxy;
import egr.eai.server.LockedSession;
import egr.eai.types.Version;
import egr.eai.ws.plugins.reporter.ReporterException;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Report generation for another plug-in: the test plays a plug-in that calls Exporters.generateReport. */
class ExportersTest {

  private static HostStart host;
  /**
   * The route URL up to and including the session ID and its trailing slash; each request appends
   * a template key.
   */
  private static String callerUrl;

  /**
   * Static, because both the route handler and the tests read it; JUnit creates it before the
   * BeforeAll method runs.
   */
  @TempDir
  static Path outDir;

  /** A plug-in that has the reporter render its session's basket into a file, from a route of its own. */
  static final class CallerPlugin extends Plugin {
    CallerPlugin(IPluginProxy proxy) throws Exception {
      super(proxy);
      addService("/caller/", new RouteHandler<CallerPlugin>(this) {
        @Override
        protected void setupRoutes() {
          // Argument 0 is the session UUID and argument 1 is the template key, which may hold word
          // characters and hyphens and also names the output file.
          addRoute(Method.POST, "export/" + UUID_PATTERN + "/([\\w-]+)", (exchange, arguments) -> {
            Path outPath = outDir.resolve(arguments.get(1) + ".pdf");
            // The session stays locked while the report is generated, and try-with-resources
            // releases it even when generation fails.
            try (LockedSession session = getPlugin().acquireSession(UUID.fromString(arguments.get(0)))) {
              Exporters.generateReport(getPlugin(), exchange, session,
                  "{\"sessionId\":\"" + arguments.get(0) + "\"}", null, arguments.get(1), outPath.toString());
              // The route answers with the written path, so the test can open the PDF directly.
              return outPath.toString().getBytes(StandardCharsets.UTF_8);
            } catch (ReporterException ex) {
              // A ReporterException becomes a normal body holding its name, so the test can tell
              // it apart from other failures, which become InternalServerErrorException carrying
              // the exception's simple class name.
              return "ReporterException".getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
              throw new InternalServerErrorException(ex.getClass().getSimpleName());
            }
          });
        }
      });
    }
  }

  @BeforeAll
  static void startHost() throws Exception {
    host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
    IPluginProxy reporter = host.application().getPlugin(HostStart.PLUGIN_NAME);
    // The caller shares the reporter's HTTP servers and file server, so its route is reached at
    // the same host and port.
    StandInPluginProxy proxy = new StandInPluginProxy(host.application(), reporter.getHttpServers(),
        Version.parse("1.0"), Path.of("plugins", "caller"), reporter.getFileServer());
    CallerPlugin caller = new CallerPlugin(proxy);
    proxy.setImplementation(caller);
    host.application().addPlugin("eaiws::plugin::caller", proxy);
    caller.initialize();
    // A base URL ending in /EAIWS/plugins/Reporter/ becomes one ending in
    // /caller/export/<session>/, which matches the "/caller/" service and its export route.
    callerUrl = host.baseUrl().replace("/EAIWS/plugins/Reporter/", "/caller/export/") + host.sessionId() + "/";
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  /**
   * Sends a POST with an empty body; the route takes everything it needs from the URL.
   */
  private static HttpResponse<String> export(String templateKey) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(callerUrl + templateKey))
        .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void theReportLandsAtTheGivenPath() throws Exception {
    HttpResponse<String> response = export("standard");

    // The body is the failure message, so an error shows the name of the exception class.
    assertEquals(200, response.statusCode(), response.body());
    try (PDDocument pdf = Loader.loadPDF(new File(response.body()))) {
      String text = new PDFTextStripper().getText(pdf);
      // Both article numbers come from the sample basket, which proves the session's basket was
      // rendered.
      assertTrue(text.contains("LD-1600-OAK") && text.contains("VIS-10"), text);
    }
  }

  @Test
  void anUnknownTemplateOrAMissingReporterIsAReporterException() throws Exception {
    assertEquals("ReporterException", export("no-such-template").body());
    // When the template is unknown, no partial file is left behind.
    assertTrue(Files.notExists(outDir.resolve("no-such-template.pdf")));

    // This application's reporter entry is a proxy that is never given an implementation; the
    // caller here is neither added nor initialized, and generateReport gets a null exchange and a
    // null session.
    StandInApplication lonely = new StandInApplication(Path.of("etc"), outDir, new Properties());
    StandInPluginProxy proxy = new StandInPluginProxy(lonely, List.of(), Version.parse("1.0"), outDir, null);
    lonely.addPlugin(HostStart.PLUGIN_NAME, new StandInPluginProxy(lonely, List.of(), Version.parse("1.0"), outDir, null));
    Plugin caller = new CallerPlugin(proxy);
    assertThrows(ReporterException.class, () -> Exporters.generateReport(caller, null, null, "{}", null, "standard",
        outDir.resolve("x.pdf").toString()));
  }
}
